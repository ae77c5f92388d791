package com.zenriria.selfpro.datamodel;

import java.util.List;

/**
 * A promoted-apps list: its apps, the server it is refreshed from (baseUrl + appPackage) and the
 * version it holds.
 */
public class AppList
{
   private List<AppDetails> list;
   private String baseUrl;
   private String appPackage;
   private boolean webApp;
   private String jsonVersion;

   /**
    * Leaves every field null and webApp false; getList() returns null until setList is called.
    */
   public AppList()
   {
   }

   public AppList(String baseUrl, String appPackage, boolean webApp, String jsonVersion)
   {
      this.baseUrl = baseUrl;
      this.appPackage = appPackage;
      this.webApp = webApp;
      this.jsonVersion = jsonVersion;
   }

   public List<AppDetails> getList()
   {
      return list;
   }

   public void setList(List<AppDetails> list)
   {
      this.list = list;
   }

   public String getBaseUrl()
   {
      return baseUrl;
   }

   public String getAppPackage()
   {
      return appPackage;
   }

   public boolean isWebApp()
   {
      return webApp;
   }

   public String getJsonVersion()
   {
      return jsonVersion;
   }

   @Override
   public String toString()
   {
      // Prints "null" for a list that was never set.
      return appPackage + " v" + jsonVersion + " " + list;
   }
}
