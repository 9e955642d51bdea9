// Stand-in for Google's banner ad view, which layouts hold; see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView
{
	public AdView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}
}
