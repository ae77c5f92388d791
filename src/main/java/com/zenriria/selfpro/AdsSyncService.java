package com.zenriria.selfpro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenriria.selfpro.datamodel.AppDetails;
import com.zenriria.selfpro.datamodel.AppList;
import com.zenriria.selfpro.datamodel.JsonVersion;
import com.zenriria.selfpro.json.SelfProJsonProcessor;
import com.zenriria.selfpro.utility.FileHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Background service that refreshes the ads list at most once per calendar day, then records the
 * version it saw as the current ads json.
 */
public class AdsSyncService extends IntentService implements SelfProConstants
{
   public static final String ACTION_SYNC = "com.zenriria.ads.action.sync";
   private AppList appList;

   SharedPreferences prefs;


   public AdsSyncService()
   {
      super(ADS_SYNC_SERVICE_NAME);

      Log.d(ADS_SYNC_SERVICE_NAME, "SelfProApps Ads Sync Service created");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {

      // Prefs are opened here rather than in the constructor because the service has no usable
      // context until it is attached; onHandleIntent relies on this having run first.
      prefs = this.getSharedPreferences(PREFS_SELFPRO, Context.MODE_PRIVATE);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      Log.d(ADS_SYNC_SERVICE_NAME, "ads sync - onHandle intent");
      if (intent != null)
      {
         Log.d(ADS_SYNC_SERVICE_NAME, "ads sync - intent.getAction " + intent.getAction());
         final String action = intent.getAction();
         if (ACTION_SYNC.equals(action))
         {
            // On first run no ads json is recorded yet, so the bundled ads file name is stored as
            // the starting point for the version check below.
            if (prefs.getString(ADS_CRT_JSON, "").equalsIgnoreCase(""))
            {
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString(ADS_CRT_JSON, ADS_JSON_NAME);
               editor.commit();


            }
            try
            {
               String lastSyncDate = prefs.getString(LAST_ADS_SERVER_DATE, "");
               // The date is formatted year first, so this string comparison is chronological;
               // for example "20240131" compares less than "20240201".
               String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());

               // An empty last date means no sync has ever finished, so one is always attempted.
               if (lastSyncDate.equals("") || (lastSyncDate.compareTo(currentDate) < 0))
               {
                  // load the current ads json and check if any updates are available
                  appList = SelfProJsonProcessor.readAppList(this, prefs
                              .getString(ADS_CRT_JSON, ""), false);

                  // Web apps use the bare path; otherwise the extension of SELFPRO_JSON_NAME is
                  // appended, e.g. "apps.json" gives ".json" and the url ends in "/ads.json".
                  String url = appList.getBaseUrl()+appList.getAppPackage() + ADS_SERVER_VERSION_URL + (appList.isWebApp()?"":SELFPRO_JSON_NAME.substring(SELFPRO_JSON_NAME.indexOf("."), SELFPRO_JSON_NAME.length()));

                  Log.d(ADS_SYNC_SERVICE_NAME, "url ads:" + url);
                  //now download, compare the version.json, if all is same then do nothing
                  JsonVersion downloadJsonVersion = SelfProJsonProcessor.readVersion(this, FileHelper.readVersionFromUrl(this, url).getPath(), true);
                  Log.d(ADS_SYNC_SERVICE_NAME, downloadJsonVersion.toString());
                  // The version string becomes a local file name, so anything with a path
                  // separator or a dot entry is rejected before any file is written.
                  if (!isPlainFileName(downloadJsonVersion.getCurrentVersion() + ".json"))
                  {
                     throw new IOException("Invalid version name: " + downloadJsonVersion.getCurrentVersion());
                  }
                  // A differing version downloads the new list and its icons; a matching version
                  // skips the downloads and only the date is recorded below.
                  boolean newVersion = !downloadJsonVersion.getCurrentVersion().equalsIgnoreCase(appList.getJsonVersion());
                  if (newVersion)
                  {

                     url = appList.getBaseUrl()+appList.getAppPackage() + "/" + downloadJsonVersion.getCurrentVersion() + (appList.isWebApp()?"":SELFPRO_JSON_NAME.substring(SELFPRO_JSON_NAME.indexOf("."), SELFPRO_JSON_NAME.length()));
                     Log.d(ADS_SYNC_SERVICE_NAME, "url json" + url);
                     //download file into filesdir with version+.json as name
                     String fileName = downloadJsonVersion.getCurrentVersion() + ".json";
                     File newFile = FileHelper.putWebFileInPath(this, url, fileName);
                     //now check if all pics exist, if not download them and place them in the
                     //pics directory
                     AppList newAdsList = SelfProJsonProcessor.readAppList(this, newFile
                                 .getAbsolutePath(),true);

                     for (int inner = 0; inner < newAdsList.getList().size(); inner++)
                     {
                        AppDetails newApp = newAdsList.getList().get(inner);
                        // Icon names are joined onto the pics dir, so names that are not a single
                        // plain file name are skipped.
                        if (!isPlainFileName(newApp.getAppIcon()))
                        {
                           Log.w(ADS_SYNC_SERVICE_NAME, "skipping icon with invalid name: " + newApp.getAppIcon());
                           continue;
                        }
                        // Only missing icons are fetched; an existing file with the same name is
                        // kept as is.
                        if (!FileHelper.fileExists(this, SELFPRO_PICS_DIR + File.separator + newApp.getAppIcon()))
                        {
                           //download
                           FileHelper.putWebFileInPath(this, newApp.getIconUrl(),SELFPRO_PICS_DIR + File.separator + newApp.getAppIcon());

                        }

                     }


                  }
                  //after this set the new ads json as current
                  SharedPreferences.Editor edit = prefs.edit();
                  // A new version and the date are stored only after every step above succeeds;
                  // any exception skips both, so the sync is retried on the next start.
                  if (newVersion)
                  {
                     edit.putString(ADS_CRT_JSON, downloadJsonVersion.getCurrentVersion()
                                 + ".json");
                  }
                  edit.putString(LAST_ADS_SERVER_DATE,currentDate);
                  edit.commit();

               }



            }
            catch (Exception e)
            {
               Log.e(ADS_SYNC_SERVICE_NAME, e.getMessage(), e);
            }


         }
      }

   }

   /**
    * True only for a single non-empty path element other than "." or "..", so "a/b.png" and "../x"
    * both fail.
    */
   private static boolean isPlainFileName(String name)
   {
      return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                  && new File(name).getName().equals(name);
   }


}
