/*
 * Credits in-game coins from push notifications. On a broadcast it reads the "custom" JSON string
 * from the intent's "data" bundle, and if that holds an object "a" with a "coins" value, adds the
 * amount to the integer "Money" in the "RiddlesWord" preferences. The first such grant also adds
 * 200 and sets "CoinsInitialized", so later grants add only their own amount. Any failure in
 * parsing is caught and printed.
 */
package com.zenriria.smartriddles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class OneSignalReceiver extends BroadcastReceiver implements AppConstants
{

    SharedPreferences preferences;

	public OneSignalReceiver()
	{
		super();
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Bundle data = intent.getBundleExtra("data");
        // modifyMoney and areCoinsInitialized read this field, so they work only after onReceive
        // has set it.
        preferences = context.getSharedPreferences("RiddlesWord", Context.MODE_PRIVATE);

        try
        {
            Log.d("OneSignalExample", "NotificationTable title: " + data.getString("title"));
            Log.d("OneSignalExample", "Is Your App Active: " + data.getBoolean("isActive"));
            Log.d("OneSignalExample", "data additionalData: " + data.getString("custom"));

            // A null or non-object "custom" value throws here and is handled by the catch below.
            JSONObject additionalData = new JSONObject(data.getString("custom"));

            if (additionalData.has("a")) {
                JSONObject payload = additionalData.getJSONObject("a");
                if (payload.has("coins")) {
                    Log.d("OneSignalExample", "additionalData:coins: " + payload.getString("coins"));
                    int coins = payload.getInt("coins");
                    // First coin grant also credits the starting balance
                    if (!areCoinsInitialized()){
                        // Example: with Money at 0 and coins 50, the first grant stores 200 and
                        // then 250; a second grant of 50 stores 300.
                        modifyMoney(200);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("CoinsInitialized",true);
                        editor.commit();
                    }
                    modifyMoney(coins);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public void modifyMoney(int value){
        // A missing key counts as 0, and a negative value lowers the balance.
        int money = preferences.getInt("Money",0) + value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Money",money);
        editor.commit();
    }

    private boolean areCoinsInitialized(){
        return preferences.getBoolean("CoinsInitialized",false);
    }
}
