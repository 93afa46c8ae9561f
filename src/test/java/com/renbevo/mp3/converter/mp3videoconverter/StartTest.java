/*
 * Starts the app against a library download and checks each way it can end. A good download is
 * unpacked into external storage before the page loads. Unpacking waits until storage permission
 * is granted. A cut-off, missing or unreachable download leaves an error toast and no library.
 * Host.idleUntil runs the main looper while the download proceeds, with generous time limits.
 */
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
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import libraryserver.LibraryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void downloadsAndUnpacksTheLibraryThenLoadsThePage() throws Exception {
        // LibraryServer.start returns the URL the app downloads from; Host.launch stores it as the
        // library URL and grants the permissions first.
        final MainActivity activity = Host.launch(LibraryServer.start()).get();
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 120000);

        assertEquals("file:///android_asset/www/index.html", Host.loadedPage(activity));
        // The unpacked file must equal the worker script byte for byte, so a partial or wrongly
        // decoded unpack fails here.
        assertArrayEquals(Files.readAllBytes(new File("node_modules/ffmpeg.js/ffmpeg-worker-mp4.js").toPath()),
                Files.readAllBytes(Host.storage(".mp3converter/ffmpeg.js").toPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_load_file).getVisibility());
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void unpacksTheDownloadedLibraryOnlyOnceStorageIsAllowed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_url", LibraryServer.start()).commit();
        // Built directly, not through Host.launch, so no permission is granted and the app has to
        // ask for it.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next started activity is the permission request; it is kept so it can be answered
        // after the grant below.
        Intent permissionRequest = shadowOf(activity).getNextStartedActivity();
        // The download goes ahead without the permission; once its dialog closes, the library must
        // still not exist.
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
        assertFalse(Host.storage(".mp3converter/ffmpeg.js").exists());
        // Without the permission, the folder could not be made at the start.
        Host.storage(".mp3converter").delete();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Starting DexterActivity with the captured request lets it see the permissions now
        // granted and answer MainActivity, which only then unpacks and loads the page.
        Robolectric.buildActivity(DexterActivity.class, permissionRequest).setup();
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 120000);
        // Expected length in bytes of the unpacked library.
        assertEquals(10323185, Host.storage(".mp3converter/ffmpeg.js").length());
    }

    @Test
    public void aBrokenOrFailedDownloadShowsTheErrorAndLeavesNoLibrary() throws Exception {
        LibraryServer.start();
        // Only the first 200000 bytes of the archive are served, so the body ends partway through
        // the file.
        final byte[] cut = Arrays.copyOf(Files.readAllBytes(new File("target/ffmpeg.xz").toPath()), 200000);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ffmpeg.xz", exchange -> {
            // A length of 0 makes the server send the body chunked, so the client gets no expected
            // size and only the broken archive reveals the cut.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cut);
            }
        });
        server.start();
        // The bind above used port 0, so the system chose a free port, which is read back here.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The download breaks off mid-file, the server answers Not Found, then the server is gone.
        for (String path : new String[]{"/ffmpeg.xz", "/missing.xz", "/ffmpeg.xz"}) {
            // Each pass launches a fresh activity with the stored URL replaced; "/missing.xz"
            // matches no context, so the server answers 404.
            final MainActivity activity = Host.launch(url + path).get();
            Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 60000);
            assertEquals("Could not download the converter library", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, activity.findViewById(R.id.pb_load_file).getVisibility());
            assertFalse(Host.storage(".mp3converter/ffmpeg.js").exists());
            assertNull(Host.loadedPage(activity));
            // Clearing the toasts means the next pass waits for its own toast, not this one.
            ShadowToast.reset();
            // The server stops after the 404 case, so the last request cannot connect at all.
            if (path.startsWith("/missing")) server.stop(0);
        }
    }
}
