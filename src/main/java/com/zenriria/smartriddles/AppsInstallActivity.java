/*
 * Adds coins for a claimed app-install reward on top of the shared install-offer screen. When the
 * parent's claim handling succeeds, the reward value is added to the stored "Money" balance, a
 * toast reports it, and the screen closes shortly after. A repeat claim only shows a toast.
 */
package com.zenriria.smartriddles;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zenriria.selfpro.AppAlreadyClaimedException;
import com.zenriria.selfpro.datamodel.AppDetails;

public class AppsInstallActivity extends com.zenriria.selfpro.AppsInstallActivity implements AppConstants {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs	=	this.getSharedPreferences("RiddlesWord", MODE_PRIVATE);

    }

    @Override
    public void processClaim(AppDetails app)
        throws AppAlreadyClaimedException {
        // If the parent throws AppAlreadyClaimedException, it leaves before modifyMoney, so the
        // balance is unchanged and no toast appears.
        super.processClaim(app);

        modifyMoney(app.getRewardValue());

        Toast.makeText(getSelf(),""+app.getRewardValue() +
            getResources().getString(R.string.appsinstall_coins_claimed),
            Toast.LENGTH_LONG).show();

        // Keeps the screen open for half a second after the toast is shown, then finishes,
        // without holding up the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    public void appAlreadyClaimed(AppDetails app) {
        super.appAlreadyClaimed(app);

        Toast.makeText(getSelf(),
            getResources().getString(R.string.reward_claimed),
            Toast.LENGTH_LONG).show();

    }

    /**
     * Reads the balance from "RiddlesWord" (0 if unset), adds amount and writes it back with
     * commit; e.g. 40 plus 25 stores and returns 65. prefs is set in onCreate, so onCreate must
     * have run first.
     */
    public	int	modifyMoney(int amount){
        int	money	=	prefs.getInt("Money", 0)	+	amount;
        SharedPreferences.Editor editPrefs=prefs.edit();
        editPrefs.putInt("Money", money);
        editPrefs.commit();

        return money;
    }

    private AppsInstallActivity getSelf() {
        return this;
    }
}
