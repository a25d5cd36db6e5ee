package com.google.a;

/** Stand-in for the ad SDK's event reporter: records that an ad was shown under a label. */
public final class b {
    public static void a(unnamed.j ad, unnamed.k event) {
        ad.reported = event.label;
        com.google.a.a.d.cy("Reported " + event.label);
    }
}
