/*
 * Shows a list of news headlines fetched from a backend as JSON. onCreate sets up optional ads,
 * the fonts and an animated loading indicator, then starts LoadNewsTask only if a network is
 * reported. The task posts a request off the UI thread and parses the reply into a list of maps.
 * Its onPostExecute hands that list to NewsAdapter and sets loaded, which stops the dot animation.
 * Tapping a row reads its hidden text views and opens News with them as extras.
 */
package com.daldetia.gta6;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllNews extends ListActivity {

    private ImageButton backButton;

    /**
     * Returns true whenever the system reports any active network, and that alone decides whether
     * the load task is started.
     */
    private boolean isNetworkAvailable() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * Created lazily by showNews on the first successful load; any later load appends to it
     * instead of replacing it.
     */
    private NewsAdapter newsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_news);

        // admob
        if (MainActivity.showAds == 1) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Only switches a GONE view to VISIBLE, so an ad that never loads leaves the view in
            // whatever state the layout gave it.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (adView.getVisibility() == View.GONE) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);

        TextView top = (TextView) findViewById(R.id.textViewTop);
        final TextView loading1 = (TextView) findViewById(R.id.textViewLoading1);
        final TextView loading2 = (TextView) findViewById(R.id.textViewLoading2);
        final TextView loading3 = (TextView) findViewById(R.id.textViewLoading3);
        final TextView loading4 = (TextView) findViewById(R.id.textViewLoading4);
        final TextView loading5 = (TextView) findViewById(R.id.textViewLoading5);

        // A single Typeface is created here and reused by the adapter for every row title, instead
        // of being loaded per row.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        top.setTypeface(typeface);
        loading1.setTypeface(typeface);
        loading2.setTypeface(typeface);
        loading3.setTypeface(typeface);
        loading4.setTypeface(typeface);
        loading5.setTypeface(typeface);

        // animate the loading dots until the news have been loaded
        handler = new Handler();
        // One runnable drives the indicator by reposting itself every 350 ms. dotStep goes 0 to 5:
        // step 0 clears all five dots and steps 1 to 5 each add one, so a full cycle takes 6 × 350
        // = 2100 ms.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // Once showNews sets loaded, the runnable returns without reposting, so the
                // animation stops at its next tick.
                if (loaded != true) {

                    if (dotStep == 0) {
                        loading1.setText("");
                        loading2.setText("");
                        loading3.setText("");
                        loading4.setText("");
                        loading5.setText("");
                    } else if (dotStep == 1) {
                        loading1.setText("•");
                    } else if (dotStep == 2) {
                        loading2.setText("•");
                    } else if (dotStep == 3) {
                        loading3.setText("•");
                    } else if (dotStep == 4) {
                        loading4.setText("•");
                    } else if (dotStep == 5) {
                        loading5.setText("•");
                    }

                    // Worked example: after step 5 shows the fifth dot, dotStep becomes 6, wraps
                    // to 0, and the next tick clears the row.
                    dotStep++;
                    if (dotStep > 5) {
                        dotStep = 0;
                    }

                    handler.postDelayed(this, 350);
                }
            }
        };
        handler.postDelayed(r, 350);

        // With no network no task runs, so loaded stays false and the dots keep cycling until the
        // activity is destroyed.
        if (isNetworkAvailable()) {
            new LoadNewsTask().execute(new String[0]);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_SHORT).show();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                backButton.startAnimation(anim);

                finish();
            }
        });

        // Row clicks open the detail screen with a fade transition, passing the row's id, title
        // and image URL as string extras.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getApplicationContext(), News.class);

                // These values come back from text views that getView filled, so the click reads
                // them from the row itself rather than from the adapter's list.
                String news_id = ((TextView) view.findViewById(R.id.textViewId)).getText().toString();
                String title = ((TextView) view.findViewById(R.id.textViewText)).getText().toString();
                String image = ((TextView) view.findViewById(R.id.textViewImage)).getText().toString();

                intent.putExtra("news_id", news_id);
                intent.putExtra("title", title);
                intent.putExtra("image", image);

                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending callback keeps the self-reposting dot runnable from running after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dotStep = 0;
    private Handler handler;

    /**
     * A raw AsyncTask: doInBackground fills the result and news fields off the UI thread, and
     * onPostExecute reads them on the UI thread afterwards.
     */
    class LoadNewsTask extends AsyncTask {

        /**
         * Stays 0 until a response is parsed; only the value 1 counts as success in showNews.
         */
        int result = 0;
        ArrayList<HashMap<String, String>> news = new ArrayList<HashMap<String, String>>();

        @Override
        protected Object doInBackground(Object[] params) {
            // execute passes an empty String array, which is cast back here; loadNews never reads
            // its parameters.
            return loadNews((String[]) params);
        }

        protected String loadNews(String... params) {
            try {
                JSONObject request = new JSONObject();
                request.accumulate("some_string", "YOUR_API_SECRET");
                String json = request.toString();
                String response = "";
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://news-backend.example/gta_vi/a_get_all_news.php");
                httpPost.setEntity(new StringEntity(json, "utf-8"));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("utf-8")), 8);
                String line;
                // readLine drops the line breaks, so the lines are joined directly before the
                // whole body is parsed as one JSON object.
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                inputStream.close();
                JSONObject responseJson = new JSONObject(response);

                // If the key is missing, getInt throws a JSONException, which ends at the failure
                // message below.
                result = responseJson.getInt("result");

                if (result == 1) {

                    // Every item needs news_id, title and image. If one is missing, result is
                    // already 1, so showNews still displays the items added so far along with the
                    // failure toast.
                    JSONArray newsArray = responseJson.getJSONArray("news");

                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject newsItem = newsArray.getJSONObject(i);
                        String news_id = newsItem.getString("news_id");
                        String title = newsItem.getString("title");
                        String image = newsItem.getString("image");
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("news_id", news_id);
                        item.put("title", title);
                        item.put("image", image);
                        news.add(item);
                    }
                }
                // A null return means no toast. A reply whose result is not 1 also returns null,
                // so nothing is shown and the loading indicator keeps running.
                return null;
            } catch (JSONException | UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
            // Every caught JSON, encoding or I/O exception leads here; that string is shown as a
            // toast by showNews.
            return "Loading failed.";
        }

        @Override
        protected void onPostExecute(Object message) {
            showNews((String) message);
        }

        protected void showNews(String message) {

            // Success sets loaded, which stops the dot runnable, and hides the loading layout
            // before the list is attached.
            if (result == 1) {

                loaded = true;
                if (findViewById(R.id.linearLayoutLoading).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                }

                // On the first load the adapter receives the task's own news list, so the two
                // share one list object.
                if (newsAdapter == null) {
                    newsAdapter = new NewsAdapter(AllNews.this, news);
                    setListAdapter(newsAdapter);
                } else {
                    newsAdapter.addItems(news);
                }
            }
            if (message != null) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private AdView adView;
    private boolean loaded = false;
    private Typeface typeface;

    /**
     * Backs the ListView with a list of string maps keyed news_id, title and image, and renders
     * each entry with the single_news layout.
     */
    public class NewsAdapter extends BaseAdapter {

        public ArrayList<HashMap<String, String>> items;
        Activity activity;

        public NewsAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
            super();
            this.activity = activity;
            this.items = items;
        }

        private class ViewHolder {
            TextView titleView;
            TextView idView;
            TextView imageUrlView;
            ImageView imageView;
        }

        /**
         * Appends the given items to the current list and calls notifyDataSetChanged so the
         * ListView redraws with the larger count.
         */
        public void addItems(ArrayList<HashMap<String, String>> items) {
            if (this.items == null) {
                this.items = new ArrayList<HashMap<String, String>>();
            }
            this.items.addAll(items);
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
            // Every row reports id 0; the click handler works from the row's views, not from this
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            LayoutInflater inflator = activity.getLayoutInflater();

            // A new row is inflated only when there is no view to recycle. Its child views are
            // cached in a ViewHolder tag, so a recycled row skips the findViewById lookups.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.single_news, null);
                holder = new ViewHolder();
                holder.idView = (TextView) convertView.findViewById(R.id.textViewId);
                holder.imageUrlView = (TextView) convertView.findViewById(R.id.textViewImage);
                holder.titleView = (TextView) convertView.findViewById(R.id.textViewText);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String image_url = items.get(position).get("image");
            // An empty URL clears the image, so a recycled row never keeps the previous entry's
            // picture.
            if (!image_url.equalsIgnoreCase("")) {
                Picasso.with(getApplicationContext()).load(image_url).into(holder.imageView);
            } else {
                holder.imageView.setImageDrawable(null);
            }

            // The id and URL are also written into the row's text views, because the item click
            // listener reads them back from the row.
            holder.titleView.setTypeface(typeface);
            holder.titleView.setText(items.get(position).get("title"));
            holder.idView.setText(items.get(position).get("news_id"));
            holder.imageUrlView.setText(image_url);

            return convertView;
        }
    }

}
