/*
 * Keeps one string per named record store: save writes it as record 1 and load reads record 1
 * back, while openResource passes the path to DeviceIdProvider and ignores the class argument.
 * Each method opens its store and closes it before returning, so no call order is needed.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.recordstore.RecordStore;
import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;

public final class PaySmsStorage
{
	// These tables are built at class load but never stored or read.
	static
	{
		String rmsNames[] = {
			"rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles",
			"rmsRedeemUnlocked", "rmsItemType", "rmsUnlocked",
			"rmsMoneySpent", "rmsCurrentRegion", "rmsCurrentCarrier"
		};
		String smsPrefixes[] = {
			"933", "933", "933", "933"
		};
		String smsNumbers[] = {
			"5023", "5023", "5025", "5025"
		};
		String smsSuffixes[] = {
			"", "", "", ""
		};
		String itemNames[] = {
			"Cash-1", "Cash-4", "Coin-1", "Coin-4", "Cash-2", "Cash-3", "Coin-2", "Coin-3"
		};
		String itemCodes[] = {
			"2124", "2126", "2126", "2128", "2130"
		};
		int prices[] = {
			100, 110, 120, 130
		};
		int cashAmounts[] = {
			25, 50, 100, 150
		};
		int coinAmounts[] = {
			25, 50, 100, 150
		};
	}

	public static final InputStream openResource(Class cls, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	public static void save(String storeName, String value)
	{
		RecordStore recordstore;
		recordstore = null;
		try
		{
			recordstore = RecordStore.openStore(storeName, true);
			byte bytes[] = value.getBytes();
			// Record IDs start at 1, so an existing first record is overwritten rather than a new
			// one appended, and repeated saves do not add records.
			if(recordstore.getRecordCount() >= 1)
			{
				recordstore.writeRecord(1, bytes, 0, bytes.length);
			} else
			{
				recordstore.addRecord(bytes, 0, bytes.length);
			}
		}
		catch(Exception exception)
		{
			(new StringBuffer()).append("PaySMS.rmsSave: Exception: ").append(exception.toString());
		}
		// Closing sits after the try, so the store is closed even when the write failed; the null
		// check covers openStore itself failing.
		if(recordstore != null)
		{
			try
			{
				recordstore.closeStore();
			}
			catch(Exception exception1)
			{
				(new StringBuffer()).append("PaySMS.rmsSave: Exception: ").append(exception1.toString());
			}
		}
	}

	public static String load(String storeName)
	{
		RecordStore recordstore;
		recordstore = null;
		String result = null;
		try
		{
			recordstore = RecordStore.openStore(storeName, true);
			// An empty store leaves result null, as does any exception below.
			if(recordstore.getRecordCount() >= 1)
			{
				byte bytes[] = recordstore.getRecord(1);
				if(bytes != null)
				{
					// Decoding uses the platform default charset, matching getBytes in save.
					result = new String(bytes);
				}
			}
		}
		catch(Exception exception)
		{
			(new StringBuffer()).append("PaySMS.rmsLoad: Exception: ").append(exception.toString());
			result = null;
		}
		try
		{
			// If openStore failed, recordstore is null and the resulting exception is caught here,
			// so load still returns null.
			recordstore.closeStore();
		}
		catch(Exception exception1)
		{
			(new StringBuffer()).append("PaySMS.rmsLoad: Exception: ").append(exception1.toString());
		}
		return result;
	}
}
