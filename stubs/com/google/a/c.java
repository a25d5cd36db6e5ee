package com.google.a;

/** Stand-in for the ad SDK's ad listener type (no member is called). */
public interface c {
}
