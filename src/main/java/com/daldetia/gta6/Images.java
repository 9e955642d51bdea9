/*
 * Shows a list of captioned images fetched from the server, each row with its picture, URL and
 * caption. onCreate asks for a banner ad only when MainActivity.showAds is 1, starts a dot
 * animation on a Handler, and starts LoadImagesTask if a network is reported. The task posts a
 * JSON body in the background and parses the reply into a list of text/image maps. On the UI
 * thread it hands that list to ImageListAdapter and sets imagesLoaded, so the animation stops
 * rescheduling. onDestroy clears the Handler, so no tick runs after the activity is gone.
 */
package com.daldetia.gta6;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Images extends ListActivity
{
	/**
	 * Set only on the UI thread by showImages after a reply with status 1; the dot runnable checks
	 * it on every tick.
	 */
	private boolean imagesLoaded=false;
	private ImageButton backButton;
	private Typeface lightTypeface;
	private ImageListAdapter adapter;
	private int dotStep=0;
	private AdView imagesAdView;
	private Handler handler;
	/**
	 * Any active network reported by the connectivity service counts, connected or not, so a
	 * request can still fail and end in the failure toast.
	 */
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
		setContentView (R.layout.images);
		// showAds is a static that MainActivity's info task fills from the server reply; it starts
		// at 0, so no banner is requested here until that fetch has succeeded with a value of 1.
		if (MainActivity.showAds==1)
		{
			imagesAdView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			imagesAdView.loadAd(adRequest);
			imagesAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded ()
				{
					if (imagesAdView.getVisibility()==View.GONE)
					{
						imagesAdView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		backButton=(ImageButton)findViewById (R.id.imageButtonBack);
		final TextView textViewTop=(TextView)findViewById (R.id.textViewTop);
		final TextView textViewLoading1=(TextView)findViewById (R.id.textViewLoading1);
		final TextView textViewLoading2=(TextView)findViewById (R.id.textViewLoading2);
		final TextView textViewLoading3=(TextView)findViewById (R.id.textViewLoading3);
		final TextView textViewLoading4=(TextView)findViewById (R.id.textViewLoading4);
		final TextView textViewLoading5=(TextView)findViewById (R.id.textViewLoading5);
		lightTypeface=Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf");
		textViewTop.setTypeface (lightTypeface);
		textViewLoading1.setTypeface (lightTypeface);
		textViewLoading2.setTypeface (lightTypeface);
		textViewLoading3.setTypeface (lightTypeface);
		textViewLoading4.setTypeface (lightTypeface);
		textViewLoading5.setTypeface (lightTypeface);
		// animates the loading dots until the images arrive
		handler=new Handler ();
		// Each tick runs 350 ms after the last: step 0 blanks all five dots, steps 1 to 5 fill
		// dots one to five in turn, then the step wraps to 0, so a full cycle is six ticks, about
		// 2.1 seconds. The dots showing when imagesLoaded turns true stay as they are, and
		// showImages hides their layout.
		handler.postDelayed (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (!imagesLoaded)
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
		// Without a reported network no task starts, so imagesLoaded never becomes true and the
		// dots cycle until the activity is destroyed.
		if (isNetworkAvailable ())
			new LoadImagesTask ().execute (new String[0]);
		else
			Toast.makeText (getApplicationContext (), "No internet connection.", Toast.LENGTH_SHORT).show ();
		backButton.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// finish() follows at once, so the activity closes while the fade is still
				// playing.
				Animation fadeInAnimation=AnimationUtils.loadAnimation (getApplicationContext(), R.anim.abc_fade_in);
				backButton.startAnimation (fadeInAnimation);
				finish ();
			}
		});
	}
	@Override
	protected void onDestroy ()
	{
		// Drops the pending dot tick, which would otherwise keep reposting itself while loading is
		// unfinished.
		handler.removeCallbacksAndMessages (null);
		super.onDestroy ();
	}
	public class ImageListAdapter extends BaseAdapter
	{
		Activity activity;
		/**
		 * On first load this is the same list object the task filled.
		 */
		public ArrayList<HashMap<String, String>> items;
		public ImageListAdapter (Activity a, ArrayList<HashMap<String,String>> i)
		{
			activity=a;
			items=i;
		}
		/**
		 * Creates the list first when the adapter was built with null, then appends and refreshes
		 * the rows.
		 */
		public void addItems (ArrayList<HashMap<String,String>> d)
		{
			if (items==null)
				items=new ArrayList<HashMap<String,String>> ();
			items.addAll (d);
			notifyDataSetChanged ();
		}
		@Override
		public int getCount ()
		{
			return items.size ();
		}
		@Override
		public Object getItem (int position)
		{
			return items.get (position);
		}
		@Override
		public long getItemId (int position)
		{
			return 0;
		}
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View vi=convertView;
			ImageViewHolder holder;
			LayoutInflater inflater=activity.getLayoutInflater ();
			// Child views are looked up once per inflated row and cached in a holder on the view
			// tag; a recycled row reuses its holder.
			if (convertView==null)
			{
				vi=inflater.inflate (R.layout.single_image, null);
				holder=new ImageViewHolder ();
				holder.urlLabel=(TextView)vi.findViewById (R.id.textViewImage);
				holder.textLabel=(TextView)vi.findViewById (R.id.textViewText);
				holder.imageView=(ImageView)vi.findViewById (R.id.imageView);
				vi.setTag (holder);
			}
			else
				holder=(ImageViewHolder)vi.getTag ();

			String imageUrl=items.get (position).get ("image");
			// A recycled row may still hold the previous row's picture, so an empty URL clears the
			// drawable instead of leaving it.
			if (!imageUrl.equalsIgnoreCase (""))
				Picasso.with (getApplicationContext ()).load (imageUrl).into (holder.imageView);
			else
				holder.imageView.setImageDrawable (null);

			holder.textLabel.setTypeface (lightTypeface);
			holder.textLabel.setText (items.get (position).get ("text"));
			holder.urlLabel.setText (imageUrl);
			return vi;
		}

		private class ImageViewHolder
		{
			TextView urlLabel;
			TextView textLabel;
			ImageView imageView;
		}
	}
	/**
	 * Raw AsyncTask: execute is given a String[], so the cast in doInBackground holds, and the
	 * returned failure message or null is cast back to String for showImages.
	 */
	class LoadImagesTask extends AsyncTask 
	{
		ArrayList<HashMap<String, String>> items=new ArrayList<HashMap<String, String>>();
		int result=0;
		/**
		 * urls is never read; the endpoint is fixed. The reply lines are joined without separators
		 * and parsed, and "images" is copied only when "result" is 1. For example,
		 * {"result":1,"images":[{"text":"A","image":"u"}]} yields one map {text=A, image=u}. The
		 * method returns null whenever no exception occurs, even when the status is not 1.
		 */
		protected String fetchImages (String... urls)
		{
			try
			{
				JSONObject jsonForSend=new JSONObject ();
				jsonForSend.accumulate ("some_string", "YOUR_API_SECRET");

				String jsonString=jsonForSend.toString ();

				HttpClient httpClient=new DefaultHttpClient ();
				HttpPost httpPost=new HttpPost ("https://server.example/gta_vi/a_get_images.php");

				StringEntity se=new StringEntity (jsonString, "utf-8");
				httpPost.setEntity (se);
				httpPost.setHeader ("Accept", "application/json");
				httpPost.setHeader ("Content-type", "application/json");

				HttpResponse httpResponse=httpClient.execute (httpPost);
				InputStream is=httpResponse.getEntity ().getContent ();
				BufferedReader reader=new BufferedReader (new InputStreamReader (is, Charset.forName("utf-8")), 8);
				// This local result holds the response body and shadows the int field, which is
				// why the status is written through this.result.
				String line = "", result = "";
				while ((line=reader.readLine ())!=null)
				{
					result+=line;
				}
				is.close ();
				JSONObject jObject=new JSONObject (result);
				// Set before the loop, so an exception while reading entries leaves it at 1.
				// showImages then shows the entries parsed so far and also the failure toast.
				this.result=jObject.getInt ("result");
				if (this.result==1)
				{
					JSONArray jArray=jObject.getJSONArray ("images");
					for (int i=0; i < jArray.length (); i++)
					{
						JSONObject obj=jArray.getJSONObject (i);
						String text=obj.getString ("text");
						String imageUrl=obj.getString ("image");
						HashMap<String, String> map=new HashMap<String, String>();
						map.put ("text", text);
						map.put ("image", imageUrl);
						items.add (map);
					}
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
		 * Runs on the UI thread. The first success builds the adapter around items, and a later
		 * call appends through addItems. The toast depends only on result being non-null, not on
		 * the status.
		 */
		protected void showImages (String result)
		{
			if (this.result==1)
			{
				imagesLoaded=true;
				if (findViewById (R.id.linearLayoutLoading).getVisibility ()==View.VISIBLE)
					findViewById (R.id.linearLayoutLoading).setVisibility (View.GONE);
				if (adapter==null)
				{
					adapter=new ImageListAdapter (Images.this, items);
					setListAdapter (adapter);
				}
				else
					adapter.addItems (items);
			}
			if (result!=null)
				Toast.makeText (getApplicationContext (), result, Toast.LENGTH_SHORT).show ();
		}
		@Override
		protected Object doInBackground (Object[] urls)
		{
			return fetchImages ((String[])urls);
		}
		@Override
		protected void onPostExecute (Object result)
		{
			showImages ((String)result);
		}
	}
}
