/*
 * Shows a scrollable list of videos fetched from a remote JSON service, with a row of animated
 * dots until the first successful load. onCreate sets up the optional banner, the font and the dot
 * loop on a Handler, then starts VideoLoader if a network is active. The loader's background step
 * fills its own videos and result fields. showVideos then reads those fields on the UI thread,
 * sets loaded to stop the dots, hides the loading layout and hands the list to VideoAdapter.
 * Tapping a row reads that row's hidden url text and opens it with a VIEW intent.
 */
package com.daldetia.gta6;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends ListActivity {
	private ImageButton backButton;
	private AdView adView;
	/**
	 * Stays null until the first successful load, so showVideos uses it to choose between creating
	 * an adapter and appending to the existing one.
	 */
	private VideoAdapter adapter;
	/**
	 * Loaded once in onCreate and reused by getView for every row title.
	 */
	private Typeface typeface;
	private Handler handler;
	
	/**
	 * Set true only by showVideos after result 1; once true, the dot loop stops reposting and
	 * nothing restarts it.
	 */
	private boolean loaded = false;
	/**
	 * Cycles 0 to 5: step 0 clears all five dots and steps 1 to 5 fill one more each, so a full
	 * cycle is six ticks of 350 ms, 2.1 s.
	 */
	private int loadingStep = 0;
	

	/**
	 * Only checks that some active network exists, not that it is connected or can reach the
	 * server; a null from getActiveNetworkInfo means none.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager)
	              getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videos);
		
		// The banner is touched only when the shared showAds flag is exactly 1; otherwise adView
		// stays null.
		if(MainActivity.showAds == 1){
			adView = (AdView)this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
									  @Override
									  public void onAdLoaded() {
									      // The banner becomes visible only once an ad has
									      // arrived, so a failed ad load never uncovers it.
									      if (adView.getVisibility() == View.GONE) {
									    	  adView.setVisibility(View.VISIBLE);
									      }
									  }
									});
		}		
		
		backButton = (ImageButton) findViewById(R.id.imageButtonBack);
		
		TextView textViewTop = (TextView) findViewById(R.id.textViewTop);	
		
		// Declared final so the dot Runnable can still reach these views after onCreate returns.
		final TextView loadingText1 = (TextView) findViewById(R.id.textViewLoading1);
		final TextView loadingText2 = (TextView) findViewById(R.id.textViewLoading2);
		final TextView loadingText3 = (TextView) findViewById(R.id.textViewLoading3);
		final TextView loadingText4 = (TextView) findViewById(R.id.textViewLoading4);
		final TextView loadingText5 = (TextView) findViewById(R.id.textViewLoading5);		
		

		typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		
		textViewTop.setTypeface(typeface);
		loadingText1.setTypeface(typeface);
		loadingText2.setTypeface(typeface);
		loadingText3.setTypeface(typeface);
		loadingText4.setTypeface(typeface);
		loadingText5.setTypeface(typeface);
		
		
		// Animates the loading dots until the videos have been loaded
		handler = new Handler();
		handler.postDelayed(new Runnable(){
		    public void run(){
		    	// The loop reposts itself only while loaded is false. Without a successful load,
		    	// including the no-network path, it cycles until onDestroy removes it.
		    	if(loaded == false){
		    		if(loadingStep == 0){
			    		loadingText1.setText("");
			    		loadingText2.setText("");
			    		loadingText3.setText("");
			    		loadingText4.setText("");
			    		loadingText5.setText("");
			    	}else if(loadingStep == 1){
			    		loadingText1.setText("\u2022");
			    	}else if(loadingStep == 2){
			    		loadingText2.setText("\u2022");
			    	}else if(loadingStep == 3){
			    		loadingText3.setText("\u2022");
			    	}else if(loadingStep == 4){
			    		loadingText4.setText("\u2022");
			    	}else if(loadingStep == 5){
			    		loadingText5.setText("\u2022");
			    	}
			    	
			    	loadingStep++;
			    	if(loadingStep > 5){
			    		loadingStep = 0;
			    	}
			    	
		            handler.postDelayed(this, 350);
		    	}
		    }
		}, 350);
		
		
		// The loader is started at most once per onCreate and never retried, so without a network
		// the list stays empty.
		if(isNetworkAvailable() == true){
			// A String[] is needed here: the raw AsyncTask hands this same array to
			// doInBackground, which casts it to String[], and a plain Object[] would fail that
			// cast.
			new VideoLoader().execute(new String[0]);
		}else{
        	Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }
		

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation buttonClick = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
				backButton.startAnimation(buttonClick);
				finish();
			}

		});
		
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				  // The url comes back from the hidden text view that getView filled for this row,
				  // and it is appended to a fixed base address, so the stored value must be a path
				  // relative to it.
				  TextView textViewUrl = (TextView) view.findViewById(R.id.textViewUrl);
				  Uri uri = Uri.parse("https://www.youtube.com/" + textViewUrl.getText().toString());
				  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  startActivity(intent);
			  }
		});
	}
	
	@Override
	protected void onDestroy() {
		// Drops the pending dot Runnable so it stops reposting and no longer holds the text views
		// after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
	/**
	 * Adapts a list of maps built by VideoLoader; getView reads the text, image and url keys of
	 * each map.
	 */
	public class VideoAdapter extends BaseAdapter {
		public ArrayList<HashMap<String, String>> items;
        Activity activity;
 
        public VideoAdapter(Activity act, ArrayList<HashMap<String, String>> items) {
            activity = act;
            this.items = items;
        }
        
 
        /**
         * Creates the list if needed and appends; notifyDataSetChanged makes the ListView query
         * getCount again and redraw.
         */
        public void addItems(ArrayList<HashMap<String, String>> new_items) {
            if (items == null) {
            	items = new ArrayList<HashMap<String, String>>();
            }
            items.addAll(new_items);
            notifyDataSetChanged();
        }
        
               
        
        @Override
        public int getCount() {
            return items.size();
        }
 
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
 
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the row view and never uses
            // the id.
            return 0;
        }
        
 
        @Override
        public View getView(int position, View v, ViewGroup parent) {
        	
        	LayoutInflater inflater = activity.getLayoutInflater();
        	ViewHolder viewHolder;

            // The ListView recycles rows: a view is inflated and its children are cached in a
            // ViewHolder tag only when none is passed in, otherwise that tag is reused.
            if (v == null) {
            	v = inflater.inflate(R.layout.single_video, null);
            	
            	viewHolder = new ViewHolder();
                viewHolder.urlView = (TextView)v.findViewById(R.id.textViewUrl);
                viewHolder.imageUrlView = (TextView)v.findViewById(R.id.textViewImage);
                viewHolder.titleView = (TextView)v.findViewById(R.id.textViewText);
                viewHolder.imageView = (ImageView)v.findViewById(R.id.imageView);
                
                v.setTag(viewHolder);
            }else{
            	viewHolder = (ViewHolder)v.getTag();
            }
 
            
            String image = items.get(position).get("image");
            
            
            // An empty image string clears the picture, because a recycled row would otherwise
            // keep the previous row's image; any other value goes to Picasso, which loads it into
            // the view asynchronously.
            if(image.equalsIgnoreCase("") == false) {
            	Picasso.with(getApplicationContext()).load(image).into(viewHolder.imageView);
            }else{
            	viewHolder.imageView.setImageDrawable(null);
            }
            
            viewHolder.titleView.setTypeface(typeface);
            viewHolder.titleView.setText(items.get(position).get("text"));
            // The image address is kept in a text view next to the url view that the click
            // listener reads.
            viewHolder.imageUrlView.setText(image);
            viewHolder.urlView.setText(items.get(position).get("url"));
 
            return v;
        }
        
        
        private class ViewHolder {
            TextView titleView;
            TextView urlView;
            TextView imageUrlView;
            ImageView imageView;
        }
        
	}
	
	/**
	 * doInBackground runs fetchVideos off the UI thread, and onPostExecute passes its String
	 * return to showVideos on the UI thread; the videos and result fields carry the data between
	 * the two.
	 */
	class VideoLoader extends AsyncTask{
		/**
		 * Written only in the background step and read only after it finishes, in showVideos.
		 */
		ArrayList<HashMap<String, String>> videos = new ArrayList<HashMap<String, String>>();
		/**
		 * This stays 0 when an exception is caught before it is read, so showVideos then lists
		 * nothing, shows the failure and the loading dots keep running.
		 */
		int result = 0;
		
		/**
		 * Posts a small JSON body, reads the whole reply as UTF-8 text and parses it as an object
		 * holding an integer result and, when that result is 1, a videos array.
		 */
		protected String fetchVideos(String... args) {
			try{
				JSONObject json = new JSONObject();
				json.accumulate("some_string", "YOUR_API_KEY");
				
				
				String postData = json.toString();

		        HttpClient httpClient = new DefaultHttpClient();
		        HttpPost httpPost = new HttpPost("https://api.example/gta_vi/a_get_videos.php");
		        StringEntity se = new StringEntity( postData, "utf-8");
		        httpPost.setEntity(se);
		        httpPost.setHeader("Accept", "application/json");
		        httpPost.setHeader("Content-type", "application/json");
		        
		        HttpResponse httpResponse = httpClient.execute(httpPost);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        InputStream is = httpEntity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        
		        // Lines are joined without separators, which JSON parsing tolerates because
		        // newlines between tokens are only whitespace.
		        while ((line = reader.readLine()) != null)
		            sb.append(line);
		        
		        is.close();
		        
		        // With a reply such as {"result":0}, no exception is thrown and null is returned
		        // with an empty list, so showVideos lists nothing and shows no toast.
		        JSONObject data = new JSONObject(sb.toString());
		        result = data.getInt("result");
		        
		        // Only result 1 fills the list. If one entry lacks text, image or url, getString
		        // throws and the loop stops, yet result is already 1, so the entries read before
		        // it are still shown, along with the failure.
		        if(result == 1){
		        	JSONArray jsonArray = data.getJSONArray("videos");
		        	// Each array element becomes one map with the three keys getView reads, in
		        	// server order.
		        	for(int i=0; i<jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						String text = obj.getString("text");
						String image = obj.getString("image");
						String url = obj.getString("url");
						
						HashMap<String, String> info = new HashMap<String, String>();
						info.put("text", text);
						info.put("image", image);
						info.put("url", url);
						videos.add(info);
					}
		        }
		        return null;
			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
			// Parsed videos go through the field, not the return value; onPostExecute gets the
			// failure's message, or null when nothing was thrown.
			return "Loading failed.";
		}
		
		
		protected void showVideos(String result) {
			// The list comes from the loader's field; the parameter is only the failure's message.
			if(this.result == 1){
				loaded = true;
				
				// Checking for VISIBLE first means a later successful load leaves the already
				// hidden layout alone.
				if(findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE){
					findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
				}
				
				// The first load wraps this loader's own list in a new adapter, and any later load
				// appends its list, so rows accumulate.
				if(adapter == null){
					adapter = new VideoAdapter(Videos.this, videos);
					setListAdapter(adapter);
				}else{
					adapter.addItems(videos);
				}
			}
			// The message is shown for any failure, even when result is 1 and some rows were
			// already listed.
			if(result != null){
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		@Override
		protected Object doInBackground(Object[] args) {
			// args is the String[] that was given to execute, so the cast holds.
			return fetchVideos((String[])args);
		}
		
		
		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because fetchVideos returns only null or a String.
			showVideos((String)result);
		}
	}

}
