/*
 * Shows one row per app in the current app list, each with an install button and a claim button,
 * and records claims in preferences. onCreate reads the list file named by the SELFPRO_CRT_JSON
 * preference, inflates an app_detail row for each entry and appends it to the scroll container.
 * Install opens the store page for the package. Claim, once the package is installed, goes through
 * processClaim, which adds the package to the comma-joined SAVED_URIS string or throws
 * AppAlreadyClaimedException. A row's buttons start disabled when its package is already installed
 * or claimed.
 */
package com.zenriria.selfpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenriria.selfpro.datamodel.AppDetails;
import com.zenriria.selfpro.datamodel.AppList;
import com.zenriria.selfpro.json.SelfProJsonProcessor;
import com.zenriria.selfpro.utility.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AppsInstallActivity extends Activity implements ClaimResolver, SelfProConstants
{
   public static final String TAG = "AppsInstallActivity";

   TextView noAppsView;
   AppList appList;

   private Button cancelButton;
   LinearLayout appsContainer;
   /**
    * Same preferences file the sync services write; SELFPRO_CRT_JSON there names the list file
    * made current by the last successful sync.
    */
   SharedPreferences prefs;
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_apps_chooser);
      cancelButton = (Button) findViewById(R.id.btn_apps_cancel);
      cancelButton.setOnClickListener(new View.OnClickListener()
      {

         public void onClick(View v)
         {
            finish();

         }
      });
      appsContainer = (LinearLayout)findViewById(R.id.layout_inscroll);
      prefs = this.getSharedPreferences(PREFS_SELFPRO,Context.MODE_PRIVATE);
      String json = prefs.getString(SELFPRO_CRT_JSON, "");
      // An empty preference means no list has been made current yet, so an empty list is used and
      // the no-apps branch below runs.
      if(!json.equalsIgnoreCase(""))
      {
         appList = SelfProJsonProcessor.readAppList(this,json, false);
      }
      else
      {
         appList = new AppList();
         appList.setList(new ArrayList<AppDetails>());
      }
      // A null list from the reader also lands here; instead of adding rows, the no-apps text is
      // stretched to fill its parent.
      if(appList == null || appList.getList() == null || appList.getList().size()==0)
      {
            Log.d(TAG, "App list:" +appList);
            noAppsView = (TextView)findViewById(R.id.selfpro_no_apps);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            noAppsView.setLayoutParams(params);


      }else{

      Log.d(TAG, "App list:" +appList + " SIZE:"+appList.getList().size());
         for(int i=0; i<appList.getList().size();i++)
         {
            
            AppDetails appDetail = appList.getList().get(i);
            // Installed and claimed states are read once here, so the buttons' enabled state
            // reflects the moment the screen was built.
            boolean installed = isPackageInstalled(appDetail.getPackageName());
            // Claims are one string of comma-separated package names; only a whole name counts.
            boolean claimed = isPackageClaimed(prefs.getString(SAVED_URIS, ""),appDetail.getPackageName());
            Log.d(TAG,appDetail.getPackageName() +" installed="+installed+" claimed="+claimed);
            LayoutInflater inflater = getLayoutInflater();
            
            LinearLayout appLayout = (LinearLayout) inflater
                  .inflate(R.layout.app_detail, null);
           
            TextView appNameView = (TextView)appLayout.findViewById(R.id.txt_app_name);
            appNameView.setText(appDetail.getAppName());
            
            TextView appDescView = (TextView)appLayout.findViewById(R.id.txt_app_description);
            appDescView.setText(appDetail.getAppDescription());
            
            ImageView appIcon = (ImageView)appLayout.findViewById(R.id.app_icon);
            try{
            appIcon.setImageBitmap(loadAppIcon(appDetail.getAppIcon()));
            }catch(Exception e){
               Log.e(TAG, e.getMessage(),e);
            }
            
            
            Button installButton = (Button)appLayout.findViewById(R.id.btn_app_install);
            installButton.setTag(appDetail.getPackageName());
            if(installed)
            {
               installButton.setEnabled(false);
            }
            Button claimButton = (Button)appLayout.findViewById(R.id.btn_app_claim);
            // Each "coins" in the reward label becomes the localized coins text, so "50 coins"
            // turns into "50 " followed by that resource string.
            claimButton.setText(appDetail.getRewardLabel().replaceAll("coins", getResources().getString(R.string.selfpro_txt_coins)));
            claimButton.setTag(appDetail);
            if(claimed)
            {
               claimButton.setEnabled(false);
            }
            
            
            // Opens the URL made of the market_base_url resource plus the package name stored in
            // the button's tag; any failure, such as no app able to handle the view intent, shows
            // a toast instead.
            installButton.setOnClickListener(new View.OnClickListener()
            {
               
               public void onClick(View v)
               {
                  try
                  {
                  startActivity(new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(getResources().getString(R.string.market_base_url)+ v.getTag())));
                  }catch (Exception e){
                     Toast.makeText(getSelf(),"Application store unavailable!", Toast.LENGTH_LONG).show();
                  }
               }
            });
            
            claimButton.setOnClickListener(new View.OnClickListener()
            {
              
               public void onClick(View v)
               {
                  // Install state is checked again at click time because it may have changed since
                  // the row was built; a claim for an app that is absent only shows a toast.
                  if(isPackageInstalled(((AppDetails)v.getTag()).getPackageName()))
                  {               
                  try
                  {               
                  
                     processClaim((AppDetails)v.getTag());
                  
                  }catch (AppAlreadyClaimedException e)
                  {
                     appAlreadyClaimed((AppDetails)v.getTag());
                  }
                  }
                  else
                  { 
                  Toast.makeText(getSelf(), " Application not installed!", Toast.LENGTH_LONG).show();
                  }
               }
            });
            
            appsContainer.addView(appLayout);
            
            
            
            
         }
            
         
      }
      
      
   }
   /**
    * Rejects empty, "." and ".." and any name with a directory part, which File.getName would
    * strip, so "../x.png" yields "x.png" and fails. Accepted names are read from the pics
    * directory and decoded; the caller logs any exception and leaves the icon unset.
    */
   private Bitmap loadAppIcon(String pathName) throws IOException{
      if (pathName == null || pathName.length() == 0 || pathName.equals(".") || pathName.equals("..")
                  || !new File(pathName).getName().equals(pathName))
      {
         throw new IOException("Invalid icon name: " + pathName);
      }
      File picFile = FileHelper.getFileByPath(getSelf(), SELFPRO_PICS_DIR+File.separator+pathName);
      InputStream in = new FileInputStream(picFile);
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      in.close();
      return bitmap;
   }
   /**
    * Gives the anonymous listeners the activity itself, since inside them this means the listener.
    */
   private AppsInstallActivity getSelf(){
      return this;
   }
   @Override
   protected void onStart()
   {
      super.onStart();
      
   }
   
   
   /**
    * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
    * the log line means it is installed.
    */
   private boolean isPackageInstalled(String packagename) {
       PackageManager pm = this.getPackageManager();
       boolean installed = false;
       try {
          Log.d(TAG, pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES).toString());
           installed = true;
       } catch (PackageManager.NameNotFoundException e) {
           installed = false;
       }
       return installed;
   }
   
   
   /**
    * Wrapping both sides in commas matches whole names only: with ",com.a,com.b" stored, "com.b"
    * is found through the added trailing comma, while "com.ab" is not found.
    */
   private boolean isPackageClaimed(String packagesnames,String checkPackage) {
       
       return ("," + packagesnames + ",").contains("," + checkPackage + ",");
   }
   
   
   /**
    * Appends the package name after a comma, so the claimed check matches whole names only.
    */
   public void processClaim(AppDetails appDetails) throws AppAlreadyClaimedException{
      // Starting from an empty string, the first claim of com.a stores ",com.a"; the leading comma
      // does no harm because isPackageClaimed wraps the string in commas anyway.
      String claimedPackages = prefs.getString(SAVED_URIS, "");      
      if(isPackageClaimed(claimedPackages,appDetails.getPackageName()))
      {
         throw new  AppAlreadyClaimedException();
      }
      else
      {
         String newClaimedPackages = claimedPackages + "," + appDetails.getPackageName();
         SharedPreferences.Editor edit = prefs.edit();
         edit.putString(SAVED_URIS, newClaimedPackages );
         edit.commit();
      }
      
   }
   
   
   public void appAlreadyClaimed(AppDetails appDetails)
   {      
      
   }


}
