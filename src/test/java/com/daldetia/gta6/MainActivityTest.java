package com.daldetia.gta6;

import static com.daldetia.gta6.AppRunner.home;
import static com.daldetia.gta6.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@BeforeClass
	public static void startBackend () throws Exception
	{
		AppRunner.startBackend ();
	}

	@Test
	public void homeScreenShowsTheServersInfo () throws Exception
	{
		// Reset first, so that the final check of 1 shows that this screen's answer set it.
		MainActivity.showAds=0;
		MainActivity home=home ();
		TextView description=home.findViewById (R.id.textViewDescription);
		ImageView image=home.findViewById (R.id.imageView);
		// The text and the picture arrive on separate paths, so both are awaited.
		waitFor (() -> description.getText ().length ()>0 && image.getDrawable ()!=null);
		assertEquals ("Sample home text: the latest on the game, its pictures and its trailers.", description.getText ().toString ());
		assertEquals (View.GONE, home.findViewById (R.id.linearLayoutLoading).getVisibility ());
		assertEquals (View.VISIBLE, home.findViewById (R.id.scrollView).getVisibility ());
		assertEquals (1, MainActivity.showAds);
	}

	@Test
	public void buttonsOpenTheInnerScreens ()
	{
		MainActivity home=home ();
		int[] buttons={R.id.buttonNews, R.id.buttonImages, R.id.buttonVideos};
		Class<?>[] screens={AllNews.class, Images.class, Videos.class};
		for (int i=0; i < buttons.length; i++)
		{
			home.findViewById (buttons[i]).performClick ();
			// Each click records one intent, and getNextStartedActivity takes them in order.
			assertEquals (screens[i].getName (), shadowOf (home).getNextStartedActivity ().getComponent ().getClassName ());
		}
	}

	@Test
	public void nativeAdShowsItsContainerAndFallsBackToTheBanner ()
	{
		MainActivity home=home ();
		View container=home.findViewById (R.id.linearLayoutNativeLargeContainer);
		View banner=home.findViewById (R.id.adView);
		// Runs the posted onAdLoaded, which must show the native container and leave the banner
		// hidden.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (View.VISIBLE, container.getVisibility ());
		assertEquals (View.GONE, banner.getVisibility ());
		LinearLayout nativeLarge=home.findViewById (R.id.linearLayoutNativeLarge);
		((NativeExpressAdView)nativeLarge.getChildAt (0)).getAdListener ().onAdFailedToLoad (3);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (View.VISIBLE, banner.getVisibility ());
	}
}
