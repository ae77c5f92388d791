/*
 * Shows up to two hints for a riddle level, each bought for 10 coins from the "Money" balance in
 * the "RiddlesWord" preferences that other screens also use. On start it loads the level config
 * for the chosen language and reads the level and hint list from the intent. It then restores
 * which hints were already bought from the stored level and index. The buttons move that index
 * from 0 to 1 to 2 and save each step. Cancel and back both finish with result code 5.
 */
package com.zenriria.smartriddles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenriria.smartriddles.data.ConfigData;
import com.zenriria.smartriddles.json.JsonProcessor;

import java.util.ArrayList;

public class HintActivity extends Activity implements AppConstants {

    Button cancelButton;
    Button hintButton1;
    Button hintButton2;
    TextView hintView1;
    TextView hintView2;
    /**
     * Level number from the "hint_level" extra. It is compared with the stored processed level to
     * decide whether earlier purchases still apply.
     */
    int		  hintLevel;
    /**
     * Hint texts from the "HintIntentKey" extra; entry 0 belongs to the first button and entry 1
     * to the second.
     */
    ArrayList<String>  hints;
    SharedPreferences prefs;
    /**
     * Only its allowNegative flag is used here; when set, hints can be bought with fewer than 10
     * coins.
     */
    private ConfigData config;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        hintView1	=	(TextView)findViewById(R.id.txt_hint_1);
        hintView2	= (TextView)findViewById(R.id.txt_hint_2);
        hintButton1	=	(Button)findViewById(R.id.btn_hint_1);
        hintButton2	=	(Button)findViewById(R.id.btn_hint_2);
        this.prefs	=	this.getSharedPreferences("RiddlesWord", MODE_PRIVATE);

        // The language code defaults to "En". Together with a per-language flag such as
        // "Languagede", it picks which level file is read.
        String lang= prefs.getString("Language", "En");


        // A known language loads its own file only when its flag is true; e.g. "De" with the flag
        // set loads "levels_de". Otherwise, and for any unknown code, the default "levels" file is
        // used.
        switch (lang) {
            case "De":
                if(prefs.getBoolean("Languagede", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_de");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");

                break;
            case "En":
                if(prefs.getBoolean("Languageen", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_en");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");

                break;
            case "It":
                if(prefs.getBoolean("Languageit", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_it");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");

                break;
            case "Fr":
                if(prefs.getBoolean("Languagefr", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_fr");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");
                break;
            case "Es":
                if(prefs.getBoolean("Languagees", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_es");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");

                break;
            case "Pt":
                if(prefs.getBoolean("Languagept", false))
                    config = JsonProcessor.readConfig(HintActivity.this, "levels_pt");
                else
                    config = JsonProcessor.readConfig(HintActivity.this,"levels");

                break;
            default:
                config = JsonProcessor.readConfig(HintActivity.this, "levels");
        }

        Typeface myCustomFont= Typeface.createFromAsset(getContext().getAssets(),"Font/game_font.ttf");

        // The starting intent must carry extras, and a missing "hint_level" reads as 0.
        hintLevel = this.getIntent().getExtras().getInt("hint_level");
        hints = (ArrayList<String>)this.getIntent().getExtras().getSerializable("HintIntentKey");

        // A level other than the last processed one starts fresh: index reset to 0 and the level
        // recorded, so reopening the screen for that same level keeps bought hints.
        if (getHintLevelProcessed()!=hintLevel){
            //set hint index to 0
            //set hint level processed

            setHintIndex(0);
            setHintLevel(hintLevel);

            //enable hint 1
            // disable hint 2
            hintButton1.setEnabled(true);
            hintButton2.setEnabled(false);
            hintButton2.setBackgroundResource(R.drawable.button_shape_disabled);

        }
        else{
            // Index 0 means no hint bought, 1 means the first and 2 means both. The bought hint
            // texts are shown again and only the next unbought button stays enabled. Any other
            // value matches no case and leaves the layout's defaults.
            switch (getHintLastIndex()) {
                case 0:
                    //enable hint 1
                    // disable hint 2
                    hintButton1.setEnabled(true);
                    hintButton1.setBackgroundResource(R.drawable.button_shape);

                    hintButton2.setEnabled(false);
                    hintButton2.setBackgroundResource(R.drawable.button_shape_disabled);

                    break;
                case 1:
                    //disable hint 1
                    // enable hint 2

                    hintButton1.setEnabled(false);
                    hintButton1.setBackgroundResource(R.drawable.button_shape_disabled);
                    hintButton2.setEnabled(true);
                    hintButton2.setBackgroundResource(R.drawable.button_shape);

                    hintView1.setText(getResources().getString(R.string.txt_hint) + " " +
                        (hints.get(0) != null ? hints.get(0) : ""));
                    break;
                case 2:
                    //disable hint 1
                    // disable hint 2
                    hintButton1.setEnabled(false);
                    hintButton1.setBackgroundResource(R.drawable.button_shape_disabled);
                    hintButton2.setEnabled(false);
                    hintButton2.setBackgroundResource(R.drawable.button_shape_disabled);

                    hintView1.setText(getResources().getString(R.string.txt_hint) + " " +
                        (hints.get(0) != null ? hints.get(0) : ""));
                    hintView2.setText(getResources().getString(R.string.txt_hint) + " " +
                        (hints.get(1) != null ? hints.get(1) : ""));
                    break;
            }
        }


        cancelButton= (Button)findViewById(R.id.btn_hint_cancel);
        cancelButton.setTypeface(myCustomFont);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Result code 5 goes back to the caller here and also on back press.
                setResult(5);
                finish();
            }
        });

        hintButton1.setTypeface(myCustomFont);
        hintButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The check and the charge both use 10 coins. With allowNegative the charge still
                // runs, e.g. a balance of 4 becomes -6.
                if(config.isAllowNegative() || (getMoney()>=10)) {
                    hintView1.setText(getResources().getString(R.string.txt_hint) + " " +
                        (hints.get(0) != null ? hints.get(0) : ""));
                    hintButton1.setEnabled(false);
                    hintButton1.setBackgroundResource(R.drawable.button_shape_disabled);
                    hintButton2.setEnabled(true);
                    hintButton2.setBackgroundResource(R.drawable.button_shape);

                    // Storing index 1 makes a reopen of this level show the first hint as bought
                    // and enable only the second button.
                    setHintIndex(1);
                    modifyMoney(-10);
                }
                else{
                    Toast.makeText(getContext(),
                                   "Not enough coins",
                                   Toast.LENGTH_SHORT).show();
                }
            }
        });


        hintButton2.setTypeface(myCustomFont);
        hintButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same coin rule as the first button. This button is enabled only after
                // the first hint is bought, so hint 1 cannot be bought before hint 0.
                if(config.isAllowNegative() || (getMoney()>=10)) {
                    hintView2.setText(getResources().getString(R.string.txt_hint) + " " +
                        (hints.get(1) != null ? hints.get(1) : ""));

                    hintButton2.setEnabled(false);
                    hintButton2.setBackgroundResource(R.drawable.button_shape_disabled);

                    // Index 2 marks both hints bought; on reopening, both texts are restored and
                    // both buttons are disabled.
                    setHintIndex(2);

                    modifyMoney(-10);
                }
                else{
                    Toast.makeText(getContext(),
                        "Not enough coins",
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected HintActivity getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        setResult(5);
        finish();
    }

    /**
     * Records which level the stored hint index belongs to. Because commit writes synchronously, a
     * quick reopen of the screen reads the new value.
     */
    public	void setHintLevel(int level){
        SharedPreferences.Editor editPrefs=prefs.edit();
        editPrefs.putInt("HintLevelProcessed", level);
        editPrefs.commit();

    }

    private int getHintLevelProcessed(){
        return	prefs.getInt("HintLevelProcessed", 0);
    }

    private int getHintLastIndex(){
        return	prefs.getInt("HintLastIndex", 0);
    }

    public	int	getMoney(){
        return	prefs.getInt("Money", 0);
    }

    public	void setHintIndex(int index){
        SharedPreferences.Editor editPrefs=prefs.edit();
        editPrefs.putInt("HintLastIndex", index);
        editPrefs.commit();
    }

    /**
     * Uses the same read-add-write on "Money" in "RiddlesWord" as the install screen, so both
     * screens change one balance; e.g. 30 with -10 stores and returns 20.
     */
    public	int	modifyMoney(int amount){
        int	money	=	prefs.getInt("Money", 0)	+	amount;
        SharedPreferences.Editor editPrefs=prefs.edit();
        editPrefs.putInt("Money", money);
        editPrefs.commit();

        return money;
    }

}
