package com.zenriria.smartriddles;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.main.OffersRingSdk;
import com.gardavan.InitLib;
import com.zenriria.selfpro.AdsSyncService;
import com.zenriria.selfpro.SelfProSyncService;

import java.util.Locale;

/**
 * The start screen: it syncs the promoted apps, loads the tracking config and the "More apps" wall,
 * and leads to the language and free-coins screens.
 */
public class MainActivity extends Activity implements AppConstants {

    private static final String TAG = "MainActivity";
    /**
     * Sent to the offers API as placement_id.
     */
    private static final String PLACEMENT_ID = "smartriddles_more_apps";

    private OffersRingSdk offersRingSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both syncs start on every onCreate, including each time the activity is recreated.
        startService(new Intent(this, SelfProSyncService.class).setAction(SelfProSyncService.ACTION_SYNC));
        startService(new Intent(this, AdsSyncService.class).setAction(AdsSyncService.ACTION_SYNC));

        InitLib initLib = InitLib.getInstance(getApplicationContext());
        initLib.getConfig();

        SharedPreferences prefs = getSharedPreferences("RiddlesWord", MODE_PRIVATE);
        // The flag is stored together with the defaults, so this block runs once per app data;
        // clearing the data runs it again.
        if (!prefs.getBoolean("FirstStartDone", false)) {
            // What the language and hint screens read: the device language and the six languages
            // offered, each with its own levels file.
            prefs.edit()
                .putString("Default_locale", Locale.getDefault().getLanguage())
                .putInt("Json_num", 6)
                .putBoolean("Languageen", true).putBoolean("Languagees", true).putBoolean("Languagept", true)
                .putBoolean("Languagede", true).putBoolean("Languagefr", true).putBoolean("Languageit", true)
                .putBoolean("FirstStartDone", true)
                .commit();
            // commit() above stored the flag synchronously, so later starts skip both the defaults
            // and this report.
            initLib.reportConversion();
        }

        // Kept in a field because the More apps button shows the wall loaded here.
        offersRingSdk = new OffersRingSdk(PLACEMENT_ID, this);
        offersRingSdk.loadAppWall(this, new AppWallListener() {
            @Override
            public void onAppWallReady() {
                Log.d(TAG, "More apps ready");
            }

            @Override
            public void onError(Throwable ex) {
                Log.e(TAG, "More apps not loaded", ex);
            }

            @Override
            public void onAdClicked(String title) {
                Log.d(TAG, "More apps ad clicked: " + title);
            }

            @Override
            public void onAdOpened(String title) {
                Log.d(TAG, "More apps ad opened: " + title);
            }
        });

        findViewById(R.id.btn_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Language.class));
            }
        });
        findViewById(R.id.btn_free_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AppsInstallActivity.class));
            }
        });
        findViewById(R.id.btn_more_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showAppWall returns false when there is nothing to show, e.g. no ad left, so
                // only walls actually opened are counted.
                if (offersRingSdk.showAppWall()) {
                    SessionValues.getInstance().incrementMoreAppsShown();
                }
            }
        });
    }
}
