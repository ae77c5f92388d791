package com.zenriria.selfpro.datamodel;

/**
 * The version a list server offers; the list itself is then named after it.
 */
public class JsonVersion
{
   private String currentVersion;

   public JsonVersion(String currentVersion)
   {
      this.currentVersion = currentVersion;
   }

   public String getCurrentVersion()
   {
      return currentVersion;
   }

   @Override
   public String toString()
   {
      // E.g. "JsonVersion: 3"; an unset version prints as "JsonVersion: null".
      return "JsonVersion: " + currentVersion;
   }
}
