package com.renbevo.mp3.converter.mp3videoconverter;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import libraryserver.LibraryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void downloadsAndUnpacksTheLibraryThenLoadsThePage() throws Exception {
        final MainActivity activity = Host.launch(LibraryServer.start()).get();
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 120000);

        assertEquals("file:///android_asset/www/index.html", Host.loadedPage(activity));
        assertArrayEquals(Files.readAllBytes(new File("node_modules/ffmpeg.js/ffmpeg-worker-mp4.js").toPath()),
                Files.readAllBytes(Host.storage(".mp3converter/ffmpeg.js").toPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_load_file).getVisibility());
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void unpacksTheDownloadedLibraryOnlyOnceStorageIsAllowed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_url", LibraryServer.start()).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent permissionRequest = shadowOf(activity).getNextStartedActivity();
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
        assertFalse(Host.storage(".mp3converter/ffmpeg.js").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.buildActivity(DexterActivity.class, permissionRequest).setup();
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 120000);
        assertEquals(10323185, Host.storage(".mp3converter/ffmpeg.js").length());
    }
}
