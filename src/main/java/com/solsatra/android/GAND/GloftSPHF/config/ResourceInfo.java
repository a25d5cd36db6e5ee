package com.solsatra.android.GAND.GloftSPHF.config;

import com.solsatra.android.wrapper.DeviceIdProvider;
import java.io.InputStream;

public final class ResourceInfo
{
	public int count;
	public boolean enabled;
	public int length;
	public int offset;
	public boolean loaded;
	public String name;

	{
		// Starts empty so toString returns a non-null string until name is reassigned.
		name = "";
	}

	public static final InputStream openResource(Class cls, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	@Override
	public final String toString()
	{
		return name;
	}
}
