package com.renbevo.mp3.converter.mp3videoconverter;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as Android would, with the permissions granted as a user tapping Allow.
 */
public class Host {

    /**
     * With a library URL the app downloads the converter library from it; without one the library
     * is already in place and the page loads at once.
     */
    public static ActivityController<MainActivity> launch(String libraryUrl) throws IOException {
        // Granted before the activity starts, so it makes no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        if (libraryUrl != null) {
            // commit, not apply, so the URL is on disk before the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("library_url", libraryUrl).commit();
        } else {
            // An empty file at this path is enough for the app to treat the library as in place.
            File library = storage(".mp3converter/ffmpeg.js");
            library.getParentFile().mkdirs();
            library.createNewFile();
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Wall-clock deadline, since the awaited work may run on other threads, not only the
        // looper.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Gives other threads time between passes.
            Thread.sleep(50);
        }
    }

    public static String loadedPage(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.js)).getLastLoadedUrl();
    }

    /** An ID3v2 tag, with the cover if one is given, and MPEG-1 layer III frames, as ffmpeg writes them. */
    public static byte[] mp3(byte[] cover) throws Exception {
        // Only title and optional cover are set; the frames below carry no audio.
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("clip");
        if (cover != null) tag.setAlbumImage(cover, "image/png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        // Twenty frames; each is 144 × 128000 / 44100 = 417.96 bytes, rounded down to 417 for an
        // unpadded frame.
        for (int i = 0; i < 20; i++) {
            // 128 kbit/s at 44.1 kHz: 417 bytes a frame.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame);
        }
        return out.toByteArray();
    }
}
