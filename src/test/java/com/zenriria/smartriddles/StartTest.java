/*
 * Launches the app the way Android does, through the package's launcher intent under Robolectric,
 * and checks what starts up. setUp runs before each test, then the test builds the launcher
 * activity. collectTexts walks its view tree for visible texts, which are printed. The test then
 * checks that the launcher is MainActivity, that three labels appear, and that two sync services
 * were started in a set order.
 */
package com.zenriria.smartriddles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.zenriria.selfpro.AdsSyncService;
import com.zenriria.selfpro.SelfProSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's launcher activity, from the launcher intent.
 * It prints the texts the screen shows, so it is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // The host's part: no outside service is reached, and Fresco loads no native library.
        System.setProperty("gardavan.service", "127.0.0.1:9/api/v2");
        System.setProperty("offersrings.api.url", "http://127.0.0.1:9/");
        SoLoader.setInTestMode();
    }

    @Test
    public void launcherIntentStartsMainScreenAndSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The id is set before the activity is built, so it is already in place during the
        // activity's startup.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views are inflated
        // before the tree is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("screen: " + text);
        }

        assertEquals(MainActivity.class, launcher);
        // containsAll ignores order and any extra texts, so new labels on the screen do not break
        // the test.
        assertTrue(texts.containsAll(List.of("Language", "Free coins", "More apps")));
        // Each call takes the next started service in start order, so SelfProSyncService must have
        // been started before AdsSyncService; if fewer were started, a null comes back and the
        // getComponent() calls below fail.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(SelfProSyncService.class.getName(), first.getComponent().getClassName());
        assertEquals(SelfProSyncService.ACTION_SYNC, first.getAction());
        assertEquals(AdsSyncService.class.getName(), second.getComponent().getClassName());
        assertEquals(AdsSyncService.ACTION_SYNC, second.getAction());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
