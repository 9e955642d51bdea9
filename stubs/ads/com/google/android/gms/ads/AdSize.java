// Stand-in for Google's ad size, a width and a height in dp: no ad is fetched, so they go unused.
package com.google.android.gms.ads;

public final class AdSize
{
	public AdSize (int width, int height)
	{
	}
}
