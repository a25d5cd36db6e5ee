package com.social.facebook;

/**
 * Stand-in for the social-login SDK's entry class (a sign-in service, not rebuilt here): it holds
 * only the application id that the game's wrapper sets.
 */
public class FacebookConnect {
    public static String APP_ID;
}
