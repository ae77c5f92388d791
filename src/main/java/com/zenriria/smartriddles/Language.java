/*
 * Lets the player pick the riddle language from a screen of flag buttons, built at runtime from
 * flags stored in the "RiddlesWord" shared preferences. onCreate reads how many slots to lay out,
 * fills them two per row in a fixed language order, and wires each visible flag to store its
 * language code. Picking a flag also removes the saved removed and revealed letters, then restarts
 * MainActivity. The reset button sets the language back from the stored default locale. The back
 * button just closes the screen.
 */
package com.zenriria.smartriddles;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Each language tap, and each reset, talks to the rest of the app only through the "Language",
 * "RemovedLetters" and "RevealedLetters" preference keys, followed by a restart of MainActivity.
 */
public class Language extends Activity implements AppConstants {


    /**
     * Opened once in onCreate; every listener below reads from this same instance.
     */
    SharedPreferences prefs;
    /**
     * A single editor created in onCreate and shared by all click listeners; each handler commits
     * its own edits before starting MainActivity.
     */
    SharedPreferences.Editor editor;
    /**
     * Looked up from the inflated layout after the flag grid is built, so both ids must exist in
     * activity_language.
     */
    Button backButton, resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Must run before setContentView's neighbours below read "Json_num" or any
        // "Language<code>" flag, since every lookup goes through this private store.
        prefs = getSharedPreferences("RiddlesWord", MODE_PRIVATE);


        setContentView(R.layout.activity_language);

        // Created once here rather than per click; edits left uncommitted by one handler would be
        // written by the next commit on this editor.
        editor = prefs.edit();



        // Container for the generated rows; nothing is added to it when the slot count is zero.
        LinearLayout langLayout = (LinearLayout)findViewById(R.id.button_layout);

        // Number of flag slots to lay out, default 0 when the key is missing; with 0 the loop
        // below builds no rows and only the back and reset buttons remain.
        int languageCount=prefs.getInt("Json_num",0);
        // buttonCount numbers the slots from 1 and becomes the id of each shown button; the six
        // xxDone markers make sure each language is placed at most once across all slots.
        int buttonCount=1,enDone=0,esDone=0,ptDone=0,deDone=0,frDone=0,itDone=0;

        // Two flag buttons per row, so round up to an even count
        if(languageCount%2!=0){languageCount++;}
        // Each pass builds one row of two slots; for example Json_num 3 becomes 4, giving 2 rows
        // and 4 slots.
        for(int i = 1; i<=(languageCount/2); i++) {
            LinearLayout buttonRow = new LinearLayout(this);
            // Rows fill the width; the 70-pixel bottom margin below spaces the rows apart
            // vertically.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            rowLp.bottomMargin=70;
            buttonRow.setLayoutParams(rowLp);
            // Exactly two slots per row, even when fewer languages are enabled than slots exist.
            for (int j = 0; j<2; j++) {
                final Button langButton = new Button(this);
                LinearLayout buttonLayout = new LinearLayout(this);
                // Width 0 with a weight lets the row share out its width; both slots carry 0.3, so
                // they split the row in equal halves.
                LinearLayout.LayoutParams buttonRowLp = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                buttonRowLp.weight = 0.3f;
                buttonRowLp.gravity = Gravity.CENTER;

                buttonLayout.setLayoutParams(buttonRowLp);
                buttonLayout.setGravity(Gravity.CENTER);


                // Slots start hidden and blank; a slot that finds no language left stays
                // INVISIBLE, keeps its space in the row, and gets no id or click listener.
                langButton.setVisibility(View.INVISIBLE);
                langButton.setText("");
                langButton.setGravity(Gravity.CENTER);


                // setBackground only exists from API 16 (Jelly Bean), so older devices take the
                // setBackgroundDrawable branch; both branches pick languages the same way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    // Languages are tried in the fixed order en, es, pt, de, fr, it; a language is
                    // placed if its "Language<code>" flag is true (true when absent) and it has
                    // not been placed yet. With all flags true and 4 slots, en, es, pt and de are
                    // shown while fr and it get no slot, because only Json_num rounded up limits
                    // how many appear.
                    if((prefs.getBoolean("Languageen",true)) && enDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.united_kingdom70));
                        enDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // Language codes are stored capitalised ("En", "Es", ...),
                                // matching what the reset handler writes.
                                editor.putString("Language","En");
                                // Putting null for a key removes it from the preferences, so the
                                // previous language's letter progress is dropped.
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                // commit writes synchronously, so MainActivity sees the new
                                // language as soon as it starts.
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                // getActivity() is needed because inside the anonymous listener
                                // this refers to the listener, not the activity.
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                // With CLEAR_TOP, any activities above an existing MainActivity in
                                // the task are closed, so the user lands on a main screen that
                                // reads the new language.
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                // Also closes this screen in case it is not among the activities
                                // that CLEAR_TOP removes.
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagees",true))  && esDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.spain70));
                        esDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                editor.putString("Language","Es");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagept",true))  && ptDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.portugal70));
                        ptDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                editor.putString("Language","Pt");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagede",true))  && deDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.germany70));
                        deDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                editor.putString("Language","De");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagefr",true))  && frDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.france70));
                        frDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                editor.putString("Language","Fr");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languageit",true))  && itDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.italy70));
                        itDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                editor.putString("Language","It");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }
                } else {

                    // Same selection chain and click behaviour as the pre-Jelly Bean branch above;
                    // only the background call differs, so changes to one branch must be mirrored
                    // in the other.
                    if((prefs.getBoolean("Languageen",true)) && enDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        // Each flag uses its own drawable; the order of these else-if tests
                        // decides which flag lands in which slot.
                        langButton.setBackground(getResources().getDrawable(R.drawable.united_kingdom70));
                        enDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","En");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagees",true)) && esDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackground(getResources().getDrawable(R.drawable.spain70));
                        esDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","Es");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagept",true)) && ptDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackground(getResources().getDrawable(R.drawable.portugal70));
                        ptDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","Pt");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagede",true)) && deDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackground(getResources().getDrawable(R.drawable.germany70));
                        deDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","De");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();

                            }
                        });
                    }else if((prefs.getBoolean("Languagefr",true)) && frDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackground(getResources().getDrawable(R.drawable.france70));
                        frDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","Fr");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();
                            }
                        });
                    }else if((prefs.getBoolean("Languageit",true)) && itDone==0) {
                        langButton.setId(buttonCount);
                        langButton.setVisibility(View.VISIBLE);
                        langButton.setBackground(getResources().getDrawable(R.drawable.italy70));
                        itDone=1;
                        langButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                editor.putString("Language","It");
                                editor.putString("RemovedLetters",null);
                                editor.putString("RevealedLetters",null);
                                editor.commit();

                                Log.d("Language_activity",""+prefs.getString("Language"," "));
                                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainIntent);
                                finish();
                            }
                        });
                    }
                }

                // The button is wrapped in its own weighted layout so it can stay centred in its
                // half of the row whatever size the flag drawable has.
                buttonLayout.addView(langButton);
                buttonRow.addView(buttonLayout);
                // Incremented for hidden slots too, so shown ids can have gaps; for example, with
                // en disabled and only es shown, the first slot gets id 1 and holds Spain.
                buttonCount++;
            }

            // A row is added only after both of its slots are filled, keeping rows in
            // top-to-bottom build order.
            langLayout.addView(buttonRow);
        }


        backButton = (Button) findViewById(R.id.back_button);
        resetButton = (Button) findViewById(R.id.reset_button);


        // Leaves the language unchanged and just closes this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Restores the language from "Default_locale" and clears letter progress only if that
        // actually changes the language.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Language_activity","default locale:"+prefs.getString("Default_locale",""));
                // The language is read before any edit so it can be compared after the commit
                // below.
                String language = prefs.getString("Language", "");

                // Known two-letter lowercase locales are mapped to the capitalised codes the flag
                // buttons store; for example "de" becomes "De".
                if(prefs.getString("Default_locale","").equals("en")){
                    editor.putString("Language","En");
                }else if(prefs.getString("Default_locale","").equals("de")){
                    editor.putString("Language","De");
                }else if(prefs.getString("Default_locale","").equals("pt")){
                    editor.putString("Language","Pt");
                }else if(prefs.getString("Default_locale","").equals("es")){
                    editor.putString("Language","Es");
                }else if(prefs.getString("Default_locale","").equals("fr")) {
                    editor.putString("Language", "Fr");
                }else if(prefs.getString("Default_locale","").equals("it")) {
                    editor.putString("Language", "It");
                }else{
                    // Any other locale, or the empty default when the key is missing, is stored as
                    // is; "ja" would be saved as "ja".
                    editor.putString("Language",prefs.getString("Default_locale",""));
                }


                // Committing first lets the comparison below read the new value back from prefs.
                editor.commit();
                // Letters removed or revealed in the old language's puzzle don't apply to the new one
                if (!language.equals(prefs.getString("Language", ""))) {
                    editor.putString("RemovedLetters",null);
                    editor.putString("RevealedLetters",null);
                    editor.commit();
                }
                // Restarts the main screen the same way the flag buttons do; unlike them this
                // handler calls no finish() and relies on CLEAR_TOP to close this screen when it
                // sits above MainActivity.
                Intent mainIntent=new Intent(getActivity(),MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            }
        });
    }



    /**
     * Gives the anonymous click listeners a way to pass this activity as the Context for their
     * Intents.
     */
    private Language getActivity() {
        return this;
    }

}
