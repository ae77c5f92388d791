/*
 * Runs both list sync services and the apps screen under Robolectric against a MockWebServer that
 * serves bodies from the files map and records each requested path. Tests set up the current list
 * and its sync date in the shared preferences and the files directory, run a service through sync,
 * then check the requested paths, stored preferences and files. Lists built by list name this
 * server as their baseUrl, so version and list requests go under /srv/pkg/ and every icon comes
 * from /img/x. The apps screen tests check rows, buttons, toasts and the coins in the game's
 * preferences.
 */
package com.zenriria.selfpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Both sync services and the apps screen, started as Android starts them, against a local list
 * server that the current list's baseUrl names.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfProTest implements SelfProConstants {

    private MockWebServer server;
    /**
     * Maps a request path to a response body. A path missing from the map gets a 404, which the
     * tests use to make a download fail.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Holds paths in arrival order. It is synchronized because the dispatcher adds to it from the
     * server's threads while the test reads it.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // The dispatcher answers from the map instead of a queue, so one test can serve any number
        // of requests in any order.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The path is recorded before the lookup, so a request that gets a 404 still
                // appears in requested.
                requested.add(request.getPath());
                String body = files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // These are the preferences the services write and the screen reads: the current list file
        // names and the last sync dates.
        prefs = app.getSharedPreferences(PREFS_SELFPRO, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds list JSON with one entry per icon name. Each package name ends in the low eight bits
     * of the icon name's hash, a number from 0 to 255. Every entry's iconUrl is the server's
     * /img/x, so each icon download shows up as one /img/x request.
     */
    private String list(String version, String... icons) {
        StringBuilder apps = new StringBuilder();
        for (String icon : icons) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"packageName\":\"com.p.").append(icon.hashCode() & 0xff)
                    .append("\",\"appName\":\"N\",\"appDescription\":\"D\",\"appIcon\":\"").append(icon)
                    .append("\",\"iconUrl\":\"").append(server.url("/img/x")).append("\",\"rewardLabel\":\"5 coins\",\"rewardValue\":5}");
        }
        // baseUrl ends in /srv/ and appPackage is pkg, which is why the tests serve the version
        // file at /srv/pkg/version.json and list N at /srv/pkg/N.json.
        return "{\"jsonVersion\":\"" + version + "\",\"baseUrl\":\"" + server.url("/srv/") + "\",\"appPackage\":\"pkg\","
                + "\"webApp\":false,\"list\":[" + apps + "]}";
    }

    /** A current list, already on the device, whose baseUrl is the local server. */
    private void currentList(String key, String version) throws Exception {
        // The list is stored as <version>.json, and the key holds that file name, not the bare
        // version. The list has no icons, so a later sync fetches only icons that the newer
        // version names.
        Files.write(new File(app.getFilesDir(), version + ".json").toPath(), list(version).getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString(key, version + ".json").commit();
    }

    /** Starts the service with its sync action and waits until its worker thread is done. */
    private void sync(Class<? extends IntentService> service, String action) throws Exception {
        // startCommand hands the intent to the IntentService's worker looper. get returns the
        // service instance, whose looper is read next.
        IntentService started = Robolectric.buildService(service, new Intent(action)).create().startCommand(0, 1).get();
        // IntentService has no public getter for its worker looper, so the looper is read from
        // this private field. Idling it lets the intent be handled before sync returns.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(started)).idle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void firstStartCopiesTheBundledListAndIcons() throws Exception {
        // 99999999 sorts after any yyyyMMdd date, so the stored date never counts as older than
        // today. The test checks only the bundled copy.
        prefs.edit().putString(LAST_SELFPRO_SERVER_DATE, "99999999").commit();
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        // With no current list stored, the bundled apps.json becomes current under its own name.
        assertEquals("apps.json", prefs.getString(SELFPRO_CRT_JSON, ""));
        assertArrayEquals(asset("apps.json"), Files.readAllBytes(new File(app.getFilesDir(), "apps.json").toPath()));
        // Every icon under the bundled appsPics assets must arrive byte for byte under appsPics in
        // the files directory.
        for (String icon : app.getAssets().list("appsPics")) {
            assertArrayEquals(asset("appsPics/" + icon), Files.readAllBytes(new File(app.getFilesDir(), "appsPics/" + icon).toPath()));
        }
    }

    @Test
    public void newerVersionDownloadsItsListAndMissingIconsOncePerDay() throws Exception {
        // Version 1 is current and kept.png is already on the device with one byte, so a changed
        // length would show that it was downloaded again.
        currentList(SELFPRO_CRT_JSON, "1");
        new File(app.getFilesDir(), "appsPics").mkdirs();
        Files.write(new File(app.getFilesDir(), "appsPics/kept.png").toPath(), new byte[]{1});
        files.put("/srv/pkg/version.json", "{\"currentVersion\":\"2\"}");
        // Version 2 names three icons: kept.png is present, new.png is missing, and ../out.png
        // climbs out of appsPics.
        files.put("/srv/pkg/2.json", list("2", "kept.png", "new.png", "../out.png"));
        files.put("/img/x", "ICON");

        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        // There is exactly one /img/x request: only new.png is fetched, the present icon is
        // skipped, and ../out.png is never requested.
        assertEquals(List.of("/srv/pkg/version.json", "/srv/pkg/2.json", "/img/x"), requested);
        assertEquals("2.json", prefs.getString(SELFPRO_CRT_JSON, ""));
        assertTrue(new File(app.getFilesDir(), "2.json").exists());
        assertEquals("ICON", new String(Files.readAllBytes(new File(app.getFilesDir(), "appsPics/new.png").toPath())));
        assertEquals(1, new File(app.getFilesDir(), "appsPics/kept.png").length());
        // ../out.png would resolve to out.png directly in the files directory, and nothing is
        // written there.
        assertFalse(new File(app.getFilesDir(), "out.png").exists());

        // A second sync on the same day makes no request, because the first sync recorded today's
        // date.
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        assertEquals(3, requested.size());
    }

    @Test
    public void sameVersionKeepsTheCurrentListAndOnlyRecordsTheDateInYearFirstOrder() throws Exception {
        currentList(SELFPRO_CRT_JSON, "1");
        // The file is renamed so the stored name no longer matches the version. If a same-version
        // sync rewrote the name, the check below would find 1.json instead of first.json.
        new File(app.getFilesDir(), "1.json").renameTo(new File(app.getFilesDir(), "first.json"));
        prefs.edit().putString(SELFPRO_CRT_JSON, "first.json").commit();
        files.put("/srv/pkg/version.json", "{\"currentVersion\":\"1\"}");
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        // The list itself is not downloaded when the server version equals the current one.
        assertEquals(List.of("/srv/pkg/version.json"), requested);
        assertEquals("first.json", prefs.getString(SELFPRO_CRT_JSON, ""));
        SimpleDateFormat yearFirst = new SimpleDateFormat("yyyyMMdd");
        assertEquals(yearFirst.format(new Date()), prefs.getString(LAST_SELFPRO_SERVER_DATE, ""));

        // A sync recorded on the last 31 January does not stop today's, even on 1 February
        Calendar lastJanuary31 = Calendar.getInstance();
        // Starts from yesterday and walks back to the latest 31 January before today. When today
        // is 1 February, this date is yesterday.
        lastJanuary31.add(Calendar.DAY_OF_MONTH, -1);
        while (lastJanuary31.get(Calendar.MONTH) != Calendar.JANUARY || lastJanuary31.get(Calendar.DAY_OF_MONTH) != 31) {
            lastJanuary31.add(Calendar.DAY_OF_MONTH, -1);
        }
        // In yyyyMMdd form this date sorts before today's. In day-first form it would begin with
        // 31 and sort after an early-February date beginning with 01, yet the sync must still run.
        prefs.edit().putString(LAST_SELFPRO_SERVER_DATE, yearFirst.format(lastJanuary31.getTime())).commit();
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        // The second request is another version.json check, so the old date did not block the
        // sync.
        assertEquals(2, requested.size());
    }

    @Test
    public void failedDownloadOrUnsafeVersionChangesNothing() throws Exception {
        currentList(SELFPRO_CRT_JSON, "1");
        // The server announces version 3 but serves no 3.json, so that request gets a 404.
        files.put("/srv/pkg/version.json", "{\"currentVersion\":\"3\"}");
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        assertEquals(List.of("/srv/pkg/version.json", "/srv/pkg/3.json"), requested);

        // A version containing .. would name a list file outside the files directory, and it is
        // refused before any list request is made.
        files.put("/srv/pkg/version.json", "{\"currentVersion\":\"../3\"}");
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        // Only the new version.json request is added. That this run reached the server at all
        // shows the failed first run recorded no sync date.
        assertEquals(3, requested.size());
        assertEquals("1.json", prefs.getString(SELFPRO_CRT_JSON, ""));
        // Neither run recorded a date, so the next sync will try again.
        assertEquals("", prefs.getString(LAST_SELFPRO_SERVER_DATE, ""));
    }

    @Test
    public void adsSyncStartsFromTheBundledListAndFollowsItsOwnVersion() throws Exception {
        // Ads sync keeps its own date and current-list keys. The far-future date limits this first
        // run to copying the bundled ads.json.
        prefs.edit().putString(LAST_ADS_SERVER_DATE, "99999999").commit();
        sync(AdsSyncService.class, AdsSyncService.ACTION_SYNC);
        assertEquals("ads.json", prefs.getString(ADS_CRT_JSON, ""));

        // Clearing the ads date lets the next run contact the server.
        prefs.edit().remove(LAST_ADS_SERVER_DATE).commit();
        currentList(ADS_CRT_JSON, "4");
        // Ads versions are announced in ads.json under the same base URL and package, not in
        // version.json.
        files.put("/srv/pkg/ads.json", "{\"currentVersion\":\"5\"}");
        files.put("/srv/pkg/5.json", list("5", "ad.png"));
        files.put("/img/x", "AD");
        sync(AdsSyncService.class, AdsSyncService.ACTION_SYNC);
        assertEquals(List.of("/srv/pkg/ads.json", "/srv/pkg/5.json", "/img/x"), requested);
        assertEquals("5.json", prefs.getString(ADS_CRT_JSON, ""));
        // The apps list key stays unset, so the two services do not share a current list.
        assertEquals("", prefs.getString(SELFPRO_CRT_JSON, ""));
        assertFalse(prefs.getString(LAST_ADS_SERVER_DATE, "").isEmpty());
    }

    /**
     * setup runs the game's own AppsInstallActivity from create to resume. The return type is this
     * package's class of the same name.
     */
    private AppsInstallActivity appsScreen() {
        return Robolectric.buildActivity(com.zenriria.smartriddles.AppsInstallActivity.class).setup().get();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager so the screen sees it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    @Config(qualifiers = "es")
    public void appsScreenListsTheCurrentAppsWithTheirStates() throws Exception {
        // The far-future date limits the sync to the bundled list. The quiz package is put in
        // SAVED_URIS, while only the puzzles package is installed below.
        prefs.edit().putString(LAST_SELFPRO_SERVER_DATE, "99999999").putString(SAVED_URIS, "com.zenriria.quiz").commit();
        sync(SelfProSyncService.class, SelfProSyncService.ACTION_SYNC);
        install("com.zenriria.puzzles");
        AppsInstallActivity screen = appsScreen();
        LinearLayout apps = screen.findViewById(R.id.layout_inscroll);
        // The bundled list has two apps, shown in list order: puzzles first, quiz second.
        assertEquals(2, apps.getChildCount());
        View puzzles = apps.getChildAt(0);
        assertEquals("Puzzles", ((TextView) puzzles.findViewById(R.id.txt_app_name)).getText().toString());
        assertEquals("Picture puzzles for every day.", ((TextView) puzzles.findViewById(R.id.txt_app_description)).getText().toString());
        assertNotNull(((ImageView) puzzles.findViewById(R.id.app_icon)).getDrawable());
        assertEquals("Claim 50 monedas", ((Button) puzzles.findViewById(R.id.btn_app_claim)).getText().toString());
        // The installed app cannot be installed again but can be claimed. The uninstalled quiz app
        // is the reverse.
        assertFalse(puzzles.findViewById(R.id.btn_app_install).isEnabled());
        assertTrue(puzzles.findViewById(R.id.btn_app_claim).isEnabled());
        View quiz = apps.getChildAt(1);
        assertTrue(quiz.findViewById(R.id.btn_app_install).isEnabled());
        assertFalse(quiz.findViewById(R.id.btn_app_claim).isEnabled());

        quiz.findViewById(R.id.btn_app_install).performClick();
        // Without activity checks, Robolectric records the market intent as started.
        assertEquals("market://details?id=com.zenriria.quiz", shadowOf(screen).getNextStartedActivity().getDataString());
        // From here on, starting an activity that no installed app can handle fails, and the
        // screen reports this with a toast.
        shadowOf(app).checkActivities(true);
        quiz.findViewById(R.id.btn_app_install).performClick();
        assertEquals("Application store unavailable!", ShadowToast.getTextOfLatestToast());
        // The claim button is disabled, but performClick still runs its listener, so the toast
        // comes from the screen's own not-installed check.
        quiz.findViewById(R.id.btn_app_claim).performClick();
        assertEquals(" Application not installed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claimingAnInstalledAppPaysItsCoinsOnce() throws Exception {
        // The bundled apps.json is current without any sync, so the rows come from it as in the
        // test above.
        prefs.edit().putString(SELFPRO_CRT_JSON, "apps.json").commit();
        install("com.zenriria.quiz");
        SharedPreferences game = app.getSharedPreferences("RiddlesWord", 0);
        game.edit().putInt("Money", 12).commit();
        AppsInstallActivity screen = appsScreen();
        // Row 1 is the quiz app, which is installed here.
        Button claim = ((ViewGroup) screen.findViewById(R.id.layout_inscroll)).getChildAt(1).findViewById(R.id.btn_app_claim);
        claim.performClick();
        // 12 coins plus the quiz reward of 30 gives 42, written to the game's Money preference.
        assertEquals(42, game.getInt("Money", 0));
        assertEquals("30 coins claimed!", ShadowToast.getTextOfLatestToast());
        // After a claim, the screen closes itself once 500 ms of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());

        // A second click on the same button pays nothing and reports the reward as already
        // claimed.
        claim.performClick();
        assertEquals(42, game.getInt("Money", 0));
        assertEquals("Reward already claimed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsWhoseNamesContainOneAnotherAreEachClaimedOnce() throws Exception {
        // Two entries whose package names differ only by a trailing s, so com.bars.word is a
        // prefix of com.bars.words. words pays 35 and word pays 20.
        String entry = "{\"packageName\":\"com.bars.%s\",\"appName\":\"N\",\"appDescription\":\"D\","
                + "\"appIcon\":\"none.png\",\"iconUrl\":\"\",\"rewardLabel\":\"c\",\"rewardValue\":%d}";
        // baseUrl and iconUrl are empty. The list is written straight to the files directory, so
        // no server is involved.
        String bars = "{\"jsonVersion\":\"bars\",\"baseUrl\":\"\",\"appPackage\":\"pkg\",\"webApp\":false,\"list\":["
                + String.format(entry, "words", 35) + "," + String.format(entry, "word", 20) + "]}";
        Files.write(new File(app.getFilesDir(), "bars.json").toPath(), bars.getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString(SELFPRO_CRT_JSON, "bars.json").commit();
        install("com.bars.words");
        install("com.bars.word");
        SharedPreferences game = app.getSharedPreferences("RiddlesWord", 0);
        game.edit().putInt("Money", 12).commit();
        ViewGroup apps = appsScreen().findViewById(R.id.layout_inscroll);
        // Claims words in row 0, then word in row 1.
        for (int row = 0; row < 2; row++) {
            apps.getChildAt(row).findViewById(R.id.btn_app_claim).performClick();
        }
        // 12 + 35 + 20 = 67. Claiming words did not mark word as claimed, nor the reverse.
        assertEquals(67, game.getInt("Money", 0));
        assertEquals("20 coins claimed!", ShadowToast.getTextOfLatestToast());

        // A new screen reads the saved claims back, and both buttons start disabled.
        apps = appsScreen().findViewById(R.id.layout_inscroll);
        for (int row = 0; row < 2; row++) {
            assertFalse(apps.getChildAt(row).findViewById(R.id.btn_app_claim).isEnabled());
            apps.getChildAt(row).findViewById(R.id.btn_app_claim).performClick();
            assertEquals("Reward already claimed!", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(67, game.getInt("Money", 0));
    }

    @Test
    public void withoutACurrentListTheNoAppsTextFillsTheScreen() throws Exception {
        // No current list name is stored, so there is no list to read.
        AppsInstallActivity screen = appsScreen();
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.layout_inscroll)).getChildCount());
        // The no-apps text takes the full height in place of the empty row list.
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.selfpro_no_apps).getLayoutParams().height);
    }
}
