// Stand-in for Google's native express ad view; see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView
{
	private AdSize adSize;
	private String adUnitId;

	public NativeExpressAdView (Context context)
	{
		super (context, null);
	}

	public void setAdSize (AdSize adSize)
	{
		this.adSize=adSize;
	}

	public void setAdUnitId (String adUnitId)
	{
		this.adUnitId=adUnitId;
	}
}
