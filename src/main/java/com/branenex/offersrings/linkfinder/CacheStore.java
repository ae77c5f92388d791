package com.branenex.offersrings.linkfinder;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects by key with Java serialization, one file per key in the app's storage.
 */
public class CacheStore {

    /**
     * The key becomes part of a file name after the "offersring_" prefix, so it must be usable as
     * a file name.
     */
    private static File fileFor(Context context, String key) {
        return new File(context.getFilesDir(), "offersring_" + key);
    }

    /**
     * Replaces any earlier file for the key; the whole object graph must be Serializable.
     */
    public static void writeObject(Context context, String key, Object object) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileFor(context, key)));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    /**
     * A key that was never written throws FileNotFoundException, an IOException, rather than
     * returning null.
     */
    public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileFor(context, key)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
