/*
 * Subclasses FacebookConnect only to set its static APP_ID when the class loads.
 */
package com.solsatra.android.GAND.GloftSPHF;

import com.social.facebook.FacebookConnect;

public class Facebook_Wrapper extends FacebookConnect {
    static {
        FacebookConnect.APP_ID = "YOUR_FACEBOOK_APP_ID";
    }
}
