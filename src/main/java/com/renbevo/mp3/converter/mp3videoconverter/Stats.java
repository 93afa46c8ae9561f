package com.renbevo.mp3.converter.mp3videoconverter;

import android.os.Environment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The converter page's bridge to the app (cordova.exec(..., "Stats", action, args)): it tells
 * when ffmpeg.js is ready and reports each conversion to the callback handler.
 */
public class Stats extends CordovaPlugin {
    /**
     * Static and set from outside; every action but ready calls it, so a null handler throws on
     * them.
     */
    public static Callback callbackHandler;
    // The page has loaded ffmpeg.js.
    public static volatile boolean isStarted;
    // A conversion is under way in the page.
    public static volatile boolean isRunning;

    public interface Callback {
        void onProgress(int position);

        void setDuration(int millis);

        void onDone();

        void retryWithDefaultBitrate();

        void onError();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("ready")) {
            isStarted = true;
        } else if (action.equals("duration")) {
            // Duration and progress arrive in milliseconds: 30000 of 120000 gives 25 percent.
            callbackHandler.setDuration(args.getInt(0));
        } else if (action.equals("progress")) {
            callbackHandler.onProgress(args.getInt(0));
        } else if (action.equals("done")) {
            // args: the MP3's bytes and its path relative to external storage.
            File output = new File(Environment.getExternalStorageDirectory(), args.getString(1));
            // A folder that cannot be made surfaces as the IOException from opening the stream
            // below.
            output.getParentFile().mkdirs();
            try {
                FileOutputStream stream = new FileOutputStream(output);
                stream.write(args.getArrayBuffer(0));
                stream.close();
            } catch (IOException e) {
                // Cleared before the handler runs, so the handler sees the conversion as over.
                isRunning = false;
                callbackHandler.onError();
                callbackContext.error(e.getMessage());
                // Returns early so the page does not also get success after the error.
                return true;
            }
            isRunning = false;
            callbackHandler.onDone();
        } else if (action.equals("retry")) {
            callbackHandler.retryWithDefaultBitrate();
        } else if (action.equals("error")) {
            isRunning = false;
            callbackHandler.onError();
        } else {
            // Unknown actions return false, which Cordova reports back to the page as an invalid
            // action.
            return false;
        }
        callbackContext.success();
        return true;
    }
}
