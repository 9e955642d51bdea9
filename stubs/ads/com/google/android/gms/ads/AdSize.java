// Stand-in for Google's ad size: a width and a height in dp.
package com.google.android.gms.ads;

public final class AdSize
{
	private final int width, height;

	public AdSize (int width, int height)
	{
		this.width=width;
		this.height=height;
	}
}
