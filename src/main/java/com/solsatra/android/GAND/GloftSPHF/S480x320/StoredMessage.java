/*
 * Holds one message record: an id, sent and loaded flags, a length, an event count and text
 * content, which toString returns unchanged.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

public final class StoredMessage
{
	public int packageId;
	public boolean sent;
	public int contentLength;
	public int eventCount;
	public boolean loaded;
	public String content;

	{
		// Starts empty so toString returns a non-null string until content is reassigned.
		content = "";
	}

	/**
	 * Loads the resource through DeviceIdProvider by path.
	 */
	public static final InputStream openResource(Class cls, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	@Override
	public final String toString()
	{
		return content;
	}
}
