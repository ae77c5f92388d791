/*
 * Names shared by the sync services and the install screen: log tags, server URL suffixes, bundled
 * asset names, the pics directory, and the keys of the PREFS_SELFPRO preferences file. Each of the
 * two date keys holds the yyyyMMdd string of its last sync day, and SAVED_URIS holds the
 * comma-joined claimed package names.
 */
package com.zenriria.selfpro;

public interface SelfProConstants
{
   public static final String SYNC_SERVICE_NAME = "SyncService";
   public static final String ADS_SYNC_SERVICE_NAME = "AdsSyncService";

   public static final String SELFPRO_SERVER_VERSION_URL = "/version";
   public static final String ADS_SERVER_VERSION_URL = "/ads";
   
   public static final String SELFPRO_JSON_NAME = "apps.json";
   public static final String ADS_JSON_NAME = "ads.json";
   
   public static final String SELFPRO_DIR = "SelfProApps";
   public static final String SELFPRO_PICS_DIR = "appsPics";
   public static final String PREFS_SELFPRO = "PREFS_SELFPRO";
   public static final String SELFPRO_CRT_JSON = "SELFPRO_CRT_JSON";
   public static final String ADS_CRT_JSON = "public static final String";
   public static final String LAST_SELFPRO_SERVER_DATE = "LAST_SELFPRO_SERVER_DATE";
   public static final String LAST_ADS_SERVER_DATE = "LAST_ADS_SERVER_DATE";   
   public static final String LEVEL = "LEVEL";
   public static final String SAVED_URIS = "SAVED_URIS";


}
