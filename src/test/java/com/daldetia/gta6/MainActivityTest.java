package com.daldetia.gta6;

import static com.daldetia.gta6.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		MainActivity activity=Robolectric.buildActivity (MainActivity.class).setup ().get ();
		TextView description=activity.findViewById (R.id.textViewDescription);
		ImageView image=activity.findViewById (R.id.imageView);
		waitFor (() -> description.getText ().length ()>0 && image.getDrawable ()!=null);
		assertEquals ("Sample home text: the latest on the game, its pictures and its trailers.", description.getText ().toString ());
		assertEquals (View.GONE, activity.findViewById (R.id.linearLayoutLoading).getVisibility ());
		assertEquals (View.VISIBLE, activity.findViewById (R.id.scrollView).getVisibility ());
		assertEquals (1, MainActivity.showAds);
	}
}
