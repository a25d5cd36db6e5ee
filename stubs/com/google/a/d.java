package com.google.a;

/** Stand-in for the ad SDK's second listener type (no member is called). */
public interface d {
}
