package com.zenriria.selfpro.datamodel;

/**
 * One promoted app: its store package, texts, icon file (in appsPics) and the coins it rewards.
 */
public class AppDetails
{
   private String packageName;
   private String appName;
   private String appDescription;
   private String appIcon;
   private String iconUrl;
   private String rewardLabel;
   private int rewardValue;

   /**
    * Every field is set once, here; the class has no setters.
    */
   public AppDetails(String packageName, String appName, String appDescription, String appIcon,
               String iconUrl, String rewardLabel, int rewardValue)
   {
      this.packageName = packageName;
      this.appName = appName;
      this.appDescription = appDescription;
      this.appIcon = appIcon;
      this.iconUrl = iconUrl;
      this.rewardLabel = rewardLabel;
      this.rewardValue = rewardValue;
   }

   public String getPackageName()
   {
      return packageName;
   }

   public String getAppName()
   {
      return appName;
   }

   public String getAppDescription()
   {
      return appDescription;
   }

   public String getAppIcon()
   {
      return appIcon;
   }

   public String getIconUrl()
   {
      return iconUrl;
   }

   public String getRewardLabel()
   {
      return rewardLabel;
   }

   public int getRewardValue()
   {
      return rewardValue;
   }

   /**
    * Only the package, so a logged AppList shows its apps as, e.g., [com.a, com.b].
    */
   @Override
   public String toString()
   {
      return packageName;
   }
}
