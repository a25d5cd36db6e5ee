/*
 * Plain record of eight string fields; the constructor sets each one to an empty string, so a new
 * instance holds no null fields.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

final class EntryData {
    String type;
    String label;
    String tag;
    String value;
    String extra;
    String description;
    String reference;
    String key;

    EntryData() {
        type = "";
        label = "";
        tag = "";
        value = "";
        extra = "";
        description = "";
        reference = "";
        key = "";
    }
}
