// Stand-in for Google's mobile ads (not served by any registry reached here): no ad is fetched.
// loadAd reports a loaded ad to the listener, posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout
{
	private AdListener adListener=new AdListener ();

	BaseAdView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public void loadAd (AdRequest adRequest)
	{
		// Posts one onAdLoaded, which goes to whatever listener is set when it runs. The request
		// is ignored.
		new Handler (Looper.getMainLooper ()).post (new Runnable ()
		{
			@Override
			public void run ()
			{
				adListener.onAdLoaded ();
			}
		});
	}

	public void setAdListener (AdListener adListener)
	{
		this.adListener=adListener;
	}

	public AdListener getAdListener ()
	{
		return adListener;
	}
}
