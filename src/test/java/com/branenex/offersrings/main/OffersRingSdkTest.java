package com.branenex.offersrings.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.pause;
import static testsupport.Host.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.branenex.android.sdk.R;
import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallInitListener;
import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.appwall.DividerItemDecoration;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;
import com.branenex.offersrings.linkfinder.CacheStore;
import com.branenex.offersrings.linkfinder.CachedLink;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.soloader.SoLoader;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import retrofit2.HttpException;

/**
 * Every public job of the offer-wall SDK, run as an app calls it, against a local offers server.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersRingSdkTest {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.a&referrer=r1";

    private MockWebServer server;
    /**
     * Volatile because the server thread reads it; null makes /offers answer 500.
     */
    private volatile String offers;
    private Activity activity;
    private OffersRingSdk sdk;

    /** Records what the SDK reports; each callback counts down the latch of the moment. */
    private static class Recorder implements AppWallListener, OffersRingAdListener {
        /**
         * Count of one: each await consumes one callback, then arms a fresh latch for the next.
         */
        volatile CountDownLatch latch = new CountDownLatch(1);
        final List<String> events = new ArrayList<>();
        volatile List<OffersRingAd> ads;
        volatile Throwable error;

        public void onAppWallReady() { events.add("ready"); latch.countDown(); }
        public void onError(Throwable ex) { error = ex; latch.countDown(); }
        /**
         * Clicks and opens do not count down; the tests read them after idling the main looper.
         */
        public void onAdClicked(String title) { events.add("clicked " + title); }
        public void onAdOpened(String title) { events.add("opened " + title); }
        public void onAdsLoaded(List<OffersRingAd> ads) { this.ads = ads; latch.countDown(); }

        void await() throws InterruptedException {
            waitFor(() -> latch.getCount() == 0);
            latch = new CountDownLatch(1);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // startsWith because the path carries the query string.
                if (path.startsWith("/offers")) {
                    return offers == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(offers);
                }
                if (path.startsWith("/impression")) return new MockResponse().setBody("{}");
                // Any .apk path gets fixed bytes, so the download can be checked byte for byte.
                if (path.endsWith(".apk")) return new MockResponse().setBody("APK-BYTES");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Points the offers API at the local server; it is set before the SDK is built below.
        System.setProperty("offersrings.api.url", server.url("/").toString());
        // Needed before Fresco's SimpleDraweeView can be inflated under Robolectric.
        SoLoader.setInTestMode();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Appears as uuid=dev42 in every offers request.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        // Ad 2's package is the installed app added below, so walls leave that ad out; native ads
        // keep it.
        offers = offers(ad("1", "<b>A</b> &amp; B", "com.a", "games"), ad("2", "Bee", "com.installed", "apps"),
                ad("3", "Cee", "com.c", "apps"), ad("4", "Dee", "com.d", "other"));
        // The device: a store that opens market links, and one installed app with a launcher entry
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        addActivity(new ComponentName("com.store", "com.store.Main"), market);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(new ComponentName("com.installed", "com.installed.Main"), launcher);
        // Built last, once the server url and the device id are in place.
        sdk = new OffersRingSdk("place", activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // The logging switch is static and outlives the test, so it is reset here.
        sdk.setLoggingEnabled(false);
    }

    private void addActivity(ComponentName component, IntentFilter filter) throws Exception {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static String ad(String id, String title, String pkg, String category) {
        // Title and description carry HTML so the conversion to plain text can be checked. urlApp
        // is STORE_LINK with the package swapped, e.g. id=com.c.
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"desc\":\"<i>About</i> " + id
                + "\",\"androidPackage\":\"" + pkg + "\",\"parentCategory\":\"" + category
                + "\",\"urlImg\":\"//127.0.0.1:9/" + id + ".png\",\"urlApp\":\"" + STORE_LINK.replace("com.a", pkg) + "\"}";
    }

    private static String offers(String... ads) {
        return "{\"data\":[" + String.join(",", ads) + "]}";
    }

    private RecordedRequest next() throws InterruptedException {
        // Null after 5 seconds if no request came.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** The ad ids of the next impression request. */
    private List<String> impressionIds() throws Exception {
        RecordedRequest request = next();
        assertEquals("POST /impression", request.getMethod() + " " + request.getPath());
        JSONArray body = new JSONArray(request.getBody().readUtf8());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < body.length(); i++) {
            ids.add(body.getJSONObject(i).getString("ad_id"));
            assertEquals("place", body.getJSONObject(i).getString("placement_id"));
            long seconds = Long.parseLong(body.getJSONObject(i).getString("timestamp"));
            // Timestamps are Unix seconds and are accepted within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        }
        return ids;
    }

    private Dialog loadAndShowWall(AppWallAdsRequest request) throws Exception {
        sdk.loadAppWall(activity, request, recorder);
        // Consumes the /offers request, so the next call to next() sees the impression post.
        next();
        recorder.await();
        assertTrue(sdk.showAppWall());
        // Runs posted UI work so the dialog's views are filled.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView list(Dialog dialog, int id) {
        RecyclerView view = dialog.findViewById(id);
        // Without a measure and a layout the RecyclerView has no children and getChildAt returns
        // null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view;
    }

    private Intent nextStarted() {
        // Activity starts may be posted, so the looper is run first.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void nativeAdsAreRequestedAndTurnedToPlainText() throws Exception {
        sdk.loadNativeAds(activity, new OffersRingAdRequest.Builder().setCategory("games").setNumberOfAds(5).build(),
                recorder);
        // The exact query is uuid, placement, category, limit. With no category (below) the
        // parameter is absent and limit falls back to 20.
        assertEquals("/offers?uuid=dev42&placement_id=place&category=games&limit=5", next().getPath());
        recorder.await();
        // All four ads arrive, the installed app's included.
        assertEquals(4, recorder.ads.size());
        // "<b>A</b> &amp; B" becomes "A & B", and "<i>About</i> 1" becomes "About 1".
        assertEquals("A & B", recorder.ads.get(0).getTitle());
        assertEquals("About 1", recorder.ads.get(0).getDescription());

        sdk.loadNativeAds(activity, recorder);
        assertEquals("/offers?uuid=dev42&placement_id=place&limit=20", next().getPath());
        recorder.await();
        assertEquals("Bee", recorder.ads.get(1).getTitle());
    }

    @Test
    public void withoutListenerTitlesAreLoggedOnlyWhileLoggingIsOn() throws Exception {
        sdk.setLoggingEnabled(true);
        sdk.loadNativeAds(activity);
        sdk.loadNativeAds(activity, new OffersRingAdRequest.Builder().build());
        next();
        next();
        // Each load without a listener logs one "Ad loaded" line: two loads, two lines.
        waitFor(() -> loggedTitles() == 2);

        sdk.setLoggingEnabled(false);
        ShadowLog.clear();
        sdk.loadNativeAds(activity);
        next();
        // Gives the asynchronous load time to log, if it were going to.
        pause(300);
        assertEquals(0, ShadowLog.getLogsForTag("OffersRing").size());
    }

    private static long loggedTitles() {
        return ShadowLog.getLogsForTag("OffersRing").stream()
                .filter(log -> log.msg.equals("Ad loaded with title: A & B")).count();
    }

    @Test
    public void parseServerAndNetworkFailuresReachOnError() throws Exception {
        // A malformed body gives a parse error, not an HTTP one.
        offers = "not json";
        sdk.loadNativeAds(activity, recorder);
        recorder.await();
        assertNotNull(recorder.error);

        offers = null;
        recorder.error = null;
        sdk.loadNativeAds(activity, recorder);
        recorder.await();
        // With offers null, native and wall loads both see HTTP 500.
        assertEquals(500, ((HttpException) recorder.error).code());
        recorder.error = null;
        sdk.loadAppWall(activity, recorder);
        recorder.await();
        assertEquals(500, ((HttpException) recorder.error).code());

        recorder.error = null;
        server.shutdown();
        sdk.loadNativeAds(activity, recorder);
        recorder.await();
        assertNotNull(recorder.error);
        // A network failure leaves ads unset.
        assertNull(recorder.ads);
    }

    @Test
    public void impressionsArePostedUntilTrackingIsOff() throws Exception {
        OffersRingAd a = new OffersRingAd();
        a.setId("7");
        OffersRingAd b = new OffersRingAd();
        b.setId("8");
        sdk.reportImpression(activity, a);
        assertEquals(Arrays.asList("7"), impressionIds());
        sdk.reportImpression(activity, Arrays.asList(a, b));
        assertEquals(Arrays.asList("7", "8"), impressionIds());

        // After NONE, neither a single report nor a list report posts anything within 300 ms.
        sdk.changeNativeAdsImpressionTrackingMode(OffersRingSdk.IMPRESSIONS_NONE);
        sdk.reportImpression(activity, a);
        sdk.reportImpression(activity, Arrays.asList(a, b));
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void listWallFeaturesFirstAdClicksOpenOffersAndCloseReportsSeenAds() throws Exception {
        sdk.loadAppWall(activity, recorder);
        assertEquals("/offers?uuid=dev42&placement_id=place&limit=20", next().getPath());
        recorder.await();
        assertTrue(sdk.showAppWall());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Ad 1 is featured at the top of the list wall.
        assertEquals("A & B", ((TextView) dialog.findViewById(R.id.text_featured_ad_title)).getText().toString());
        assertEquals("About 1", ((TextView) dialog.findViewById(R.id.text_featured_ad_description)).getText().toString());
        Button featuredButton = dialog.findViewById(R.id.button_featured_ad_install_offer);
        assertEquals("Play now", featuredButton.getText().toString());
        assertNotNull(((SimpleDraweeView) dialog.findViewById(R.id.image_featured_ad_image)).getController());

        // The installed app's ad is left out; the featured ad is not repeated in the list
        RecyclerView list = list(dialog, R.id.recycler_view_ads_list);
        // Of the four ads, 1 is featured and 2 is installed, which leaves Cee and Dee.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Cee", ((TextView) row.findViewById(R.id.text_ad_title)).getText().toString());
        Button rowButton = row.findViewById(R.id.button_install_offer);
        assertEquals("Get app", rowButton.getText().toString());

        rowButton.performClick();
        assertEquals("market://details?id=com.c&referrer=r1", nextStarted().getDataString());
        featuredButton.performClick();
        assertEquals("market://details?id=com.a&referrer=r1", nextStarted().getDataString());
        // Each tap reports opened before clicked.
        assertEquals(Arrays.asList("ready", "opened Cee", "clicked Cee", "opened A & B", "clicked A & B"),
                recorder.events);

        dialog.findViewById(R.id.text_more_offers_x_list).performClick();
        assertFalse(dialog.isShowing());
        // Closing posts the ads that were shown: featured 1 and listed 3 and 4, not the installed
        // app's 2.
        assertEquals(Arrays.asList("1", "3", "4"), impressionIds());
    }

    @Test
    public void listWallLoadedWithoutAnActivityFeaturesItsFirstAd() throws Exception {
        // An application context works as well as an activity.
        sdk.loadAppWall(activity.getApplication(), recorder);
        next();
        recorder.await();
        assertTrue(sdk.showAppWall());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A & B", ((TextView) dialog.findViewById(R.id.text_featured_ad_title)).getText().toString());
    }

    @Test
    public void noAdLeftShowsNothingAndTrackingOffReportsNothing() throws Exception {
        offers = offers(ad("2", "Bee", "com.installed", "apps"));
        sdk.loadAppWall(activity, recorder);
        next();
        recorder.await();
        // Only the installed app's ad came, so there is nothing to show.
        assertFalse(sdk.showAppWall());

        offers = offers(ad("3", "Cee", "com.c", "apps"), ad("4", "Dee", "com.d", "apps"));
        Dialog dialog = loadAndShowWall(new AppWallAdsRequest.Builder().build());
        // Set after showing but before closing; the mode at close time decides.
        sdk.changeAppWallImpressionTrackingMode(OffersRingSdk.IMPRESSIONS_NONE);
        dialog.findViewById(R.id.text_more_offers_x_list).performClick();
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void tileWallIsATwoColumnGridWithItsColours() throws Exception {
        Dialog dialog = loadAndShowWall(new AppWallAdsRequest.Builder().setAppWallType(OffersRingSdk.APP_WALL_TYPE_TILE)
                .setMainColor("#112233").setMainTextColor("#FFFFFF").setBackgroundColor("#445566")
                .setButtonBackgroundColor("#00FF00").setButtonBackgroundColorPressed("#008800")
                .setButtonTextColor("#000001").setButtonTextColorPressed("#000002").setAdDividerWidth(10).build());
        RecyclerView grid = list(dialog, R.id.recycler_view_ads_tile);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(grid.getItemDecorationAt(0) instanceof DividerItemDecoration);
        // The tile wall has no featured slot, so it shows ads 1, 3 and 4.
        assertEquals(3, grid.getAdapter().getItemCount());
        // The second column's cell is pushed right, the second row down, by the spacing
        assertEquals(10, grid.getLayoutManager().getTopDecorationHeight(grid.getChildAt(2)));
        assertTrue(grid.getLayoutManager().getLeftDecorationWidth(grid.getChildAt(1)) > 0);

        // "#445566" parses to the opaque 0xFF445566.
        assertEquals(0xFF445566, background(dialog.findViewById(R.id.offer_wall_type_tile)));
        TextView title = dialog.findViewById(R.id.text_more_offers_title_tile);
        assertEquals(0xFF112233, background(title));
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        Button button = grid.getChildAt(0).findViewById(R.id.button_install_offer);
        assertEquals(0xFF00FF00, background(button));
        assertEquals(0xFF000001, button.getCurrentTextColor());
        // Tile descriptions show a rating between 4.0 and 4.8 instead of the ad text.
        assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.text_ad_description)).getText().toString()
                .matches("Rating: 4\\.[0-8]"));
    }

    @Test
    public void listWallStylingAndHiddenFeaturedAd() throws Exception {
        Dialog dialog = loadAndShowWall(new AppWallAdsRequest.Builder().setFirstAdHidden(true)
                .setMainColor("#112233").setMainTextColor("#FFFFFF").setAdTitleColor("#123456")
                .setAdTextColor("#654321").setAdBackgroundColor("#ABCDEF").setAdDividerWidth(7)
                .setBorderWidth(30).build());
        assertEquals(View.GONE, dialog.findViewById(R.id.featured_offer_layout).getVisibility());
        RecyclerView list = list(dialog, R.id.recycler_view_ads_list);
        // With the featured ad hidden, ad 1 joins the list: 3 rows.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("A & B", ((TextView) row.findViewById(R.id.text_ad_title)).getText().toString());
        // The divider width becomes each row's bottom margin.
        assertEquals(7, ((RecyclerView.LayoutParams) row.getLayoutParams()).bottomMargin);
        assertEquals(0xFFABCDEF, background(row));
        assertEquals(0xFF654321, ((TextView) row.findViewById(R.id.text_ad_description)).getCurrentTextColor());
        Button button = row.findViewById(R.id.button_install_offer);
        // In the list wall, buttons take mainColor.
        assertEquals(0xFF112233, background(button));
        assertEquals(0xFF112233, background(dialog.findViewById(R.id.text_powered_by_list)));
        assertEquals(0xFF123456, ((TextView) dialog.findViewById(R.id.text_featured_ad_title)).getCurrentTextColor());
        View wrapper = dialog.findViewById(R.id.offer_wall_type_list);
        // The border of 30 is divided by the screen density; at density 1 it stays 30.
        int border = (int) (30 / activity.getResources().getDisplayMetrics().density);
        assertEquals(border, wrapper.getPaddingLeft());

        // A vertical decoration puts the theme's list divider under each row
        list.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, 0, 1));
        list(dialog, R.id.recycler_view_ads_list).draw(new Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)));
        assertTrue(list.getLayoutManager().getBottomDecorationHeight(list.getChildAt(0)) > 0);
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void secondWallIsKeptApartAndReloadsReportToTheListenerGiven() throws Exception {
        sdk.loadAppWall(activity, recorder);
        next();
        recorder.await();
        Recorder second = new Recorder();
        offers = offers(ad("9", "Nine", "com.n", "games"), ad("10", "Ten", "com.t", "games"));
        // Type 1 gives the tile layout here.
        sdk.loadSecondAppWall(activity, new AppWallAdsRequest.Builder().setAppWallType(1).setCategory("games")
                .setNumberOfAds(2).build(), second);
        // The second wall's own category and limit reach the query.
        assertEquals("/offers?uuid=dev42&placement_id=place&category=games&limit=2", next().getPath());
        second.await();

        assertTrue(sdk.showSecondAppWall());
        Dialog secondDialog = ShadowDialog.getLatestDialog();
        assertEquals(2, list(secondDialog, R.id.recycler_view_ads_tile).getAdapter().getItemCount());
        assertTrue(sdk.showAppWall());
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("A & B", ((TextView) first.findViewById(R.id.text_featured_ad_title)).getText().toString());

        Recorder init = new Recorder();
        // The reload refills the first wall's dialog with the latest offers (Nine) and reports to
        // the listener passed to the reload.
        sdk.reloadAppWall(activity, (AppWallInitListener) init);
        next();
        init.await();
        assertEquals(Arrays.asList("ready"), init.events);
        assertEquals("Nine", ((TextView) first.findViewById(R.id.text_featured_ad_title)).getText().toString());

        // Without a listener, a reload reports to the one given at load.
        sdk.reloadSecondAppWall(activity);
        next();
        second.await();
        sdk.reloadSecondAppWall(activity, (AppWallInitListener) init);
        next();
        init.await();
        sdk.reloadAppWall(activity);
        next();
        recorder.await();
        // Each recorder saw its own load plus exactly the reloads aimed at it.
        assertEquals(Arrays.asList("ready", "ready"), second.events);
        assertEquals(Arrays.asList("ready", "ready"), init.events);
        assertEquals(Arrays.asList("ready", "ready"), recorder.events);
    }

    private OffersRingAd offer(String appUrl) {
        OffersRingAd ad = new OffersRingAd();
        // Id "5" is the key the link cache uses.
        ad.setId("5");
        ad.setJavaPackage("com.a");
        ad.setAppUrl(appUrl);
        return ad;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeLinkOpensAtOnceAndIsCached() throws Exception {
        sdk.loadUrl(activity, offer(STORE_LINK));
        assertEquals("market://details?id=com.a&referrer=r1", nextStarted().getDataString());
        // The "resolved_url" cache maps an ad id to the link found for it.
        Map<String, CachedLink> cache = (Map<String, CachedLink>) CacheStore.readObject(activity, "resolved_url");
        assertEquals("market://details?id=com.a&referrer=r1", cache.get("5").getUrl());
    }

    @Test
    public void redirectsAreFollowedUntilAStoreLinkAppears() throws Exception {
        sdk.setLoggingEnabled(true);
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.web_view);
        assertEquals(server.url("/click").toString(), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // False lets the WebView follow http hops; nothing opens yet.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://tracker.example/hop"));
        assertNull(nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.a&referrer=r2"));
        assertEquals("market://details?id=com.a&referrer=r2", nextStarted().getDataString());
        assertTrue(ShadowLog.getLogsForTag("OffersRing").stream().anyMatch(log -> log.msg.equals("Ad opened")));
        // The dialog closes within 2 seconds of the store opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        // The fallback was taken off the queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(nextStarted());
    }

    @Test
    public void aResolvedLinkOpensTheStoreAtOnceUntilItExpires() throws Exception {
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        Dialog first = ShadowDialog.getLatestDialog();
        WebView web = first.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.a&referrer=r2");
        nextStarted();

        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        // A cached link opens at once, with no new dialog.
        assertEquals("market://details?id=com.a&referrer=r2", nextStarted().getDataString());
        assertSame(first, ShadowDialog.getLatestDialog());

        Map<String, CachedLink> cache = new HashMap<>();
        // 86,400,000 ms is 24 hours; one ms older makes the entry expired, so the web dialog opens
        // again.
        cache.put("5", new CachedLink("5", "market://details?id=com.a&referrer=r2", System.currentTimeMillis() - 86400001L));
        CacheStore.writeObject(activity, "resolved_url", cache);
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        assertNull(nextStarted());
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void apkLinkIsDownloadedPrivatelyAndHandedToTheInstaller() throws Exception {
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String apkUrl = server.url("/files/app.apk").toString();
        // The apk url loads normally; the download starts when the page finishes.
        assertFalse(client.shouldOverrideUrlLoading(web, apkUrl));
        client.onPageFinished(web, apkUrl);

        waitFor(() -> "File downloaded".equals(ShadowToast.getTextOfLatestToast()));
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Shared through a FileProvider content uri, with read permission granted to the
        // installer.
        assertEquals("content://com.zenriria.smartriddles.offersrings.fileprovider/offers/appOffer.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(activity.getCacheDir(), "appOffer.apk");
        assertEquals("APK-BYTES", new String(java.nio.file.Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void withoutStoreLinkTheStorePageOpensAfter15Seconds() throws Exception {
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        // Nothing opens at 14 s. The fallback fires at 15 s and opens the package's store page
        // with no referrer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("market://details?id=com.a", nextStarted().getDataString());

        // A device with no store: the fallback finds nothing to open
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.store", "com.store.Main"));
        // Makes startActivity fail for intents that nothing can resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        sdk.loadUrl(activity, offer(server.url("/click").toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(nextStarted());
    }

    @Test
    public void forcedRotationTurnsTheWallAndSwapsItsSidesWhileItShows() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // OrientationEventListener registers only when an accelerometer exists.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Dialog dialog = loadAndShowWall(new AppWallAdsRequest.Builder().build());
        sdk.setForceRotation(true);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        View layout = dialog.findViewById(R.id.offer_wall_type_list);
        layout.layout(0, 0, 400, 700);
        // Private field names, read by reflection; renaming the fields breaks this test.
        OrientationEventListener listener = (OrientationEventListener) field(field(sdk, "appWall"), "orientationListener");
        // At 90 degrees the wall turns by -90 and its 400 x 700 size swaps to 700 x 400.
        listener.onOrientationChanged(90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-90f, layout.getRotation(), 0f);
        assertEquals(700, layout.getLayoutParams().width);
        assertEquals(400, layout.getLayoutParams().height);

        // Closing the wall stops the sensor; showing it again starts it
        dialog.findViewById(R.id.text_more_offers_x_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(sdk.showAppWall());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void forcedRotationKeepsTheRequestedMarginAfterTurningBack() throws Exception {
        // xhdpi has density 2, so a margin of 40 places the wall at x = 20.
        Dialog dialog = loadAndShowWall(new AppWallAdsRequest.Builder().setMarginWidth(40).build());
        sdk.setForceRotation(true);
        View layout = dialog.findViewById(R.id.offer_wall_type_list);
        assertEquals(20f, layout.getX(), 0f);
        float y = layout.getY();
        OrientationEventListener listener = (OrientationEventListener) field(field(sdk, "appWall"), "orientationListener");
        listener.onOrientationChanged(90);
        shadowOf(Looper.getMainLooper()).idle();
        listener.onOrientationChanged(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, layout.getRotation(), 0f);
        assertEquals(20f, layout.getX(), 0f);
        // Turning back restores both the position and the rotation.
        assertEquals(y, layout.getY(), 0f);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
