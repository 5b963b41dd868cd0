/*
 * Fetches the Woot Plus feed for one site and shows its deals as a list of price, name and
 * thumbnail rows that open the buy link. onCreate picks the site from the intent's Type extra,
 * builds the feed URL from a stored API base URL, and posts a single HTTP request to a background
 * HandlerThread. The JSON reply is turned into a WootResultList; each result goes through
 * handlePlusData, which queues it in transferQueue and sends one message to a main-thread handler.
 * That handler takes the result, appends it to expitems and sets the list adapter again.
 * PlusExpandoAdapter reads expitems directly, so it shows each appended result.
 */
package com.prirobex.android.wootchecker;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.talnora.woot.DotWoot;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootResultList;
import com.talnora.woot.WootUtil;
import com.talnora.woot.apiv3.contract.FeedPage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedTransferQueue;

public class PlusListFragment extends ListFragment {

    static final String TAG = "PlusListActivity";
    PlusExpandoAdapter adapter=null;
    /**
     * Runs on the main looper; each message it receives stands for one result already placed in
     * transferQueue.
     */
    Handler mainAfterResultHandler;
    AQuery aq=null;
    /**
     * Written on the fetch thread for each result and read by getView to choose between a wrapped
     * or a plain buy link.
     */
    boolean adBlockerDetected=false;

    private static final String ACTION_FEED = "feed";
    private static final String HEADER_ACCEPT_JSON = "application/json";
    private static final String HEADER_CACHE = "x-cache";
    private static final String HEADER_NAME_ACCEPT = "accept";
    private static final String HEADER_NAME_API_KEY = "x-api-key";

    private static final String checkUrl = "https://developer.woot.com/";

    DotWoot dotwoot=null;
    /**
     * Shared with the adapter as its item list, and only added to inside the main-thread handler.
     */
    final WootResultList expitems=new WootResultList();
    /**
     * Carries results from the fetch thread to the main thread, one add per message sent.
     */
    LinkedTransferQueue<WootResult> transferQueue = new LinkedTransferQueue<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setFastScrollEnabled(true);
        aq = new AQuery(getListView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        adapter=new PlusExpandoAdapter();
        super.onCreate(savedInstanceState);

        FragmentActivity curactivity = getActivity();
        if(curactivity != null) {
            Intent myintent = curactivity.getIntent();
            // Defaults to Home when the extra is absent. The value must be a valid index into
            // WootUtil.dotWoots.
            final int wootType = myintent.getIntExtra("Type", WootUtil.DOT_WOOT_HOME);
            dotwoot = WootUtil.dotWoots.get(wootType);
            final String currentSite = dotwoot.site;
            String siteShortName = dotwoot.feedName;

            getActivity().setTitle("WootPlus " + dotwoot.name);

            // The base URL must end with "/" because the path is appended directly; with the
            // default it becomes checkUrl followed by "feed/" and the site's feed name.
            String apiUrl = curactivity.getSharedPreferences(curactivity.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("wootApiUrlPref", checkUrl);
            String urlName = apiUrl + ACTION_FEED + "/" + WootUtil.lookupBySite(currentSite).feedName;
            try {
                final URL url = new URL(urlName);

                mainAfterResultHandler = new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);

                        // Hand handling off to main thread.
                        try {
                            // handlePlusData adds to the queue before sending the message, so this
                            // take finds a result waiting instead of blocking.
                            WootResult newResult = transferQueue.take();
                            expitems.add(newResult);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Interrupted UI-side fetching of result");
                        }

                        // Setting the adapter again after every added result is what makes the
                        // list redraw with the new row.
                        setListAdapter(adapter);
                    }
                };

                HandlerThread fetchThread = new HandlerThread("MyHandlerThread");
                fetchThread.start();
                Handler fetchHandler = new Handler(fetchThread.getLooper());
                // The whole fetch, parse and hand-off runs on fetchThread, off the main thread.
                fetchHandler.post(() -> {
                    // Kept null until the connection opens, so the finally block reads the cache
                    // header only from a real connection.
                    HttpURLConnection urlConnection = null;
                    WootResultList results = null;
                    try {
                        Log.v(TAG, "Connecting to " + url.toString());
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty(HEADER_NAME_API_KEY, apiKey());
                        urlConnection.setRequestProperty(HEADER_NAME_ACCEPT, HEADER_ACCEPT_JSON);
                        urlConnection.connect();

                        // Jackson maps the body to a FeedPage, which is then turned into the
                        // result list.
                        results = new ObjectMapper().readValue(urlConnection.getInputStream(), new TypeReference<FeedPage>() {}).toWootResultList();
                    } catch (IOException | RuntimeException e) {
                        Log.e(TAG, "Error getting WootPlus content", e);
                        crashlytics.recordException(e);
                    } finally {
                        // The analytics event is logged on success and on failure alike, with a
                        // null cache header if no connection was made.
                        Bundle bundle = new Bundle();
                        String cacheHeader = urlConnection != null ? urlConnection.getHeaderField(HEADER_CACHE) : null;
                        bundle.putString(FirebaseAnalytics.Param.METHOD, ACTION_FEED);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, siteShortName);
                        bundle.putString("cache_header", cacheHeader);
                        FirebaseAnalytics.getInstance(curactivity).logEvent("woot_endpoint_hit", bundle);
                    }

                    if (results != null) {
                        for (WootResult result : results) {
                            handlePlusData(result);
                        }
                    }
                });
                // quitSafely still runs the task posted above before the looper stops, so the
                // thread ends after that single fetch.
                fetchThread.quitSafely();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid URL", e);
                crashlytics.recordException(e);
            }
        }
    }

    class PlusExpandoAdapter implements ListAdapter {

        /**
         * Same object as expitems, so results added by the main-thread handler appear here.
         */
        final WootResultList itemlist = expitems;
        /**
         * Keeps only the latest observer; unregistering clears it whatever observer is passed.
         */
        DataSetObserver dso;

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dso=null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dso=observer;
        }

        @Override
        public int getCount() {
            return (itemlist.size());
        }

        @Override
        public Object getItem(int position) {
            return (itemlist.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions.
            return (position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return itemlist.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            final View row;

            // A recycled view is reused only if it has the thumbnail view; otherwise a fresh
            // list_item_layout row is inflated.
            if (convertView == null || convertView.findViewById(R.id.listItemImage) == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_layout, parent, false);
            } else {
                row = convertView;
            }

            // The fixed row height sets a square thumbnail size; e.g. a height of 120 gives a 120
            // by 120 center-cropped image.
            int viewHeight = row.getLayoutParams().height;
            ImageView listItemImage = row.findViewById(R.id.listItemImage);

            try {
                WootResult item = (WootResult) getItem(position);

                final String price = item.getAmount();
                AQuery mylocalaq = new AQuery(row);
                String subItem = item.getItemName();
                // With an item name the row reads the price, a line break, then the name; without
                // one, only the price.
                if (subItem != null) {
                    mylocalaq.id(R.id.firstLine).text(price + "\n" + subItem);
                } else {
                    mylocalaq.id(R.id.firstLine).text(price);
                }

                String imageUrl = item.getImageUrl();
                if( imageUrl != null) {
                    Picasso.get().load(imageUrl).resize(viewHeight, viewHeight).centerCrop().into(listItemImage);
                } else {
                    Log.e(TAG, "No thumbnail URL chosen");
                }

                String buyUrl = item.getBuyUrl();
                final String link;
                // Unless an ad blocker was detected, the URL-encoded buy URL replaces "LINKURL" in
                // Moofi's wrap URL.
                if (!adBlockerDetected) {
                    // Wrap the buy URL with the wrap URL of the Moofi entry
                    final String wrapUrl = WootUtil.dotWoots.get(WootUtil.DOT_WOOT_MOOFI).wrapUrl;
                    // URLEncoder escapes reserved characters so the buy URL fits inside the wrap
                    // URL; e.g. a/b?c=d becomes a%2Fb%3Fc%3Dd.
                    link = wrapUrl.replace("LINKURL", URLEncoder.encode(buyUrl, "utf-8"));
                } else {
                    link = buyUrl;
                }

                // Returning true consumes the long press, so the plain click handler below does
                // not also fire.
                mylocalaq.id(row).longClicked(v -> {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(myIntent);

                    return true;
                });

                mylocalaq.id(row).clicked(v -> {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(myIntent);
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                crashlytics.recordException(ex);
            }
            return (row);
        }
    }

    /**
     * Called on the fetch thread; the result is queued before the message is sent, which keeps the
     * main-thread take from waiting.
     */
    public void handlePlusData(WootResult wr) {
        Log.d(TAG, "handlePlusData -- Type: " + wr.getType());

        // The ad blocker check runs again for every result, so the last result sets the flag for
        // rows drawn afterwards.
        adBlockerDetected = AdBlockDetector.isAdBlockerPresent();

        transferQueue.add(wr);
        // The message carries no data; the result itself travels through transferQueue.
        Message msg = new Message();
        mainAfterResultHandler.sendMessage(msg);
    }

    // Builds the API key sent in the x-api-key header
    private static String apiKey() {
        // The literal is encoded to bytes and decoded with the same default charset, so the text
        // sent is the literal itself.
        final byte[] key = "YOUR_API_KEY".getBytes();
        return new String(key);
    }
}
