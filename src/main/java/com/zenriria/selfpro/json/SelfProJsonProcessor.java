package com.zenriria.selfpro.json;

import android.content.Context;
import android.util.Log;

import com.zenriria.selfpro.datamodel.AppDetails;
import com.zenriria.selfpro.datamodel.AppList;
import com.zenriria.selfpro.datamodel.JsonVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the promoted-apps list and version files. With absolute set the name is a full path;
 * otherwise it is a file in the app's files dir, else the bundled asset of that name.
 */
public class SelfProJsonProcessor
{
   private static final String TAG = "SelfProJsonProcessor";

   /**
    * Returns null when the file cannot be read or is not a list.
    */
   public static AppList readAppList(Context context, String name, boolean absolute)
   {
      try
      {
         JSONObject json = read(context, name, absolute);
         // Every key except webApp is required. One missing key, here or in any app, throws
         // JSONException and the whole list comes back as null, never partly filled.
         AppList appList = new AppList(json.getString("baseUrl"), json.getString("appPackage"),
                     json.optBoolean("webApp", false), json.getString("jsonVersion"));
         JSONArray apps = json.getJSONArray("list");
         List<AppDetails> list = new ArrayList<AppDetails>();
         for (int i = 0; i < apps.length(); i++)
         {
            JSONObject app = apps.getJSONObject(i);
            list.add(new AppDetails(app.getString("packageName"), app.getString("appName"),
                        app.getString("appDescription"), app.getString("appIcon"),
                        app.getString("iconUrl"), app.getString("rewardLabel"),
                        app.getInt("rewardValue")));
         }
         appList.setList(list);
         return appList;
      }
      catch (IOException | JSONException e)
      {
         Log.e(TAG, "cannot read app list " + name, e);
         return null;
      }
   }

   /**
    * Returns null when the file cannot be read or holds no version.
    */
   public static JsonVersion readVersion(Context context, String name, boolean absolute)
   {
      try
      {
         return new JsonVersion(read(context, name, absolute).getString("currentVersion"));
      }
      catch (IOException | JSONException e)
      {
         Log.e(TAG, "cannot read version " + name, e);
         return null;
      }
   }

   private static JSONObject read(Context context, String name, boolean absolute)
               throws IOException, JSONException
   {
      // With absolute set the name is used as it stands and there is no asset fallback, so a
      // missing file gives null.
      File file = absolute ? new File(name) : new File(context.getFilesDir(), name);
      // A file of the same name in the files dir wins over the bundled asset.
      InputStream in = (absolute || file.exists()) ? new FileInputStream(file)
                  : context.getAssets().open(name);
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, read);
         }
         // Decoded once, after all bytes are in, so a UTF-8 character split across two 8192-byte
         // reads stays whole.
         return new JSONObject(out.toString("UTF-8"));
      }
      finally
      {
         // Also closed when parsing fails.
         in.close();
      }
   }
}
