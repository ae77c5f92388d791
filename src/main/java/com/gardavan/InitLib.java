/*
 * Fetches an encrypted JSON config from the tracking service, caches it in SharedPreferences and
 * uses it to post click data, device identifiers and conversion reports. getConfig runs on the
 * main thread and returns the cached config at once while a new thread refreshes it. The
 * background paths call loadFreshConfig instead, which falls back to the cache when the fetch
 * fails. Network work runs on new threads, checked by assertOnMainThread and
 * assertNotOnMainThread, and config reads and writes are serialised on configLock. Purchase prices
 * are converted to US dollars using fetched EUR-based rates before they are reported.
 */
package com.gardavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitLib {

    /**
     * Created lazily by getInstance on the main thread and kept for the life of the process.
     */
    private static InitLib instance;

    /**
     * Returned by loadCachedConfig when nothing is cached or the cached text fails to parse, so
     * callers get an object with no keys rather than null, and their opt lookups fall back to
     * their defaults.
     */
    private static final JSONObject emptyConfig = new JSONObject();

    /* ========================================================== MAIN VARIABLES ========================================================== */

    private final Logger logger;

    private final Context context;
    private final SharedPreferences configPrefs;
    /**
     * Serialises saveConfig and loadCachedConfig, which can run on the main thread and on fetch
     * threads at the same time.
     */
    private final Object configLock = new Object();
    private final SharedPreferences idsPrefs;
    /**
     * Each advertiser-id thread holds this for its whole check-and-send, so a second thread only
     * compares against the stored copy after the first has finished.
     */
    private final Object idsLock = new Object();
    /**
     * Holds the click_id from the latest install referrer, so later sendClick calls such as
     * purchase reports can attach it.
     */
    private final SharedPreferences clickPrefs;

    /* ========================================================== PRIVATE METHODS ========================================================== */

    private InitLib(Context context) {
        this.context = context;
        logger = new Logger("InitLib", context);
        configPrefs = context.getSharedPreferences("ksjdfskhview4654y534346un3i4ugn3", Context.MODE_PRIVATE);
        idsPrefs = context.getSharedPreferences("lkgalrlkgnslernt4593h4tb3jkrntgo094n", Context.MODE_PRIVATE);
        clickPrefs = context.getSharedPreferences("jhvrec45cy8b79b6b75643cwrtb98", Context.MODE_PRIVATE);
        // Runs during construction, so the ad listener is registered once per instance.
        initTracking();
    }

    /**
     * Calls the Play services advertising-id client through reflection, so this class also loads
     * when that library is absent. Any failure, including a missing class, is logged and yields an
     * empty string. The lookup blocks, and the shown code calls it only from the advertiser-id
     * thread.
     */
    private String getAdvertisingId(Context context) {
        String adId = "";
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method getId = infoClass.getMethod("getId");
            adId = (String) getId.invoke(info);
        } catch (Exception e) {
            logger.logError(e);
        }
        return adId;
    }

    /**
     * Posts the Android ID and advertising ID to the service's /advertiser endpoint on a new
     * thread, and skips the request when either id is empty. The JSON last sent successfully is
     * kept in idsPrefs, and a post is made only when the current pair differs from it.
     */
    private void sendAdvertiserIds() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (idsLock) {
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String advertisingId = getAdvertisingId(context);
                    boolean dataIsAllRight = true;
                    if (androidId.isEmpty()) {
                        dataIsAllRight = false;
                    }
                    if (advertisingId.isEmpty()) {
                        dataIsAllRight = false;
                    }
                    if (dataIsAllRight) {
                        // This exact string is both the request body, once encrypted, and the
                        // value compared with the stored copy, so any change to its layout causes
                        // one resend.
                        String jsonStr = "{\"android_id\":\"" + androidId + "\",\"advertiser_id\":\"" + advertisingId + "\"}";
                        logger.logDebug(jsonStr);
                        String prefId = idsPrefs.getString("hkhkfgh83434t3t9j09gjkgnsjkbdfhvjwblek", "");
                        if (!prefId.equals(jsonStr)) {
                            HttpsURLConnection httpsURLConnection = null;
                            BufferedOutputStream bufferedOutputStream = null;
                            BufferedReader bufferedReader = null;
                            try {
                                httpsURLConnection = (HttpsURLConnection) new URL("https://" + serviceAddress() + "/advertiser").openConnection();
                                httpsURLConnection.setRequestMethod("POST");
                                httpsURLConnection.setDoOutput(true);
                                bufferedOutputStream = new BufferedOutputStream(httpsURLConnection.getOutputStream());
                                byte[] jsonBytes = CryptoUtil.encrypt(jsonStr);
                                bufferedOutputStream.write(jsonBytes);
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                                // getInputStream throws on error status codes, so the pair is
                                // stored as sent only after a successful response, and a failed
                                // post is tried again on the next getConfig.
                                int responseCode = httpsURLConnection.getResponseCode();
                                logger.logDebug("Response Code: " + responseCode);
                                bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                                StringBuilder response = new StringBuilder();
                                String tmpResponse;
                                while ((tmpResponse = bufferedReader.readLine()) != null) {
                                    response.append(tmpResponse);
                                }
                                logger.logDebug("Response: " + response);
                                idsPrefs.edit().putString("hkhkfgh83434t3t9j09gjkgnsjkbdfhvjwblek", jsonStr).apply();
                            } catch (Exception e) {
                                logger.logError(e);
                            } finally {
                                // close
                                IoUtils.closeQuietly(bufferedOutputStream);
                                IoUtils.closeQuietly(bufferedReader);
                            }
                        } else {
                            logger.logDebug("Ids already sent.");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reports only when both the id and the label are non-empty; the value is passed as an already
     * formatted decimal string.
     */
    private void sendConversion(String conversionId, String conversionLabel, String currencyValue) {
        if (conversionId.isEmpty()) {
            logger.logDebug("Conversion is not reported, conversionId is empty.");
        } else if (conversionLabel.isEmpty()) {
            logger.logDebug("Conversion is not reported, label is empty.");
        } else {
            AdWordsConversionReporter.reportWithConversionId(context, conversionId, conversionLabel, currencyValue, true);
            logger.logDebug("Conversion reported, conversionId = " + conversionId + ", label = " + conversionLabel + ", value = " + currencyValue);
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so a
     * loadCachedConfig straight afterwards sees the new value.
     */
    private void saveConfig(JSONObject config) {
        synchronized (configLock) {
            configPrefs.edit().putString("ekrhgawpermgei7t34bh6b3oih63845", config.toString()).apply();
        }
    }

    /**
     * A stored string that fails to parse is logged and removed, so later calls return the empty
     * object instead of hitting the same error.
     */
    private JSONObject loadCachedConfig() {
        synchronized (configLock) {
            JSONObject retObj = emptyConfig;
            if (configPrefs.contains("ekrhgawpermgei7t34bh6b3oih63845")) {
                try {
                    retObj = new JSONObject(configPrefs.getString("ekrhgawpermgei7t34bh6b3oih63845", "{}"));
                } catch (JSONException e) {
                    logger.logError(e);
                    configPrefs.edit().remove("ekrhgawpermgei7t34bh6b3oih63845").apply();
                }
            }
            return retObj;
        }
    }

    private void initTracking() {
        if (MobilyticsChecker.hasMobilyticsMetadata(context)) {
            MobilyticsHelper.registerAdListener(new MobilyticsHelper.PlayAdHandle() {});
        }
    }

    /**
     * Blocking fetch of exchange rates against EUR. EUR is seeded at 1.0, so the map is never
     * empty even when the fetch fails. The URL can be overridden with the gardavan.rates.url
     * system property. On an error the map keeps whatever rates were parsed before it.
     */
    private Map<String, Double> fetchCurrencyRates() {
        assertNotOnMainThread();
        Map<String, Double> result = new HashMap<>();
        result.put("EUR", 1.0);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("gardavan.rates.url", "http://api.fixer.io/latest")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder("");
            String inputLine;
            while ((inputLine = br.readLine()) != null)
                response.append(inputLine);
            JSONObject object = new JSONObject(response.toString());
            object = object.getJSONObject("rates");
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, object.getDouble(key));
            }
        } catch (Exception e) {
            logger.logError(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    /* ========================================================== UTILS METHODS ========================================================== */

    /**
     * The tracking service's host and path; the system property "gardavan.service" points it at
     * another server.
     */
    private static String serviceAddress() {
        return System.getProperty("gardavan.service", "service.example/api/v2");
    }

    private static void assertOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Current thread is not UI thread.");
    }

    /**
     * A thread without a looper gets null from myLooper and so counts as off the main thread.
     */
    private static void assertNotOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Current thread is UI thread.");
    }

    /* ========================================================== PUBLIC METHODS ========================================================== */

    public static InitLib getInstance(Context context) {
        // Requiring the main thread also keeps this unsynchronised null check from running on two
        // threads at once.
        assertOnMainThread();
        if (instance == null) {
            // The application context, so the lasting instance keeps no Activity alive
            instance = new InitLib(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds the device's Android ID and package name to params and posts them, encrypted, to the
     * click endpoint on a new thread. A click_id in params replaces the stored one; if neither is
     * present, nothing is sent. params is changed in place and read later by the thread, so
     * callers pass a mutable map they no longer use.
     */
    void sendClick(final Map<String, String> params, final boolean needDelay) {
        // click_id
        if (params.containsKey("click_id")) {
            clickPrefs.edit().putString("mlnhib658iouyob66v6rt87tgnts", params.get("click_id")).apply();
        }
        params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("package_name", context.getPackageName());
        String clickId = clickPrefs.getString("mlnhib658iouyob66v6rt87tgnts", "");
        if (clickId.isEmpty()) {
            logger.logDebug("click_id is not saved.");
        } else {
            if (!params.containsKey("click_id")) {
                params.put("click_id", clickId);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Time spent loading the config counts towards the delay. With the default 15
                    // seconds and a 4-second fetch, the thread sleeps 11 seconds. When needDelay
                    // is false the timer stays 0 and the post goes out at once.
                    long ts1 = System.currentTimeMillis();
                    JSONObject config = loadFreshConfig();
                    long timer = 0;
                    long ts2 = System.currentTimeMillis();
                    long diff = ts2 - ts1;
                    if (needDelay) {
                        int delay = config.optInt("postback_delay_seconds", 15);
                        timer = delay * 1000L;
                    }
                    // The config can send clicks to another host; without postback_url they go to
                    // the service address.
                    String postbackUrl = config.optString("postback_url", serviceAddress());
                    if (timer > diff) {
                        try {
                            // An interrupt only cuts the wait short; the post still goes ahead.
                            Thread.sleep(timer - diff);
                        } catch (InterruptedException e) {
                            logger.logError(e);
                        }
                    }
                    String jsonStr = new JSONObject(params).toString();
                    logger.logDebug("Message to send: " + jsonStr);
                    // Up to three attempts, one second apart. Only HTTP 200 ends the loop early;
                    // after the third failure the click is dropped.
                    int maxAttempts = 3;
                    for (int i = 0; i < maxAttempts; i++) {
                        HttpsURLConnection httpsURLConnection = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        try {
                            httpsURLConnection = (HttpsURLConnection) new URL("https://" + postbackUrl + "/click").openConnection();
                            httpsURLConnection.setConnectTimeout(15000);
                            httpsURLConnection.setRequestMethod("POST");
                            httpsURLConnection.setDoOutput(true);
                            bufferedOutputStream = new BufferedOutputStream(httpsURLConnection.getOutputStream());
                            byte[] jsonBytes = CryptoUtil.encrypt(jsonStr);
                            bufferedOutputStream.write(jsonBytes);
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                            int responseCode = httpsURLConnection.getResponseCode();
                            logger.logDebug("Response Code: " + responseCode);
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                break;
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            logger.logError(e);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                logger.logError(ie);
                            }
                        } finally {
                            if (httpsURLConnection != null)
                                httpsURLConnection.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the cache at once, so right after install it returns the empty object; the refresh
     * started here only helps later calls. Each call also starts the advertiser-id check.
     */
    public JSONObject getConfig() {
        assertOnMainThread();
        // send advertiser ids
        sendAdvertiserIds();
        // load config
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadFreshConfig();
            }
        }).start();
        return loadCachedConfig();
    }

    /**
     * Blocking: fetches the encrypted config for this package, then decrypts, caches and returns
     * it. On any failure it returns the cached copy, so callers get an object either way.
     */
    public JSONObject loadFreshConfig() {
        assertNotOnMainThread();
        BufferedInputStream bufferedInputStream = null;
        try {
            URLConnection c = new URL("https://" + serviceAddress() + "/config?package=" + context.getPackageName()).openConnection();
            bufferedInputStream = new BufferedInputStream(c.getInputStream());
            // Each call reads into its own buffer, so fetches that overlap keep their own bytes.
            final byte[] fetchBuffer = new byte[65536];
            int readLen = 0;
            int newReadLen;
            // read until end of stream or until the buffer is full
            while (readLen < fetchBuffer.length
                    && (newReadLen = bufferedInputStream.read(fetchBuffer, readLen, fetchBuffer.length - readLen)) != -1) {
                readLen += newReadLen;
            }
            // Copies only the bytes actually read, because decrypt takes the whole array. Bytes
            // past the 65536-byte buffer are not read.
            byte[] resultBuf = new byte[readLen];
            System.arraycopy(fetchBuffer, 0, resultBuf, 0, readLen);
            // decrypt
            JSONObject config = new JSONObject(CryptoUtil.decrypt(resultBuf));
            // set
            saveConfig(config);

            logger.logDebug("Fresh config loaded: " + config.toString());

            return config;
        } catch (Exception e) {
            logger.logError(e);
            return loadCachedConfig();
        } finally {
            IoUtils.closeQuietly(bufferedInputStream);
        }
    }

    /**
     * Loads a fresh config on a new thread and reports the first-run conversion with a zero value.
     * This method keeps no record of earlier calls, so each call reports again.
     */
    public void reportConversion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject config = loadFreshConfig();
                    logger.logDebug("Try to report first run conversion.");
                    sendConversion(config.optString("conversion_tracking_app_id", ""), config.optString("conversion_tracking_first_run_conv_id", ""), "0.00");
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        }).start();
    }

    /**
     * Sends an iap click event and passes the tag to the ad helper. It then fetches rates on a
     * background thread and posts the conversion to the main thread, where getConfig is allowed.
     */
    public void reportIap(final String tag, final String currencyCode, final int priceMicros) {
        Map<String, String> params = new HashMap<>();
        params.put("params", "&et=iap");
        sendClick(params, false);
        // report event for ads
        if (MobilyticsChecker.hasMobilyticsMetadata(context)) {
            MobilyticsHelper.sendEvent(context, tag);
        }
        // report tracking provider
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Double> currencyRates = fetchCurrencyRates();
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // priceMicros counts millionths of the currency unit, so 2990000 gives
                        // 2.99.
                        double valueNormalized = priceMicros / 1000000d;
                        if (!currencyCode.equals("USD")) {
                            if (currencyRates.containsKey("USD") && currencyRates.containsKey(currencyCode)) {
                                // Rates are per euro, so dividing gives euros and multiplying
                                // gives dollars. For example, 2.99 GBP with GBP 0.85 and USD 1.10
                                // gives 2.99 / 0.85 * 1.10 ≈ 3.87. When a rate is missing, 0 is
                                // reported rather than the unconverted amount.
                                valueNormalized = (valueNormalized / currencyRates.get(currencyCode)) * currencyRates.get("USD");
                            } else {
                                valueNormalized = 0;
                            }
                        }
                        // Locale.US forces a dot as the decimal separator. #.## keeps at most two
                        // decimals and drops trailing zeros, so 3.50 prints as 3.5.
                        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                        String currencyValue = df.format(valueNormalized);
                        logger.logDebug("Try to report iab purchase conversion.");
                        JSONObject config = getConfig();
                        sendConversion(config.optString("conversion_tracking_app_id", ""), config.optString("conversion_tracking_iab_purchase_conv_id", ""), currencyValue);
                    }
                });
            }
        }).start();
    }
}
