package com.zenriria.selfpro.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File work for the promoted-apps lists; every path is relative to the app's files dir.
 */
public class FileHelper
{
   public static void createFolder(Context context, String path)
   {
      // The result of mkdirs is not checked; an existing folder is not an error.
      getFileByPath(context, path).mkdirs();
   }

   public static boolean fileExists(Context context, String path)
   {
      return getFileByPath(context, path).exists();
   }

   public static File getFileByPath(Context context, String path)
   {
      return new File(context.getFilesDir(), path);
   }

   /**
    * Copies the stream into the file and closes it; false when either side fails.
    */
   public static boolean putFileInInternal(Context context, InputStream in, String path)
   {
      try
      {
         // copy closes the stream in every case, so the caller cannot reuse it.
         copy(in, getFileByPath(context, path));
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   /**
    * Downloads the url into the file; throws when the server does not answer 200.
    */
   public static File putWebFileInPath(Context context, String url, String path) throws IOException
   {
      return download(url, getFileByPath(context, path));
   }

   /**
    * Downloads a version file into the cache dir, where it is only read once.
    */
   public static File readVersionFromUrl(Context context, String url) throws IOException
   {
      // Always the same file name, so each call overwrites the previous version download.
      return download(url, new File(context.getCacheDir(), "version.json"));
   }

   private static File download(String url, File target) throws IOException
   {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
         // getResponseCode opens the connection. Any other code, redirects and 204 included,
         // throws before a file is touched.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
         {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
         }
         // Written beside the target and renamed, so a broken download leaves no partial file.
         File part = new File(target.getPath() + ".part");
         copy(connection.getInputStream(), part);
         if (!part.renameTo(target))
         {
            throw new IOException("Cannot write " + target);
         }
         return target;
      }
      finally
      {
         connection.disconnect();
      }
   }

   private static void copy(InputStream in, File target) throws IOException
   {
      try
      {
         // Creates the parents, so a path like "lists/a.json" works without calling createFolder
         // first.
         target.getParentFile().mkdirs();
         OutputStream out = new FileOutputStream(target);
         try
         {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
               out.write(buffer, 0, read);
            }
         }
         finally
         {
            out.close();
         }
      }
      finally
      {
         // The input is closed even when the output file cannot be opened.
         in.close();
      }
   }
}
