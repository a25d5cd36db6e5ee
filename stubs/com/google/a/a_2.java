package com.google.a;

/** Stand-in for the ad SDK's interstitial interface, with the members the wrapper implements. */
public interface a_2 {
    void a(c listener);

    void b(d listener);

    boolean qi();

    void stopLoading();
}
