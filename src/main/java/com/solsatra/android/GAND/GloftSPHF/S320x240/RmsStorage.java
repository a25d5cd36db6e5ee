/*
 * Stores one string per named record store and reads it back. rmsSave writes the string's bytes as
 * record 1 and rmsLoad returns record 1 as a String, or null when the store is empty or reading
 * fails. Both open the store with creation enabled, so loading an unknown name leaves an empty
 * store behind. Caught exceptions only build a message text.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.recordstore.RecordStore;
import com.solsatra.android.wrapper.ResourceLoader;
import java.io.InputStream;

public final class RmsStorage {

    public static void rmsSave(final String s, final String s2) {
        RecordStore openStore = null;
        try {
            openStore = RecordStore.openStore(s, true);
            // getBytes here and new String in rmsLoad both use the platform default charset, so
            // text round-trips only when that charset matches on both sides.
            final byte[] bytes = s2.getBytes();
            // Only record 1 is ever used, so a nonempty store is overwritten in place instead of
            // gaining a new record on each save.
            if (openStore.getRecordCount() >= 1) {
                openStore.writeRecord(1, bytes, 0, bytes.length);
            } else {
                openStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            new StringBuffer().append("PaySMS.rmsSave: Exception: ").append(ex.toString());
        }
        // Closing sits outside the try so it also runs after a failed write; openStore is still
        // null only when opening itself threw.
        if (openStore != null) {
            try {
                openStore.closeStore();
            } catch (Exception ex2) {
                new StringBuffer().append("PaySMS.rmsSave: Exception: ").append(ex2.toString());
            }
        }
    }

    public static final InputStream openResource(final Class cls, final String s) {
        return ResourceLoader.getResourceAsStream(s);
    }

    // Payment configuration tables; built here but never stored.
    static {
        final String[] array = {"rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles", "rmsRedeemUnlocked", "rmsItemType", "rmsUnlocked", "rmsMoneySpent", "rmsCurrentRegion", "rmsCurrentCarrier"};
        final String[] array2 = {"933", "933", "933", "933"};
        final String[] array3 = {"5023", "5023", "5025", "5025"};
        final String[] array4 = {"", "", "", ""};
        final String[] array5 = {"Cash-1", "Cash-4", "Coin-1", "Coin-4", "Cash-2", "Cash-3", "Coin-2", "Coin-3"};
        final String[] array6 = {"2124", "2126", "2126", "2128", "2130"};
        final int[] array7 = {100, 110, 120, 130};
        final int[] array8 = {25, 50, 100, 150};
        final int[] array9 = {25, 50, 100, 150};
    }

    public static String rmsLoad(final String s) {
        RecordStore openStore = null;
        String s2 = null;
        try {
            openStore = RecordStore.openStore(s, true);
            if (openStore.getRecordCount() >= 1) {
                final byte[] record = openStore.getRecord(1);
                if (record != null) {
                    s2 = new String(record);
                }
            }
        } catch (Exception ex) {
            new StringBuffer().append("PaySMS.rmsLoad: Exception: ").append(ex.toString());
            // A failure part way through a read clears any partial result, so the caller gets
            // null.
            s2 = null;
        }
        try {
            openStore.closeStore();
        } catch (Exception ex2) {
            new StringBuffer().append("PaySMS.rmsLoad: Exception: ").append(ex2.toString());
        }
        return s2;
    }
}
