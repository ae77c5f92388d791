/*
 * Runs the tracking library's config, advertiser, conversion, purchase and install-referrer paths
 * under Robolectric against two MockWebServer instances: an HTTPS tracking service and a plain
 * currency-rates service. setUp builds both servers, sets system properties to their addresses,
 * serves a default encrypted config and clears the library's static instance so every test starts
 * from a fresh getInstance. A dispatcher on the tracking service records each request into a
 * shared list, and the tests poll that list and the captured logs with waitFor and pause. Several
 * volatile fields, written by the test thread and read on the server's threads, choose what the
 * service answers.
 */
package com.gardavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.pause;
import static testsupport.Host.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Config and conversion tracking, run as an app calls it, against a local HTTPS tracking service
 * and a local currency-rates service.
 */
@RunWith(RobolectricTestRunner.class)
public class InitLibTest {

    /**
     * One self-signed certificate for the host name localhost is used both to serve HTTPS and as
     * the client's trusted root, so the TLS handshake succeeds.
     */
    private static final HeldCertificate CERTIFICATE =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    private MockWebServer service;
    private MockWebServer rates;
    private Application app;
    /**
     * A single worker thread runs calls the library refuses on the main test thread, such as
     * loadFreshConfig.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** What the service was sent, by path; bodies decrypted. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Encrypted bytes served for config requests; the volatile fields here are written by the test
     * thread and read by the server's dispatcher thread.
     */
    private volatile byte[] configBody;
    /**
     * The HTTP status for config responses; a non-200 code still carries configBody.
     */
    private volatile int configCode = 200;
    /**
     * When non-null, config requests get this text encrypted per request and throttled, and
     * configBody and configCode are ignored.
     */
    private volatile String slowConfig;
    /**
     * Status codes handed out in order to successive click requests; once the list is empty,
     * clicks get 200.
     */
    private final List<Integer> clickCodes = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUp() throws Exception {
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build();
        // The host trusts the local service's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
        service = new MockWebServer();
        service.useHttps(serverCertificates.sslSocketFactory(), false);
        service.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Config requests carry data in the query string, so only the path is recorded;
                // every other request has its body decrypted.
                if (path.contains("/config?")) {
                    received.add(path);
                    if (slowConfig == null) {
                        return new MockResponse().setResponseCode(configCode).setBody(new Buffer().write(configBody));
                    }
                    // A weak link; each response is encrypted with its own IV
                    try {
                        return new MockResponse().setBody(new Buffer().write(CryptoUtil.encrypt(slowConfig)))
                                .throttleBody(64, 30, TimeUnit.MILLISECONDS);
                    } catch (GeneralSecurityException e) {
                        throw new AssertionError(e);
                    }
                }
                // A body that fails to decrypt is still recorded, marked undecryptable, so request
                // counts stay accurate.
                try {
                    received.add(path + " " + CryptoUtil.decrypt(request.getBody().readByteArray()));
                } catch (Exception e) {
                    received.add(path + " undecryptable");
                }
                // Example: with 500 and 503 queued, the first click gets 500, the second 503 and
                // the third 200.
                int code = path.endsWith("/click") && !clickCodes.isEmpty() ? clickCodes.remove(0) : 200;
                return new MockResponse().setResponseCode(code).setBody("ok");
            }
        });
        service.start();
        rates = new MockWebServer();
        // MockWebServer serves each enqueued response once, so this covers one rates fetch; the
        // purchase test enqueues another before each later foreign-currency purchase.
        rates.enqueue(new MockResponse().setBody("{\"base\":\"EUR\",\"rates\":{\"USD\":1.1,\"GBP\":0.9}}"));
        rates.start();
        // The tracking address has no scheme, and its path prefix matches the /api/v2 that sent()
        // filters on.
        System.setProperty("gardavan.service", "localhost:" + service.getPort() + "/api/v2");
        System.setProperty("gardavan.rates.url", rates.url("/latest").toString());
        System.setProperty("gms.advertising_id", "ad-1");
        app = RuntimeEnvironment.getApplication();
        // Robolectric lets the test write the secure device id, which the advertiser and click
        // checks expect as android-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // Default config: an app id and a first-run label, with a zero postback delay.
        serve(new JSONObject().put("conversion_tracking_app_id", "AW-1")
                .put("conversion_tracking_first_run_conv_id", "first").put("postback_delay_seconds", 0));
        // A new app process: no library instance yet
        Field instance = InitLib.class.getDeclaredField("instance");
        // The static field lives for the whole JVM, so without this reset a later test would get
        // the earlier test's instance and its state.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // Gives background sends started by the test time to finish before the servers close.
        pause(200);
        worker.shutdownNow();
        service.shutdown();
        rates.shutdown();
    }

    /**
     * Encrypts the JSON the way the library expects; unencrypted or non-JSON bodies are set
     * directly in the failure test.
     */
    private void serve(JSONObject config) throws Exception {
        configBody = CryptoUtil.encrypt(config.toString());
    }

    /**
     * Blocks until the job ends; an exception thrown by the job surfaces as an ExecutionException
     * whose cause is the original.
     */
    private <T> T offMainThread(Callable<T> job) throws Exception {
        return worker.submit(job).get();
    }

    private List<String> sent(String pathEnd) {
        List<String> matching = new ArrayList<>();
        // A synchronized list still needs its lock held while iterating, because the dispatcher
        // may add entries meanwhile.
        synchronized (received) {
            for (String request : received) {
                if (request.startsWith("/api/v2" + pathEnd)) matching.add(request);
            }
        }
        return matching;
    }

    /**
     * Matches by substring of the message, so tests can check part of a longer log line.
     */
    private boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    /**
     * The first getConfig returns an empty object at once and starts a background fetch; after
     * that the saved copy is returned, and a later loadFreshConfig replaces it.
     */
    @Test
    public void getConfigAnswersWithTheSavedCopyAndRefreshesIt() throws Exception {
        InitLib lib = InitLib.getInstance(app);
        assertEquals(0, lib.getConfig().length());
        waitFor(() -> lib.getConfig().optString("conversion_tracking_app_id").equals("AW-1"));
        assertTrue(sent("/config?").get(0).equals("/api/v2/config?package=com.zenriria.smartriddles"));

        serve(new JSONObject().put("version", 2));
        assertEquals(2, offMainThread(lib::loadFreshConfig).getInt("version"));
        assertEquals(2, lib.getConfig().getInt("version"));
    }

    /**
     * With nothing saved, a 500 yields an empty object; once version 1 is saved, a 500, an
     * unencrypted body and encrypted non-JSON each return version 1 unchanged.
     */
    @Test
    public void failedFetchesGiveTheSavedCopyOrTheEmptyConfig() throws Exception {
        InitLib lib = InitLib.getInstance(app);
        configCode = 500;
        assertEquals(0, offMainThread(lib::loadFreshConfig).length());

        configCode = 200;
        serve(new JSONObject().put("version", 1));
        offMainThread(lib::loadFreshConfig);
        configCode = 500;
        assertEquals(1, offMainThread(lib::loadFreshConfig).getInt("version"));
        configCode = 200;
        configBody = "plain text, not encrypted".getBytes();
        assertEquals(1, offMainThread(lib::loadFreshConfig).getInt("version"));
        configBody = CryptoUtil.encrypt("{not json");
        assertEquals(1, offMainThread(lib::loadFreshConfig).getInt("version"));
    }

    /**
     * The notes field holds at least 320 characters, so at 64 bytes per 30 ms each throttled body
     * takes several chunks and both fetches are in flight together; each must still decrypt to the
     * exact served config.
     */
    @Test
    public void overlappingFetchesOnASlowLinkEachGetTheServedConfig() throws Exception {
        JSONObject config = new JSONObject().put("conversion_tracking_app_id", "AW-1")
                .put("notes", String.join("", Collections.nCopies(40, "riddles ")));
        slowConfig = config.toString();
        InitLib lib = InitLib.getInstance(app);
        ExecutorService two = Executors.newFixedThreadPool(2);
        Future<JSONObject> first = two.submit(lib::loadFreshConfig);
        Future<JSONObject> second = two.submit(lib::loadFreshConfig);
        assertEquals(config.toString(), first.get().toString());
        assertEquals(config.toString(), second.get().toString());
        two.shutdown();
    }

    /**
     * loadFreshConfig must not run on the main thread, while getConfig and getInstance must run on
     * it; each wrong-thread call throws IllegalStateException.
     */
    @Test
    public void eachMethodRefusesTheWrongThread() throws Exception {
        InitLib lib = InitLib.getInstance(app);
        try {
            lib.loadFreshConfig();
            fail("fetched on the main thread");
        } catch (IllegalStateException expected) {
        }
        try {
            offMainThread(lib::getConfig);
            fail("getConfig off the main thread");
        } catch (java.util.concurrent.ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
        try {
            offMainThread(() -> InitLib.getInstance(app));
            fail("getInstance off the main thread");
        } catch (java.util.concurrent.ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    /**
     * The ids are sent once, not resent while unchanged, sent again when the advertising id
     * changes, and not sent when the device id changes while the advertising id is empty.
     */
    @Test
    public void advertiserIdsAreSentOnceAndAgainWhenOneChanges() throws Exception {
        InitLib lib = InitLib.getInstance(app);
        lib.getConfig();
        waitFor(() -> sent("/advertiser").size() == 1);
        assertEquals("/api/v2/advertiser {\"android_id\":\"android-1\",\"advertiser_id\":\"ad-1\"}",
                sent("/advertiser").get(0));
        lib.getConfig();
        pause(500);
        assertEquals(1, sent("/advertiser").size());

        System.setProperty("gms.advertising_id", "ad-2");
        lib.getConfig();
        waitFor(() -> sent("/advertiser").size() == 2);
        assertTrue(sent("/advertiser").get(1).contains("\"advertiser_id\":\"ad-2\""));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
        System.setProperty("gms.advertising_id", "");
        lib.getConfig();
        pause(500);
        assertEquals(2, sent("/advertiser").size());
    }

    @Test
    public void firstRunConversionIsReportedWithTheFreshConfig() throws Exception {
        InitLib lib = InitLib.getInstance(app);
        lib.reportConversion();
        waitFor(() -> logged("AdWordsConversion", "conversion id=AW-1 label=first value=0.00 repeatable=true"));

        // Clearing the logs lets the final check prove that neither incomplete config reported a
        // conversion.
        ShadowLog.clear();
        serve(new JSONObject().put("conversion_tracking_app_id", "AW-1"));
        lib.reportConversion();
        waitFor(() -> logged("InitLib", "Conversion is not reported, label is empty."));
        serve(new JSONObject().put("conversion_tracking_first_run_conv_id", "first"));
        lib.reportConversion();
        waitFor(() -> logged("InitLib", "Conversion is not reported, conversionId is empty."));
        assertTrue(ShadowLog.getLogsForTag("AdWordsConversion").isEmpty());
    }

    @Test
    public void purchasesAreReportedInDollarsWithTheClickAndToMobilytics() throws Exception {
        // Installs a package entry whose metadata holds a value under the checker's key, so the
        // purchase is also passed to that helper.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(MobilyticsChecker.METADATA_KEY, "key");
        shadowOf(app.getPackageManager()).installPackage(info);
        serve(new JSONObject().put("conversion_tracking_app_id", "AW-1")
                .put("conversion_tracking_iab_purchase_conv_id", "iap"));
        // Stores click id abc where the referrer flow saves it, so the purchase can send it with
        // the click.
        app.getSharedPreferences("jhvrec45cy8b79b6b75643cwrtb98", Context.MODE_PRIVATE).edit()
                .putString("mlnhib658iouyob66v6rt87tgnts", "abc").commit();
        InitLib lib = InitLib.getInstance(app);
        offMainThread(lib::loadFreshConfig);

        // Amounts are in micros: 4990000 USD is 4.99.
        lib.reportIap("coins_100", "USD", 4990000);
        waitFor(() -> logged("AdWordsConversion", "label=iap value=4.99 "));
        waitFor(() -> sent("/click").size() == 1);
        JSONObject click = new JSONObject(sent("/click").get(0).substring("/api/v2/click ".length()));
        assertEquals("&et=iap", click.getString("params"));
        assertEquals("abc", click.getString("click_id"));
        assertTrue(logged("MobilyticsHelper", "coins_100"));

        rates.enqueue(new MockResponse().setBody("{\"base\":\"EUR\",\"rates\":{\"USD\":1.1,\"GBP\":0.9}}"));
        // 4990000 EUR at 1.1 USD per EUR is 5.489, so the test expects 5.49.
        lib.reportIap("coins_100", "EUR", 4990000);
        waitFor(() -> logged("AdWordsConversion", "label=iap value=5.49 "));
        rates.enqueue(new MockResponse().setBody("{\"base\":\"EUR\",\"rates\":{\"USD\":1.1}}"));
        // The rates response has no JPY entry, so the test expects value 0.
        lib.reportIap("coins_100", "JPY", 500000000);
        waitFor(() -> logged("AdWordsConversion", "label=iap value=0 "));
    }

    @Test
    public void purchaseWithoutSavedClickOrConfigSendsNoClickAndNoConversion() throws Exception {
        InitLib.getInstance(app).reportIap("coins_100", "USD", 990000);
        waitFor(() -> logged("InitLib", "Conversion is not reported, conversionId is empty."));
        assertTrue(ShadowLog.getLogsForTag("AdWordsConversion").isEmpty());
        assertTrue(sent("/click").isEmpty());
        assertTrue(logged("InitLib", "click_id is not saved."));
    }

    private void referrer(String referrer) {
        // The broadcast is limited to this app's package, and the referrer extra is left out when
        // the argument is null.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        if (referrer != null) intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        pause(0);
    }

    @Test
    public void installReferrerPostsItsClickAndTrackingPairs() throws Exception {
        serve(new JSONObject().put("postback_url", "localhost:" + service.getPort() + "/api/v2/pb")
                .put("postback_delay_seconds", 1));
        clickCodes.add(500);
        referrer("click_id=abc&utm_source=x&other=y");
        waitFor(() -> sent("/pb/click").size() == 2);
        // Only the click id, utm_source, device id and package name are posted, so the unknown
        // pair other=y is dropped and the length is 4.
        JSONObject click = new JSONObject(sent("/pb/click").get(1).substring("/api/v2/pb/click ".length()));
        assertEquals(4, click.length());
        assertEquals("abc", click.getString("click_id"));
        assertEquals("x", click.getString("utm_source"));
        assertEquals("android-1", click.getString("android_id"));
        assertEquals("com.zenriria.smartriddles", click.getString("package_name"));
        assertEquals("abc", app.getSharedPreferences("jhvrec45cy8b79b6b75643cwrtb98", Context.MODE_PRIVATE)
                .getString("mlnhib658iouyob66v6rt87tgnts", ""));
        assertTrue(logged("AdWordsInstallReceiver", "INSTALL_REFERRER"));
        assertTrue(logged("CampaignTracking", "referrer=click_id=abc&utm_source=x&other=y"));
        pause(1500);
        assertEquals(2, sent("/pb/click").size());
    }

    @Test
    public void postbackStopsAfterThreeFailedTries() throws Exception {
        clickCodes.add(500);
        clickCodes.add(503);
        clickCodes.add(500);
        clickCodes.add(200);
        referrer("click_id=abc");
        waitFor(() -> sent("/click").size() == 3);
        pause(2500);
        assertEquals(3, sent("/click").size());
    }

    @Test
    public void nullReferrerSendsNothingButIsStillHandedOn() throws Exception {
        referrer(null);
        assertTrue(logged("InstallReferrerReceiver", "Referrer is null."));
        assertTrue(logged("AdWordsInstallReceiver", "INSTALL_REFERRER"));
        assertTrue(logged("CampaignTracking", "referrer=null"));
        pause(500);
        assertTrue(sent("/click").isEmpty());
    }
}
