package com.renbevo.mp3.converter.mp3videoconverter;

import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import libraryserver.LibraryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void downloadsAndUnpacksTheLibraryThenLoadsThePage() throws Exception {
        final MainActivity activity = Host.launch(LibraryServer.start());
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 120000);

        assertEquals("file:///android_asset/www/index.html", Host.loadedPage(activity));
        assertArrayEquals(Files.readAllBytes(new File("node_modules/ffmpeg.js/ffmpeg-worker-mp4.js").toPath()),
                Files.readAllBytes(Host.storage(".mp3converter/ffmpeg.js").toPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_load_file).getVisibility());
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }
}
