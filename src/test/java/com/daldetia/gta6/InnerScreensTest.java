package com.daldetia.gta6;

import static com.daldetia.gta6.AppRunner.finishTasks;
import static com.daldetia.gta6.AppRunner.home;
import static com.daldetia.gta6.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InnerScreensTest
{
	@BeforeClass
	public static void startBackend () throws Exception
	{
		AppRunner.startBackend ();
	}

	// the screen that the button of the home screen opens, started with the intent that it sends
	private static <T extends Activity> T open (int button, Class<T> screen)
	{
		MainActivity home=home ();
		home.findViewById (button).performClick ();
		return next (home, screen);
	}

	private static <T extends Activity> T next (Activity from, Class<T> screen)
	{
		// Each call takes the oldest intent recorded and not yet taken, so two clicks are read
		// back in click order.
		Intent intent=shadowOf (from).getNextStartedActivity ();
		assertEquals (screen.getName (), intent.getComponent ().getClassName ());
		// Built with the very intent that was sent, so its extras reach the new screen.
		return Robolectric.buildActivity (screen, intent).setup ().get ();
	}

	private static ImageView picture (View view)
	{
		return view.findViewById (R.id.imageView);
	}

	private static String text (View view, int id)
	{
		return ((TextView)view.findViewById (id)).getText ().toString ();
	}

	// waits for the list's rows, each with its picture unless its image is empty, and checks their texts
	private static ListView rows (ListActivity screen, String... texts) throws InterruptedException
	{
		ListView list=screen.getListView ();
		waitFor (() -> {
			// Holds when there is one child per expected text and each row has a drawable exactly
			// when its textViewImage text is non-empty. For example, the "A story without a
			// picture" row must have no drawable.
			if (list.getChildCount ()!=texts.length)
				return false;
			for (int i=0; i < texts.length; i++)
				if ((picture (list.getChildAt (i)).getDrawable ()==null)!=text (list.getChildAt (i), R.id.textViewImage).isEmpty ())
					return false;
			return true;
		});
		assertEquals (View.GONE, screen.findViewById (R.id.linearLayoutLoading).getVisibility ());
		for (int i=0; i < texts.length; i++)
			assertEquals (texts[i], text (list.getChildAt (i), R.id.textViewText));
		return list;
	}

	@Test
	public void allNewsListsEachStory () throws Exception
	{
		rows (open (R.id.buttonNews, AllNews.class), "First sample story", "Second sample story", "A story without a picture");
	}

	@Test
	public void newsShowsTheClickedStorysText () throws Exception
	{
		AllNews allNews=open (R.id.buttonNews, AllNews.class);
		ListView list=rows (allNews, "First sample story", "Second sample story", "A story without a picture");
		// Clicking rows 0 and then 2 records two News intents, and the two next calls below take
		// them in that order.
		list.performItemClick (list.getChildAt (0), 0, 0);
		View first=next (allNews, News.class).getWindow ().getDecorView ();
		list.performItemClick (list.getChildAt (2), 2, 0);
		View missing=next (allNews, News.class).getWindow ().getDecorView ();
		assertEquals ("First sample story", text (first, R.id.textViewTitle));
		finishTasks ();
		assertEquals ("The first sample story's text, with \"quotes\" and a backslash \\ in it.", text (first, R.id.textViewBody));
		assertEquals (View.VISIBLE, first.findViewById (R.id.scrollView).getVisibility ());
		// The third story's load leaves its body empty and its loading row shown.
		assertEquals ("", text (missing, R.id.textViewBody));
		assertEquals (View.VISIBLE, missing.findViewById (R.id.linearLayoutLoading).getVisibility ());
		// The picture comes through Picasso, which needs the looper clock moved.
		waitFor (() -> picture (first).getDrawable ()!=null);
	}

	@Test
	public void imagesListsEachPicture () throws Exception
	{
		rows (open (R.id.buttonImages, Images.class), "First sample picture", "Second sample picture");
	}

	@Test
	public void videoRowOpensItOnYoutube () throws Exception
	{
		Videos videos=open (R.id.buttonVideos, Videos.class);
		ListView list=rows (videos, "First sample trailer", "Second sample trailer");
		list.performItemClick (list.getChildAt (1), 1, 0);
		Intent intent=shadowOf (videos).getNextStartedActivity ();
		assertEquals (Intent.ACTION_VIEW, intent.getAction ());
		assertEquals ("https://www.youtube.com/watch?v=sample2", intent.getDataString ());
	}

	@Test
	public void bannerShowsWhenTheHomeScreensAnswerAsksForIt () throws Exception
	{
		// Drains tasks left by earlier tests, so none can change showAds after it is reset here.
		finishTasks ();
		MainActivity.showAds=0;
		// Built while showAds is 0, so its banner stays hidden. The home screen's answer then sets
		// showAds to 1, and Images opened after that shows its banner.
		Videos withoutAds=Robolectric.buildActivity (Videos.class).setup ().get ();
		MainActivity home=home ();
		waitFor (() -> MainActivity.showAds==1);
		home.findViewById (R.id.buttonImages).performClick ();
		Images withAds=next (home, Images.class);
		// Runs the onAdLoaded that the stub's loadAd posted.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (View.VISIBLE, withAds.findViewById (R.id.adView).getVisibility ());
		assertEquals (View.GONE, withoutAds.findViewById (R.id.adView).getVisibility ());
	}

	@Test
	public void backFinishesEachInnerScreen ()
	{
		for (Class<? extends Activity> screen : List.of (AllNews.class, News.class, Images.class, Videos.class))
		{
			Activity activity=Robolectric.buildActivity (screen).setup ().get ();
			activity.findViewById (R.id.imageButtonBack).performClick ();
			assertTrue (screen.getName (), activity.isFinishing ());
		}
	}

	@Test
	public void offlineScreensShowAToastAndLoadNothingAndStopTheirDotsWhenDestroyed () throws Exception
	{
		ConnectivityManager connectivity=(ConnectivityManager)RuntimeEnvironment.getApplication ().getSystemService (Context.CONNECTIVITY_SERVICE);
		// With no active network the screens treat themselves as offline.
		shadowOf (connectivity).setActiveNetworkInfo (null);
		List<ActivityController<? extends Activity>> offline=new ArrayList<> ();
		for (Class<? extends Activity> screen : List.of (MainActivity.class, AllNews.class, News.class, Images.class, Videos.class))
		{
			// Reset so that the latest toast belongs to this screen.
			ShadowToast.reset ();
			offline.add (Robolectric.buildActivity (screen).setup ());
			assertEquals (screen.getName (), "No internet connection.", ShadowToast.getTextOfLatestToast ());
		}
		finishTasks ();
		// Moves the loading dots on 700 ms of looper time; each screen must still show its loading
		// row with the "•" dot.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (700));
		for (ActivityController<? extends Activity> controller : offline)
		{
			Activity activity=controller.get ();
			assertEquals (activity.getClass ().getName (), View.VISIBLE, activity.findViewById (R.id.linearLayoutLoading).getVisibility ());
			assertEquals ("•", text (activity.getWindow ().getDecorView (), R.id.textViewLoading1));
			controller.pause ().stop ().destroy ();
		}
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (700));
		// No task left after destroy and a further 700 ms means destroying the screens removed
		// their dots' repeating callbacks.
		assertEquals (Duration.ZERO, shadowOf (Looper.getMainLooper ()).getNextScheduledTaskTime ());
	}

	@Test
	public void failedLoadsShowAToast () throws Exception
	{
		AppRunner.stopBackend ();
		try
		{
			for (Class<? extends Activity> screen : List.of (MainActivity.class, AllNews.class, News.class, Images.class, Videos.class))
			{
				ShadowToast.reset ();
				Robolectric.buildActivity (screen).setup ();
				// Lets each screen's failed request finish and post its toast before the toast is
				// read.
				finishTasks ();
				assertEquals (screen.getName (), "Loading failed.", ShadowToast.getTextOfLatestToast ());
			}
		}
		finally
		{
			AppRunner.startBackend ();
		}
	}
}
