package com.belrerix.vokacom.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Records app events (the Const event names) with their time in the app's log file, asaase.log in
 * the files directory.
 */
public class AsaaseLog {
    public static final String FILE_NAME = "asaase.log";

    public static void write(Context context, String event) {
        String line = Utils.getDateTime() + " " + event + "\n";
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("AsaaseLog", "Log write failed: " + e);
        }
    }
}
