/*
 * Groups eight string fields, each starting as an empty string rather than null.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

final class RecordData {

    String type = "";
    String name = "";
    String value = "";
    String extra1 = "";
    String extra2 = "";
    String extra3 = "";
    String extra4 = "";
    String extra5 = "";

    RecordData() {
    }
}
