/*
 * Home screen: fetches a picture and a description from the server, shows them under a large
 * native ad, and offers buttons that open the news, images and videos screens. onCreate places the
 * ads, starts the dot animation and, if a network is reported, runs LoadInfoTask. Its background
 * fetch also sets the static showAds flag, which the other screens read before requesting their
 * banners. Back on the UI thread, the task hides the loading layout, reveals the scroll view and
 * sets infoLoaded, which ends the animation.
 */
package com.daldetia.gta6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
	/**
	 * Shared across activities. It is 0 by default and replaced by the server's "show_b" value on
	 * a successful fetch; Images and News request a banner only when it equals 1. It is written on
	 * the worker thread and read later in other activities' onCreate.
	 */
	public static int showAds=0;
	private boolean infoLoaded=false;
	private Button newsButton, imagesButton, videosButton;
	private ImageView image;
	private TextView description;
	private int dotStep=0;
	private NativeExpressAdView bannerAd;
	private AdView adView;
	private Handler handler;
	/**
	 * Any active network reported by the connectivity service counts, connected or not.
	 */
	private boolean isNetworkAvailable ()
	{
		ConnectivityManager nm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=nm.getActiveNetworkInfo();
		return (ni!= null);
	}
	/**
	 * Requests ads without reading showAds. The native ad width is the screen width in dp minus
	 * 40, clamped to 280..1200, at a fixed height of 280. A 1080 px screen at density 3.0 gives
	 * 360 dp and a 320 x 280 ad, while 900 px at 3.0 gives 300 - 40 = 260, raised to 280.
	 */
	private void initAds ()
	{
		DisplayMetrics displayMetrics=new DisplayMetrics ();
		Display display=((WindowManager)getApplicationContext ().getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		display.getMetrics (displayMetrics);
		int dpWidth=Math.round (displayMetrics.widthPixels/displayMetrics.density);
		int adWidth=(dpWidth-40);
		if (adWidth<280)
			adWidth=280;
		else
			if (adWidth>1200)
				adWidth=1200;
		int adHeight=280;
		// Created in code rather than the layout because its size depends on the screen, then
		// added to the container layout.
		bannerAd=new NativeExpressAdView (this);
		bannerAd.setAdSize (new AdSize (adWidth, adHeight));
		bannerAd.setAdUnitId ("YOUR_AD_UNIT_ID");
		AdRequest.Builder adRequestBuilder=new AdRequest.Builder ();
		LinearLayout linearLayout=(LinearLayout)findViewById (R.id.linearLayoutNativeLarge);
		linearLayout.addView (bannerAd);
		adView=(AdView)findViewById (R.id.adView);
		bannerAd.loadAd (adRequestBuilder.build ());
		// The container is revealed only after the native ad loads. On failure, the standard
		// banner from the layout is requested instead, with its own listener revealing it once it
		// loads.
		bannerAd.setAdListener (new AdListener() {
			@Override
			public void onAdLoaded ()
			{
				if (findViewById (R.id.linearLayoutNativeLargeContainer).getVisibility ()==View.GONE)
				{
					findViewById (R.id.linearLayoutNativeLargeContainer).setVisibility (View.VISIBLE);
				}
			}
			// falls back to the regular banner when the large ad fails
			@Override
			public void onAdFailedToLoad (int errorCode)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded ()
					{
						if (adView.getVisibility()==View.GONE)
						{
							adView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_main);
		initAds ();
		newsButton=(Button)findViewById (R.id.buttonNews);
		imagesButton=(Button)findViewById (R.id.buttonImages);
		videosButton=(Button)findViewById (R.id.buttonVideos);
		image=(ImageView)findViewById (R.id.imageView);
		description=(TextView)findViewById (R.id.textViewDescription);
		final TextView textViewLoading1=(TextView)findViewById (R.id.textViewLoading1);
		final TextView textViewLoading2=(TextView)findViewById (R.id.textViewLoading2);
		final TextView textViewLoading3=(TextView)findViewById (R.id.textViewLoading3);
		final TextView textViewLoading4=(TextView)findViewById (R.id.textViewLoading4);
		final TextView textViewLoading5=(TextView)findViewById (R.id.textViewLoading5);
		Typeface lightTypeface=Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf");
		newsButton.setTypeface (lightTypeface);
		imagesButton.setTypeface (lightTypeface);
		videosButton.setTypeface (lightTypeface);
		description.setTypeface (lightTypeface);
		textViewLoading1.setTypeface (lightTypeface);
		textViewLoading2.setTypeface (lightTypeface);
		textViewLoading3.setTypeface (lightTypeface);
		textViewLoading4.setTypeface (lightTypeface);
		textViewLoading5.setTypeface (lightTypeface);
		// animates the loading dots until the info arrives
		handler=new Handler ();
		// Same cycle as the other screens: step 0 blanks all five dots, steps 1 to 5 fill them in
		// order every 350 ms, six ticks per cycle; rescheduling stops once infoLoaded is true.
		handler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (!infoLoaded)
				{
					if (dotStep==0)
					{
						textViewLoading1.setText ("");
						textViewLoading2.setText ("");
						textViewLoading3.setText ("");
						textViewLoading4.setText ("");
						textViewLoading5.setText ("");
					}
					else
						if (dotStep==1)
							textViewLoading1.setText ("•");
						else
							if (dotStep==2)
								textViewLoading2.setText ("•");
							else
								if (dotStep==3)
									textViewLoading3.setText ("•");
								else
									if (dotStep==4)
										textViewLoading4.setText ("•");
									else
										if (dotStep==5)
											textViewLoading5.setText ("•");
					dotStep++;
					if (dotStep>5)
						dotStep=0;
					handler.postDelayed (this, 350);
				}
			}
		}, 350);
		// With no network reported, infoLoaded stays false and the dots cycle until the activity
		// is destroyed.
		if (isNetworkAvailable ())
			new LoadInfoTask ().execute (new String[0]);
		else
			Toast.makeText (getApplicationContext (), "No internet connection.", Toast.LENGTH_SHORT).show ();
		newsButton.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// overridePendingTransition is called right after startActivity, so the fade
				// applies to this switch; the other two buttons follow the same pattern.
				Intent newsIntent=new Intent (getApplicationContext (), AllNews.class);
				startActivity (newsIntent);
				overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});
		imagesButton.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				Intent imagesIntent=new Intent (getApplicationContext (), Images.class);
				startActivity (imagesIntent);
				overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});
		videosButton.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				Intent videosIntent=new Intent (getApplicationContext (), Videos.class);
				startActivity (videosIntent);
				overridePendingTransition (R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});
	}
	@Override
	protected void onDestroy ()
	{
		// Stops the self-reposting dot tick once the activity is gone.
		handler.removeCallbacksAndMessages (null);
		super.onDestroy ();
	}
	/**
	 * Raw AsyncTask: execute is given a String[], so the cast in doInBackground holds, and the
	 * null or failure message it returns reaches applyInfo.
	 */
	class LoadInfoTask extends AsyncTask 
	{
		/**
		 * Filled on the worker thread and read by applyInfo only after the background work has
		 * returned.
		 */
		int result=0;
		int showBannerMode=0;
		String imageUrl="";
		String descriptionText="";
		/**
		 * Posts a one-field JSON body to a fixed endpoint, joins the reply lines without
		 * separators and parses them; urls is not read. Only a "result" of 1 copies the ad flag,
		 * banner mode, image URL and description. Returns null when no exception occurs, whatever
		 * the status, and "Loading failed." after a JSON, encoding or I/O exception.
		 */
		protected String fetchInfo (String... urls)
		{
			try
			{
				JSONObject jsonForSend=new JSONObject ();
				jsonForSend.accumulate ("some_string", "YOUR_API_SECRET");

				String jsonString=jsonForSend.toString ();

				HttpClient httpClient=new DefaultHttpClient ();
				HttpPost httpPost=new HttpPost ("https://server.example/gta_vi/a_get_info.php");

				StringEntity se=new StringEntity (jsonString, "utf-8");
				httpPost.setEntity (se);
				httpPost.setHeader ("Accept", "application/json");
				httpPost.setHeader ("Content-type", "application/json");

				HttpResponse httpResponse=httpClient.execute (httpPost);
				InputStream is=httpResponse.getEntity ().getContent ();
				BufferedReader reader=new BufferedReader (new InputStreamReader (is, Charset.forName ("utf-8")), 8);
				// The local result holds the body and shadows the int field, so the status goes
				// through this.result.
				String line = "", result = "";
				while ((line=reader.readLine ())!=null)
				{
					result+=line;
				}
				is.close ();
				JSONObject jObject=new JSONObject (result);
				this.result=jObject.getInt ("result");
				if (this.result==1)
				{
					// showAds is written first, so a JSON error on a later key leaves the new flag
					// in place even though the task reports failure.
					showAds=jObject.getInt ("show_b");
					showBannerMode=jObject.getInt ("show_b_m");
					imageUrl=jObject.getString ("image");
					descriptionText=jObject.getString ("description");
				}
				return null;
			}
			catch (JSONException e)
			{
			}
			catch (UnsupportedEncodingException e)
			{
			}
			catch (IOException e)
			{
			}
			return "Loading failed.";
		}

		/**
		 * Runs on the UI thread. Status 1 sets infoLoaded, swaps the loading layout for the scroll
		 * view, loads the picture with Picasso and sets the description. The toast depends only on
		 * result being non-null.
		 */
		protected void applyInfo (String result)
		{
			if (this.result==1)
			{
				infoLoaded=true;
				if (findViewById (R.id.linearLayoutLoading).getVisibility ()==View.VISIBLE)
					findViewById (R.id.linearLayoutLoading).setVisibility (View.GONE);
				if (findViewById (R.id.scrollView).getVisibility ()==View.GONE)
					findViewById (R.id.scrollView).setVisibility (View.VISIBLE);
				Picasso.with (getApplicationContext ()).load (imageUrl).into (image);
				description.setText (descriptionText);
			}
			if (result!=null)
				Toast.makeText (getApplicationContext (), result, Toast.LENGTH_SHORT).show ();
		}

		@Override
		protected Object doInBackground (Object[] urls)
		{
			return fetchInfo ((String[])urls);
		}

		@Override
		protected void onPostExecute (Object result)
		{
			applyInfo ((String)result);
		}
	}
}
