package com.zenriria.selfpro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.zenriria.selfpro.datamodel.AppDetails;
import com.zenriria.selfpro.datamodel.AppList;
import com.zenriria.selfpro.datamodel.JsonVersion;
import com.zenriria.selfpro.json.SelfProJsonProcessor;
import com.zenriria.selfpro.utility.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Background service that copies the bundled app list and icons on first run, then checks the
 * server for a newer list at most once per day.
 */
public class SelfProSyncService extends IntentService implements
            SelfProConstants
{
   public static final String ACTION_SYNC = "com.zenriria.selfproapps.action.sync";
   private AppList appList;

   SharedPreferences prefs;

   public SelfProSyncService()
   {
      super(SYNC_SERVICE_NAME);

      Log.d(SYNC_SERVICE_NAME, "SelfProApps Sync Service created");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {

      // Prefs are opened here because onHandleIntent reads them and the service context is not
      // ready in the constructor.
      prefs = this.getSharedPreferences(PREFS_SELFPRO, Context.MODE_PRIVATE);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      Log.d(SYNC_SERVICE_NAME, "sync - onHandle intent");
      if (intent != null)
      {
         Log.d(SYNC_SERVICE_NAME, "sync - intent.getAction " + intent.getAction());
         final String action = intent.getAction();
         if (ACTION_SYNC.equals(action))
         {
            // First run: bundled assets are copied to internal storage before any server check, so
            // the activity has a list even offline.
            if (prefs.getString(SELFPRO_CRT_JSON, "").equalsIgnoreCase(""))
            {
               
               boolean allSuccess = true;
               AssetManager mgr = getAssets();
               
               //first create dir appsPics so that you can write icons
               FileHelper.createFolder(this, SELFPRO_PICS_DIR);
               try
               {
                  //this will copy apps json from assets to internal storage
                  allSuccess = FileHelper.putFileInInternal(this, mgr
                              .open(SELFPRO_JSON_NAME), SELFPRO_JSON_NAME);
               
                  //now loop thru assets/appspics and write them into internal storage
                  if (allSuccess)
                  {

                     Log.d(SYNC_SERVICE_NAME, "copy all images");
                     String[] flist = mgr.list(SELFPRO_PICS_DIR);
                     //the below will do loop thru all pictures and do a put in internal     
                     
                     for (int i = 0; i < flist.length; i++)
                     {
                        // This check uses the bare asset name, not the pics dir path used for
                        // writing, so it does not test the copied icon's location. Once one copy
                        // fails, later icons are not opened and the list is not marked current,
                        // so the next start retries the whole copy.
                        if (allSuccess && !FileHelper.fileExists(this, flist[i]))
                        {
                           InputStream inStream = mgr.open(SELFPRO_PICS_DIR + File.separator + flist[i]);
                           allSuccess = FileHelper.putFileInInternal(this, inStream, SELFPRO_PICS_DIR+File.separator + flist[i]);

                        }

                     }

                  }
               }
               catch (IOException e)
               {
                  allSuccess = false;
                  Log.e(SYNC_SERVICE_NAME, e.getMessage(), e);
               }
               //copy is complete now modify the preferences
               if (allSuccess)
               {
                  SharedPreferences.Editor edit = prefs.edit();
                  edit.putString(SELFPRO_CRT_JSON, SELFPRO_JSON_NAME);
                  edit.commit();
               }

            }
            try
            {
               String lastSyncDate = prefs.getString(LAST_SELFPRO_SERVER_DATE, "");
               SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
               String currentDate = fmt.format(new Date());
   
               // Year-first dates compare as text in time order, so this triggers on an empty
               // date or any later day.
               if (lastSyncDate.equals("") || (lastSyncDate.compareTo(currentDate) < 0))
               {
                  // load the current json and check if any updates are available
                  appList = SelfProJsonProcessor.readAppList(this, prefs
                              .getString(SELFPRO_CRT_JSON, ""), false);
   
                  // e.g. a non-web app gives baseUrl + package + "/version.json"; web apps drop
                  // the ".json".
                  String url = appList.getBaseUrl()+appList.getAppPackage() + SELFPRO_SERVER_VERSION_URL + (appList.isWebApp()?"":SELFPRO_JSON_NAME.substring(SELFPRO_JSON_NAME.indexOf("."),SELFPRO_JSON_NAME.length()));
                  Log.d(SYNC_SERVICE_NAME, "url version:" + url);
                  //now download, compare the version.json, if all is same then do nothing
                  JsonVersion downloadJsonVersion = SelfProJsonProcessor.readVersion(this, FileHelper.readVersionFromUrl(this, url).getPath(), true);
                  Log.d(SYNC_SERVICE_NAME, downloadJsonVersion.toString());
                  // The version becomes the local file name, so it must be one plain name with no
                  // directory part.
                  if (!isPlainFileName(downloadJsonVersion.getCurrentVersion() + ".json"))
                  {
                     throw new IOException("Invalid version name: " + downloadJsonVersion.getCurrentVersion());
                  }
                  boolean newVersion = !downloadJsonVersion.getCurrentVersion().equalsIgnoreCase(appList.getJsonVersion());
                  if (newVersion)
                  {
   
                     url = appList.getBaseUrl()+appList.getAppPackage() + "/" + downloadJsonVersion.getCurrentVersion() + (appList.isWebApp()?"":SELFPRO_JSON_NAME.substring(SELFPRO_JSON_NAME.indexOf("."),SELFPRO_JSON_NAME.length()));
                     Log.d(SYNC_SERVICE_NAME, "url json" + url);
                     //download file into filesdir with version+.json as name
                     String fileName = downloadJsonVersion.getCurrentVersion() + ".json";                   
                     File newFile = FileHelper.putWebFileInPath(this, url, fileName);
                     //now check if all pics exist, if not download them and place them in the
                     //pics directory
                     AppList newAppList = SelfProJsonProcessor.readAppList(this, newFile
                                 .getAbsolutePath(),true);
   
                     for (int inner = 0; inner < newAppList.getList().size(); inner++)
                     {
                        AppDetails newApp = newAppList.getList().get(inner);
                        // Icon names are used as paths under the pics dir, so anything other than
                        // a plain file name is skipped.
                        if (!isPlainFileName(newApp.getAppIcon()))
                        {
                           Log.w(SYNC_SERVICE_NAME, "skipping icon with invalid name: " + newApp.getAppIcon());
                           continue;
                        }
                        if (!FileHelper.fileExists(this, SELFPRO_PICS_DIR + File.separator + newApp.getAppIcon()))
                        {
                           //download
                           FileHelper.putWebFileInPath(this, newApp.getIconUrl(),SELFPRO_PICS_DIR + File.separator + newApp.getAppIcon());
   
                        }
   
                     }
   
   
                  }
                  //after this set the new json as current
                  SharedPreferences.Editor edit = prefs.edit();
                  // Written only after the download and icon loop finish without an exception, so
                  // a failed sync leaves the old list and date and is retried on the next start. A
                  // matching version downloaded nothing, so the current list stays.
                  if (newVersion)
                  {
                     edit.putString(SELFPRO_CRT_JSON, downloadJsonVersion.getCurrentVersion()
                                 + ".json");
                  }
                  edit.putString(LAST_SELFPRO_SERVER_DATE,currentDate);
                  edit.commit();
   
   
               }
               }catch (Exception e)
               {
                  Log.e(SYNC_SERVICE_NAME, e.getMessage(),e);
               }

            
         }
      }


   }

   /**
    * True only for a single non-empty path element other than "." or "..".
    */
   private static boolean isPlainFileName(String name)
   {
      return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                  && new File(name).getName().equals(name);
   }
}
