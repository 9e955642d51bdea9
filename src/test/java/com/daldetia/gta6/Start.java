package com.daldetia.gta6;

import static com.daldetia.gta6.AppRunner.home;
import static com.daldetia.gta6.AppRunner.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity, the manifest's launcher, under Robolectric against the content server's stand-in;
 * prints the home screen once its info has arrived. Run it with: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start () throws Exception
	{
		AppRunner.startBackend ();
		MainActivity home=home ();
		TextView description=home.findViewById (R.id.textViewDescription);
		ImageView image=home.findViewById (R.id.imageView);
		waitFor (() -> description.getText ().length ()>0 && image.getDrawable ()!=null);
		print (home.findViewById (android.R.id.content), "");
	}

	private static void print (View view, String indent)
	{
		// A hidden view is skipped together with its whole subtree.
		if (view.getVisibility ()!=View.VISIBLE)
			return;
		// A view without an id prints no "#name" part.
		String id=view.getId ()==View.NO_ID ? "" : " #"+view.getResources ().getResourceEntryName (view.getId ());
		String content=view instanceof TextView ? " \""+((TextView)view).getText ()+"\""
				: view instanceof ImageView ? (((ImageView)view).getDrawable ()==null ? " (no picture)" : " (picture)") : "";
		System.out.println (indent+view.getClass ().getSimpleName ()+id+content);
		if (view instanceof ViewGroup)
			for (int i=0; i < ((ViewGroup)view).getChildCount (); i++)
				print (((ViewGroup)view).getChildAt (i), indent+"  ");
	}
}
