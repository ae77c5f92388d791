package com.zenriria.smartriddles.json;

import android.content.Context;
import android.util.Log;

import com.zenriria.smartriddles.data.ConfigData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonProcessor {

    private static final String TAG = "JsonProcessor";

    /**
     * Reads the bundled levels file "name".json from the assets. A file that cannot be read gives
     * the default settings, so the game still runs.
     */
    public static ConfigData readConfig(Context context, String name) {
        // The name is given without the extension: "level1" reads "level1.json".
        String fileName = name + ".json";
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                Log.d(TAG, "config read from " + fileName);
                // A missing key also gives false.
                return new ConfigData(json.optBoolean("allowNegative", false));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read " + fileName, e);
            // Gives the same settings as a file without the key, so callers cannot tell a failed
            // read from a valid file.
            return new ConfigData(false);
        }
    }
}
