/*
 * Drives the game's main, language and hint screens and its push receiver under Robolectric,
 * checking what they write to the RiddlesWord preferences. Each test starts from a cleared
 * tracking-library instance and a local MockWebServer whose URL the offers client is given, so a
 * test decides when the more-apps offers arrive. Results are read back through the preferences,
 * the intents an activity started, toasts, dialogs and the log lines counted by logged.
 */
package com.zenriria.smartriddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.pause;
import static testsupport.Host.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.gardavan.InitLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The game's screens and receiver, started as Android starts them, with the coins and languages
 * in the "RiddlesWord" preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private MockWebServer offers;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        offers = new MockWebServer();
        offers.start();
        // The offers URL is passed through a system property, so it is set before any screen
        // starts.
        System.setProperty("offersrings.api.url", offers.url("/").toString());
        // Points the tracking service at a loopback address so no outside host is reached.
        System.setProperty("gardavan.service", "127.0.0.1:9/api/v2");
        SoLoader.setInTestMode();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives code that reads the device id the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        prefs = app.getSharedPreferences("RiddlesWord", 0);
        // A new app process: no tracking library instance yet
        Field instance = InitLib.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        offers.shutdown();
    }

    /**
     * Counts log entries under the tag whose message contains the text. The tests use it to wait
     * for and count one-time events.
     */
    private static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(message)).count();
    }

    @Test
    public void mainScreenRecordsTheFirstStartOnceAndLeadsOn() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start records the device language as Default_locale and sets Json_num to 6.
        assertEquals(Locale.getDefault().getLanguage(), prefs.getString("Default_locale", ""));
        assertEquals(6, prefs.getInt("Json_num", 0));
        // The report is not made before setup returns, so the test waits for its log line.
        waitFor(() -> logged("InitLib", "Try to report first run conversion.") == 1);
        // A second start in the same process, followed by a pause, must not report again.
        Robolectric.buildActivity(MainActivity.class).setup();
        pause(300);
        assertEquals(1, logged("InitLib", "Try to report first run conversion."));

        main.findViewById(R.id.btn_language).performClick();
        // getNextStartedActivity takes each intent off the queue, so the free-coins check below
        // sees only its own intent.
        assertEquals(Language.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_free_coins).performClick();
        assertEquals(AppsInstallActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsShowsTheWallOnceItsAdsHaveLoaded() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SessionValues is shared, so the count is compared with its value before the clicks
        // rather than with zero.
        int shown = SessionValues.getInstance().getMoreAppsShown();
        // No offers response has been enqueued, so the request is still waiting and the wall
        // cannot show yet.
        main.findViewById(R.id.btn_more_apps).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(shown, SessionValues.getInstance().getMoreAppsShown());

        // Two offers in the data array. Enqueuing this response releases the waiting request.
        offers.enqueue(new MockResponse().setBody("{\"data\":[{\"id\":\"1\",\"title\":\"One\",\"androidPackage\":\"com.one\","
                + "\"parentCategory\":\"apps\"},{\"id\":\"2\",\"title\":\"Two\",\"androidPackage\":\"com.two\",\"parentCategory\":\"apps\"}]}"));
        // The main screen logs More apps ready once the offers are parsed. Only then does a click
        // open the dialog and add one to the shown count.
        waitFor(() -> logged("MainActivity", "More apps ready") == 1);
        main.findViewById(R.id.btn_more_apps).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(shown + 1, SessionValues.getInstance().getMoreAppsShown());
    }

    /** The language buttons, row by row, two to a row. */
    private static List<Button> languageButtons(Activity language) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup rows = language.findViewById(R.id.button_layout);
        for (int row = 0; row < rows.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) rows.getChildAt(row);
            assertEquals(2, cells.getChildCount());
            // Each cell wraps a single button at child 0.
            for (int cell = 0; cell < 2; cell++) {
                buttons.add((Button) ((ViewGroup) cells.getChildAt(cell)).getChildAt(0));
            }
        }
        return buttons;
    }

    private List<String> chosenCodes(Activity language) {
        List<String> codes = new ArrayList<>();
        // Clicks each visible button in order and reads the code it stored under Language. Hidden
        // buttons are skipped, so a language that is turned off drops out of the result.
        for (Button button : languageButtons(language)) {
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
                codes.add(prefs.getString("Language", ""));
            }
        }
        return codes;
    }

    @Test
    public void languageScreenOffersTheSixLanguagesInOrder() throws Exception {
        // Removed and revealed letters are set so the test can check that choosing a language
        // clears them.
        prefs.edit().putInt("Json_num", 6).putString("RemovedLetters", "ab").putString("RevealedLetters", "c").commit();
        Language language = Robolectric.buildActivity(Language.class).setup().get();
        assertEquals(6, languageButtons(language).size());
        assertEquals(Arrays.asList("En", "Es", "Pt", "De", "Fr", "It"), chosenCodes(language));
        assertFalse(prefs.contains("RemovedLetters") || prefs.contains("RevealedLetters"));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Choosing a language restarts the main screen on a cleared task and finishes this one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(language.isFinishing());

        // Setting Languagees to false hides the Spanish button, so its code is missing below while
        // the other five keep their order.
        prefs.edit().putBoolean("Languagees", false).commit();
        Language withoutSpanish = Robolectric.buildActivity(Language.class).setup().get();
        assertEquals(Arrays.asList("En", "Pt", "De", "Fr", "It"), chosenCodes(withoutSpanish));
    }

    @Test
    public void resetTakesTheDeviceLanguageAndBackCloses() throws Exception {
        // Default_locale holds the device language recorded on first start, and reset copies it
        // into Language.
        prefs.edit().putString("Language", "It").putString("Default_locale", "de").commit();
        Language language = Robolectric.buildActivity(Language.class).setup().get();
        language.findViewById(R.id.reset_button).performClick();
        // A supported language becomes its two-letter code with a capital first letter: de gives
        // De.
        assertEquals("De", prefs.getString("Language", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putString("Default_locale", "nl").commit();
        language.findViewById(R.id.reset_button).performClick();
        // An unsupported locale such as nl is stored unchanged, in lower case.
        assertEquals("nl", prefs.getString("Language", ""));
        language.findViewById(R.id.back_button).performClick();
        assertTrue(language.isFinishing());
    }

    private HintActivity hints(int level) {
        // The level, and the two hint texts in the order the buttons reveal them.
        Intent intent = new Intent(app, HintActivity.class).putExtra("hint_level", level)
                .putExtra("HintIntentKey", new ArrayList<>(Arrays.asList("Look up", "It flies")));
        return Robolectric.buildActivity(HintActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void hintsCostTenCoinsEachAndStayBought() throws Exception {
        prefs.edit().putInt("Money", 25).commit();
        HintActivity screen = hints(3);
        // At first only the first hint can be bought. The second unlocks after it.
        assertTrue(screen.hintButton1.isEnabled());
        assertFalse(screen.hintButton2.isEnabled());
        // The cancel button uses a custom typeface, not the default one.
        assertNotEquals(Typeface.DEFAULT, screen.cancelButton.getTypeface());

        // Each hint costs 10: 25 - 10 = 15.
        screen.hintButton1.performClick();
        assertEquals("Hint: Look up", text(screen, R.id.txt_hint_1));
        assertEquals(15, prefs.getInt("Money", 0));
        assertFalse(screen.hintButton1.isEnabled());
        assertTrue(screen.hintButton2.isEnabled());

        // A new screen for the same level shows the bought hint and enables the next button.
        HintActivity again = hints(3);
        assertEquals("Hint: Look up", text(again, R.id.txt_hint_1));
        assertFalse(again.hintButton1.isEnabled());
        assertTrue(again.hintButton2.isEnabled());
        again.hintButton2.performClick();
        assertEquals("Hint: It flies", text(again, R.id.txt_hint_2));
        // 15 - 10 = 5.
        assertEquals(5, prefs.getInt("Money", 0));

        HintActivity bought = hints(3);
        assertEquals("Hint: It flies", text(bought, R.id.txt_hint_2));
        // Both hints for level 3 are bought, so nothing is left to buy.
        assertFalse(bought.hintButton1.isEnabled() || bought.hintButton2.isEnabled());

        // Bought hints are kept per level, so level 4 starts with none shown.
        HintActivity nextLevel = hints(4);
        assertEquals("", text(nextLevel, R.id.txt_hint_1));
        nextLevel.hintButton1.performClick();
        // 5 coins are fewer than the 10 a hint costs, so the purchase is refused and the button
        // stays enabled.
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        assertEquals(5, prefs.getInt("Money", 0));
        assertTrue(nextLevel.hintButton1.isEnabled());
    }

    @Test
    public void choosingALanguageAfterTheFirstStartMakesHintsUseItsLevelsFile() throws Exception {
        // Only the Italian levels file lets coins go below zero
        prefs.edit().putInt("Money", 4).commit();
        // With the levels file used before a language is chosen, 4 coins cannot pay the 10 a hint
        // costs.
        hints(1).hintButton1.performClick();
        assertEquals(4, prefs.getInt("Money", 0));
        // The main screen runs first, so the language choice comes after the first start has been
        // recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        Language language = Robolectric.buildActivity(Language.class).setup().get();
        // Index 5 is the sixth button in the order checked above: It.
        languageButtons(language).get(5).performClick();
        assertEquals("It", prefs.getString("Language", ""));
        hints(1).hintButton1.performClick();
        // 4 - 10 = -6, so the purchase went through with the Italian levels file.
        assertEquals(-6, prefs.getInt("Money", 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void onAPhoneEveryFlagHasAHeightAndScrollsIntoView() throws Exception {
        // Json_num 6 makes all six flags present.
        prefs.edit().putInt("Json_num", 6).commit();
        // visible attaches the window, so views are laid out and have real sizes and positions.
        Language language = Robolectric.buildActivity(Language.class).setup().visible().get();
        View scroll = (View) language.findViewById(R.id.button_layout).getParent();
        Rect shown = new Rect();
        for (Button flag : languageButtons(language)) {
            assertTrue(flag.getHeight() > 0);
            // Scrolls the flag's row (button, then cell, then row) to the top of the scroll view,
            // then checks that the whole flag height is on screen.
            scroll.scrollTo(0, ((View) flag.getParent().getParent()).getTop());
            assertTrue(flag.getGlobalVisibleRect(shown));
            assertEquals(flag.getHeight(), shown.height());
        }
        // With the scroll at the last row, the reset and back buttons must still be visible.
        assertTrue(language.findViewById(R.id.reset_button).getGlobalVisibleRect(shown));
        assertTrue(language.findViewById(R.id.back_button).getGlobalVisibleRect(shown));
    }

    @Test
    public void cancelAndBackReturnResultFive() throws Exception {
        HintActivity cancelled = hints(1);
        cancelled.cancelButton.performClick();
        // Cancelling and pressing back both set result code 5 and finish the screen.
        assertEquals(5, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
        HintActivity back = hints(1);
        back.onBackPressed();
        assertEquals(5, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    private void push(String custom) {
        Bundle data = new Bundle();
        data.putString("custom", custom);
        // Sends the push broadcast explicitly to this app's package, with the JSON payload under
        // custom in the data bundle.
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", data));
        // pause(0) comes before the caller reads the coins.
        pause(0);
    }

    @Test
    public void pushedCoinsAddToTheStartingCoinsOnce() throws Exception {
        push("{\"a\":{\"coins\":50}}");
        // Nothing was stored before, so 250 is a starting 200 plus the pushed 50.
        assertEquals(250, prefs.getInt("Money", 0));
        push("{\"a\":{\"coins\":50}}");
        // A second push adds only its 50, so the starting coins are given once.
        assertEquals(300, prefs.getInt("Money", 0));
        // Pushes with only a level, with coins under a key other than a, or with a payload that is
        // not JSON leave the coins at 300.
        push("{\"a\":{\"level\":2}}");
        push("{\"b\":{\"coins\":50}}");
        push("not json");
        assertEquals(300, prefs.getInt("Money", 0));
    }
}
