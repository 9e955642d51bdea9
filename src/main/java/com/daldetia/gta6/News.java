/*
 * Shows one news article. The title and picture come in the launching Intent and appear at once,
 * while the body text is fetched from the server by id. onCreate asks for a banner when
 * MainActivity.showAds is 1, starts the dot animation and runs LoadNewsTask if a network is
 * reported. The task posts the id, reads the "text" field, and on the UI thread shows the body,
 * reveals the scroll view and sets newsLoaded to end the animation.
 */
package com.daldetia.gta6;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

public class News extends Activity
{
	/**
	 * Set only by showNews after a reply with status 1; the dot runnable stops rescheduling once
	 * it is true.
	 */
	private boolean newsLoaded=false;
	private ImageButton backButton;
	private TextView titleView, bodyView;
	private ImageView image;
	private Typeface lightTypeface;
	private int dotStep=0;
	/**
	 * Taken from the "news_id" extra and sent as the request body; it keeps its initial value when
	 * the Intent carries no extras.
	 */
	private String newsId="";
	private AdView adView;
	private Handler handler;
	private boolean isNetworkAvailable ()
	{
		ConnectivityManager nm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=nm.getActiveNetworkInfo();
		return (ni!= null);
	}
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.news);
		// Depends on MainActivity's info fetch having set showAds to 1 earlier in the process.
		if (MainActivity.showAds==1)
		{
			adView = (AdView) this.findViewById(R.id.adView);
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
		backButton=(ImageButton)findViewById (R.id.imageButtonBack);
		titleView=(TextView)findViewById (R.id.textViewTitle);
		bodyView=(TextView)findViewById (R.id.textViewBody);
		image=(ImageView)findViewById (R.id.imageView);
		final TextView textViewLoading1=(TextView)findViewById (R.id.textViewLoading1);
		final TextView textViewLoading2=(TextView)findViewById (R.id.textViewLoading2);
		final TextView textViewLoading3=(TextView)findViewById (R.id.textViewLoading3);
		final TextView textViewLoading4=(TextView)findViewById (R.id.textViewLoading4);
		final TextView textViewLoading5=(TextView)findViewById (R.id.textViewLoading5);
		// The title uses the regular face; the body and loading dots use the light one.
		Typeface regularTypeface=Typeface.createFromAsset (getAssets (), "fonts/Roboto-Regular.ttf");
		lightTypeface=Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf");
		titleView.setTypeface (regularTypeface);
		bodyView.setTypeface (lightTypeface);
		textViewLoading1.setTypeface (lightTypeface);
		textViewLoading2.setTypeface (lightTypeface);
		textViewLoading3.setTypeface (lightTypeface);
		textViewLoading4.setTypeface (lightTypeface);
		textViewLoading5.setTypeface (lightTypeface);
		// animates the loading dots until the news text arrives
		handler=new Handler ();
		// Each tick runs 350 ms after the last: step 0 blanks the five dots and steps 1 to 5 fill
		// them in order, so a cycle is six ticks, about 2.1 seconds.
		handler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (!newsLoaded)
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
		// Title and picture come from the launching screen, so they appear before the request
		// finishes; the picture is loaded only for a non-empty URL.
		Bundle extras=getIntent ().getExtras ();
		if (extras!=null)
		{
			newsId=extras.getString ("news_id");
			String titleText=extras.getString ("title");
			String imageUrl=extras.getString ("image");
			titleView.setText (titleText);
			if (!imageUrl.equalsIgnoreCase (""))
				Picasso.with (getApplicationContext ()).load (imageUrl).into (image);
		}	
		// Must follow the extras block, because LoadNewsTask sends the newsId read there.
		if (isNetworkAvailable ())
			new LoadNewsTask ().execute (new String[0]);
		else
			Toast.makeText (getApplicationContext (), "No internet connection.", Toast.LENGTH_SHORT).show ();
		backButton.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				Animation fadeInAnimation=AnimationUtils.loadAnimation (getApplicationContext(), R.anim.abc_fade_in);
				backButton.startAnimation (fadeInAnimation);
				finish ();
			}
		});
	}
	@Override
	protected void onDestroy ()
	{
		// Removes the pending dot tick so it stops reposting itself once the activity is gone.
		handler.removeCallbacksAndMessages (null);
		super.onDestroy ();
	}
	class LoadNewsTask extends AsyncTask 
	{
		String text="";
		int result=0;
		/**
		 * Posts {"news_id": newsId} to a fixed endpoint, joins the reply lines and parses them;
		 * urls is not read. Only a "result" of 1 copies "text". Returns null whenever no exception
		 * occurs, and "Loading failed." after a JSON, encoding or I/O exception.
		 */
		protected String fetchNews (String... urls)
		{
			try
			{
				JSONObject jsonForSend=new JSONObject ();
				jsonForSend.accumulate ("news_id", newsId);

				String jsonString=jsonForSend.toString ();

				HttpClient httpClient=new DefaultHttpClient ();
				HttpPost httpPost=new HttpPost ("https://server.example/gta_vi/a_get_news.php");

				StringEntity se=new StringEntity (jsonString, "utf-8");
				httpPost.setEntity (se);
				httpPost.setHeader ("Accept", "application/json");
				httpPost.setHeader ("Content-type", "application/json");

				HttpResponse httpResponse=httpClient.execute (httpPost);
				InputStream is=httpResponse.getEntity ().getContent ();
				BufferedReader reader=new BufferedReader (new InputStreamReader (is, Charset.forName("utf-8")), 8);
				// This local result holds the body and shadows the int status field.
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
					text=jObject.getString ("text");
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
		 * Runs on the UI thread via onPostExecute. Status 1 hides the dots, reveals the scroll
		 * view and sets the body text. The toast shows whenever result is non-null, independent of
		 * the status.
		 */
		protected void showNews (String result)
		{
			if (this.result==1)
			{
				newsLoaded=true;
				if (findViewById (R.id.linearLayoutLoading).getVisibility ()==View.VISIBLE)
				findViewById (R.id.linearLayoutLoading).setVisibility (View.GONE);
				if (findViewById (R.id.scrollView).getVisibility ()==View.GONE)
					findViewById (R.id.scrollView).setVisibility (View.VISIBLE);
				bodyView.setText (text);
			}
			if (result!=null)
				Toast.makeText (getApplicationContext (), result, Toast.LENGTH_SHORT).show ();
		}
		@Override
		protected Object doInBackground (Object[] urls)
		{
			return fetchNews ((String[])urls);
		}
		@Override
		protected void onPostExecute (Object result)
		{
			showNews ((String)result);
		}
	}
}
