// Stand-in for Google's native express ad view; see BaseAdView. No ad is fetched, so its size and
// unit id go unused.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView
{
	public NativeExpressAdView (Context context)
	{
		super (context, null);
	}

	/**
	 * Both setters ignore their values, so loadAd succeeds without a size or unit id; Google's
	 * view throws then.
	 */
	public void setAdSize (AdSize adSize)
	{
	}

	public void setAdUnitId (String adUnitId)
	{
	}
}
