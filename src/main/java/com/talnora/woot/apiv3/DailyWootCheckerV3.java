/*
 * Polls a Woot developer API feed and keeps at most one live, non-mobile-only result per known
 * DotWoot type. It decides which results are new by comparing each buy URL with the result stored
 * at the same index by the previous check. check() drives the whole path: it reads the feed, fills
 * a list indexed by dotWoot.type, collects offer ids and, when asked, posts them through
 * fetchOffers to fill in offer details before passing each result to the handlers. The
 * lastResultList field carries state between calls, so each check depends on the one before it.
 * Every request sends the key from apiKey() and reports its x-cache header to the analytics
 * callback.
 */
package com.talnora.woot.apiv3;

import com.talnora.woot.DotWoot;
import com.talnora.woot.ResultHandler;
import com.talnora.woot.WootChecker;
import com.talnora.woot.WootResult;
import com.talnora.woot.WootResultList;
import com.talnora.woot.WootUtil;
import com.talnora.woot.apiv3.contract.FeedPage;
import com.talnora.woot.apiv3.contract.Offer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;


public class DailyWootCheckerV3 extends WootChecker {
    protected Logger log = Logger.getLogger(TAG);
    private static final String HEADER_NAME_ACCEPT = "accept";
    private static final String HEADER_NAME_API_KEY = "x-api-key";
    private static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
    /**
     * Response header whose value is logged and passed to AnalyticsCallback.reportCheckAttempt on
     * every request, so the callback can tell cached responses from direct ones.
     */
    private static final String HEADER_CACHE = "x-cache";
    private static final String HEADER_TYPE_JSON = "application/json";

    private static final String FEED_NAME = "Featured";
    private static final String ACTION_FEED = "feed";
    private static final String ACTION_OFFERS = "offers";
    private static final String ACTION_GETOFFERS = "getoffers";
    private static final String TAG = "DailyWootCheckerV3";

    /**
     * Starts with an empty previous-result list, so on the first check every result found is
     * marked new.
     */
    public DailyWootCheckerV3(ResultHandler gotResultHandler, ResultHandler newItemHandler) {
        this(gotResultHandler, newItemHandler, new WootResultList());
    }

    /**
     * lastResultList seeds the comparison made by the first check; passing the list from an
     * earlier run lets items already seen stay not-new.
     */
    public DailyWootCheckerV3(ResultHandler gotResultHandler, ResultHandler newItemHandler, WootResultList lastResultList) {
        super(gotResultHandler, newItemHandler);
        // Base for every endpoint; the trailing slash matters because the feed, getoffers and
        // offers paths are appended to it directly.
        checkUrl = "https://developer.woot.com/";
        this.lastResultList = lastResultList;
    }

    /**
     * Builds the value sent in the x-api-key header. Each of the 40 bytes is the low eight bits of
     * an int after an unsigned right shift, and the bytes are turned into a String with the
     * platform default charset on every call.
     */
    private String apiKey() {

        return new Object() {
            int value;
            public  String toString() {
                byte[] ret = new byte[40];
                value = -1021694805; ret[0] = (byte)(value >>> 5);
                value = -871868615;  ret[1] = (byte)(value >>> 8);
                value = -1694194977; ret[2] = (byte)(value >>> 23);
                value = -1904672549; ret[3] = (byte)(value >>> 21);
                value = 1732923311;  ret[4] = (byte)(value >>> 8);
                value = -508107585;  ret[5] = (byte)(value >>> 12);
                value = 1507676879;  ret[6] = (byte)(value >>> 24);
                value = -1559215519; ret[7] = (byte)(value >>> 23);
                value = -2091748771; ret[8] = (byte)(value >>> 14);
                value = 171013800;   ret[9] = (byte)(value >>> 8);
                value = -1511231854; ret[10] = (byte)(value >>> 9);
                value = -1241990710; ret[11] = (byte)(value >>> 7);
                value = 184099514;   ret[12] = (byte)(value >>> 7);
                value = 231796079;   ret[13] = (byte)(value >>> 18);
                value = -249868992;  ret[14] = (byte)(value >>> 5);
                value = 1419372180;  ret[15] = (byte)(value >>> 10);
                value = 1197322095;  ret[16] = (byte)(value >>> 20);
                value = -1704641614; ret[17] = (byte)(value >>> 22);
                value = -363412811;  ret[18] = (byte)(value >>> 12);
                value = -304719713;  ret[19] = (byte)(value >>> 6);
                value = -1322180311; ret[20] = (byte)(value >>> 16);
                value = -263524941;  ret[21] = (byte)(value >>> 13);
                value = 1003515598;  ret[22] = (byte)(value >>> 5);
                value = -1020709459; ret[23] = (byte)(value >>> 20);
                value = 1162691865;  ret[24] = (byte)(value >>> 16);
                value = -256133672;  ret[25] = (byte)(value >>> 15);
                value = 1914344192;  ret[26] = (byte)(value >>> 4);
                value = -274194839;  ret[27] = (byte)(value >>> 15);
                value = -1179418764; ret[28] = (byte)(value >>> 12);
                value = 1743331851;  ret[29] = (byte)(value >>> 3);
                value = 1136435457;  ret[30] = (byte)(value >>> 19);
                value = 1723044365;  ret[31] = (byte)(value >>> 3);
                value = 1784207860;  ret[32] = (byte)(value >>> 21);
                value = 1919115226;  ret[33] = (byte)(value >>> 11);
                value = -1310753747; ret[34] = (byte)(value >>> 18);
                value = -702221702;  ret[35] = (byte)(value >>> 9);
                value = -1876103083; ret[36] = (byte)(value >>> 15);
                value = -1134245488; ret[37] = (byte)(value >>> 3);
                value = -1547096030; ret[38] = (byte)(value >>> 8);
                value = -902769260;  ret[39] = (byte)(value >>> 16);
                return new String(ret);
            }
        }.toString();
    }

    /**
     * Fetches the most recent DotWoot results, from Daily Woot.
     *
     * @param analyticCallback  Receives information related to the check attempt (cached/direct)
     */
    @Override
    public WootResultList check(AnalyticsCallback analyticCallback, boolean populateAllWithOffers) throws IOException {
        // A fresh mapper per call, so check() keeps no parsing state between runs.
        ObjectMapper objectMapper = new ObjectMapper();
        HttpURLConnection connection;
        WootResultList results = new WootResultList();
        // The loop runs size() + 1 times, leaving null slots at indices 0 through size(); results
        // are placed by dotWoot.type, and a slot that stays null means no usable result for that
        // type.
        for (int i = 0; i <= WootUtil.dotWoots.size(); i++) {
            results.add(null);
        }
        try {
            URL url = new URL(checkUrl + ACTION_FEED + '/' + FEED_NAME);
            log.info("Fetching feed: " + url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty(HEADER_NAME_API_KEY, apiKey());
            connection.setRequestProperty(HEADER_NAME_ACCEPT, HEADER_TYPE_JSON);
            connection.connect();
            String cacheStatus = connection.getHeaderField(HEADER_CACHE);
            log.info("Cache: " + cacheStatus);
            analyticCallback.reportCheckAttempt(ACTION_FEED, FEED_NAME, cacheStatus);

            // The whole feed page is read before any filtering; page.toWootResultList() supplies
            // the results that are then matched to known types.
            FeedPage page = objectMapper.readValue(connection.getInputStream(), new TypeReference<FeedPage>() {});
            for (WootResult result : page.toWootResultList()) {
                DotWoot dotWoot = WootUtil.resolve(result.getType());
                // Results whose type WootUtil.resolve does not recognise are dropped before any
                // date checks.
                if (dotWoot == null) {
                    continue;
                }
                Date date;
                // The trailing Z expects a numeric zone offset such as +0000; the parser is set to
                // UTC so text without a zone is still read the same way on every device.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    if (result.getEndDate() != null) {
                        date = dateFormat.parse(result.getEndDate());
                    } else {
                        log.warning("Failed to find endDate string! using current date + 5!");
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 5);
                        date = cal.getTime();
                    }
                } catch (ParseException e) {
                    log.severe("Failed to parse endDate string! using current date + 5!");
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, 5);
                    date = cal.getTime();
                }
                // Drops offers whose end time has already passed; with the fallback above, an
                // offer lacking a readable end date is never dropped here.
                if (date.before(new Date())) {
                    log.warning("Skipping result from " + result.getType() + " because it has ended. (" + date.toString() + ")");
                    continue;
                }
                if (result.isMobileOnly()) {
                    log.warning("Skipping result from " + result.getType() + " because it is mobile only.");
                    continue;
                }
                if (results.get(dotWoot.type) == null) {
                    results.set(dotWoot.type, result);
                } else {
                    log.warning("Duplicate items for " + dotWoot.type);
                    if (results.get(dotWoot.type).getStartDate().compareTo(result.getStartDate()) < 0) {
                        results.set(dotWoot.type, result);
                    }
                }
            }
            // Collects the ids whose offer details should be fetched; it stays empty whenever
            // populateAllWithOffers is false.
            List<String> offerIDList = new ArrayList<>();
            for (int x = 0; x < results.size(); x++) {
                WootResult result = results.get(x);
                if (result == null) {
                    continue;
                }
                WootResult lastResult;
                // The previous list may be shorter than the current one, for example the empty
                // list from the two-argument constructor; then every slot is compared against null
                // and counts as new.
                if (lastResultList.size() > x) {
                    lastResult = lastResultList.get(x);
                } else {
                    lastResult = null;
                }
                String lastItemId = null;
                if (lastResult != null) {
                    try {
                        lastItemId = lastResult.getBuyUrl();
                    } catch (IndexOutOfBoundsException e) {
                        // lastItemId stays null
                    }
                }
                // An item is new when its buy URL differs from the one stored at the same index
                // last time, including when nothing was stored there.
                if (!result.getBuyUrl().equals(lastItemId)) {
                    String id = result.getId();
                    if (populateAllWithOffers) {
                        offerIDList.add(id);
                    }
                    result.setNew(true);
                } else {
                    // Here lastItemId equals a buy URL, so lastResult is not null. An unchanged
                    // item is refetched only if its previous copy lacks offer data or it is a
                    // Woot-Off, whose details can change while the buy URL stays the same.
                    if (!lastResult.isOfferPopulated() || result.isWootOff()) {
                        String id = result.getId();
                        if (populateAllWithOffers) {
                            offerIDList.add(id);
                        }
                    }
                }
            }

            // Handlers are called only inside this branch; with populateAllWithOffers false no
            // offer is fetched, and the handlers still get every result, new items included.
            if (offerIDList.size() > 0 || !populateAllWithOffers) {
                // fetch all details about each offer
                List<Offer> offerList = populateAllWithOffers ? fetchOffers(offerIDList, analyticCallback) : new ArrayList<Offer>();
                for (int x = 0; x < results.size(); x++) {
                    WootResult result = results.get(x);
                    if (result == null) {
                        continue;
                    }
                    String offerId = result.getId();
                    Offer match = null;
                    // Linear search by id; results with no returned offer keep only their feed
                    // data but still reach the handlers.
                    for (Offer offer : offerList) {
                        if (offer.getId().equals(offerId)) {
                            match = offer;
                            break;
                        }
                    }
                    if (match != null) {
                        match.populateDataToResult(result);
                    }
                    if (result.isNew()) {
                        // newItemHandler is called without a null check, unlike gotResultHandler
                        // below, so it must be set whenever new items can occur.
                        newItemHandler.start(result);
                    }
                    if (gotResultHandler != null) {
                        gotResultHandler.start(result);
                    }
                }
            } else {
                log.warning("Zero length offer list!");
            }
            // The list is replaced even when the handlers were skipped above, so the next check
            // compares against these results and will not mark them new again.
            lastResultList = results;
            logResult();
        } catch (IOException e) {
            // The stack trace is printed, then the exception is thrown again, so callers still see
            // the failure, and lastResultList keeps its old value because the assignment above was
            // not reached.
            e.printStackTrace();
            throw e;
        }
        return results;
    }

    /**
     *
     * @param idList               a list of the item ids
     * @param analyticsCallback     receives information related to the request (cached/direct)
     * @return the offers returned for the given ids
     */
    private List<Offer> fetchOffers(List<String> idList, AnalyticsCallback analyticsCallback) throws IOException {
        Offer[] offerList;
        ObjectMapper objectMapper = new ObjectMapper();

        StringBuilder postBody = new StringBuilder();


        // Ids are written inside quotes without escaping, with a comma between each two; ids a and
        // b give ["a","b"].
        postBody.append("[");

        // A comma is added only once something follows the opening bracket, so there is no leading
        // comma; an empty id list sends [].
        for (String id : idList) {
            if (postBody.length() > 1) {
                postBody.append(',');
            }
            postBody.append('"');
            postBody.append(id);
            postBody.append('"');

        }
        postBody.append("]");


        HttpURLConnection connection;
        try {
            URL url = new URL(checkUrl + ACTION_GETOFFERS);
            log.info("Fetching offers: " + url.toString() + " -- " + postBody.toString());
            connection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            // Connection setup failures become unchecked exceptions, while failures while writing
            // or reading still surface as IOException from this method.
            throw new RuntimeException("Bad URL!", e);
        } catch (IOException e) {
            throw new RuntimeException("Error setting up connection!", e);
        }
        // setDoOutput must be set before getOutputStream is called, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        connection.setRequestProperty(HEADER_NAME_API_KEY, apiKey());
        connection.setRequestProperty(HEADER_NAME_ACCEPT, HEADER_TYPE_JSON);
        connection.setRequestProperty(HEADER_NAME_CONTENT_TYPE, HEADER_TYPE_JSON);


        // The body goes out as UTF-8 bytes, and the stream is closed before the response header
        // and body are read.
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = postBody.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        connection.connect();
        String cacheStatus = connection.getHeaderField(HEADER_CACHE);
        log.info("Cache: " + cacheStatus + ", method: " + connection.getRequestMethod());
        // Reported under the offers action with no feed name, the same as single-offer requests,
        // so the callback cannot tell batch requests from single ones.
        analyticsCallback.reportCheckAttempt(ACTION_OFFERS, null, cacheStatus);
        offerList = objectMapper.readValue(connection.getInputStream(), Offer[].class);
        // The returned list is a fixed-size view over the parsed array; check() only reads it.
        return Arrays.asList(offerList);
    }

    /**
     * GET version of the lookup for one id, reading a single Offer object rather than an array,
     * with the same headers and cache reporting as the batch request.
     */
    private Offer fetchOffer(String id, AnalyticsCallback analyticsCallback) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        HttpURLConnection connection;
        try {
            URL url = new URL(checkUrl + ACTION_OFFERS + '/' +id);
            log.info("Fetching offer: " + url.toString());
            connection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad URL!", e);
        } catch (IOException e) {
            throw new RuntimeException("Error setting up connection!", e);
        }
        connection.setRequestProperty(HEADER_NAME_API_KEY, apiKey());
        connection.setRequestProperty(HEADER_NAME_ACCEPT, HEADER_TYPE_JSON);
        connection.connect();
        String cacheStatus = connection.getHeaderField(HEADER_CACHE);
        log.info("Cache: " + cacheStatus);
        analyticsCallback.reportCheckAttempt(ACTION_OFFERS, null, cacheStatus);
        return objectMapper.readValue(connection.getInputStream(), new TypeReference<Offer>() {});
    }




}
