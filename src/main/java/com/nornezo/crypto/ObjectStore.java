/*
 * Saves and loads one Java-serialised object per named file in the app's private storage, through
 * Context.openFileOutput and openFileInput. save swallows failures while load throws them, so
 * callers of load must handle a missing file, e.g. on first run.
 */
package com.nornezo.crypto;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps a Serializable object in the app's private file of the given name.
 */
public final class ObjectStore {

    private ObjectStore() {
    }

    /**
     * A failure to write is printed and the file is left as it was.
     */
    public static void save(Context context, String name, Serializable object) {
        // Try-with-resources closes the stream on both success and failure.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws when the file is missing or does not hold a readable object.
     */
    public static Object load(Context context, String name)
            throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            // The caller casts the result to the saved type; ClassNotFoundException comes when
            // that class cannot be loaded.
            return in.readObject();
        }
    }
}
