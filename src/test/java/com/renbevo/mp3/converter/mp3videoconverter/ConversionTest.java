package com.renbevo.mp3.converter.mp3videoconverter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.mpatric.mp3agic.Mp3File;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import unnamed.ConvertTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The queue, the page's calls through the Stats plugin (as cordova.exec makes them) and the MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Stats.isStarted = false;
        Stats.isRunning = false;
        activity = Host.launch(null).get();
    }

    @Test
    public void convertsAQueuedVideoIntoATaggedMp3() throws Exception {
        queue("clip.mp4", "copy");
        page("ready");
        assertEquals("javascript:startconvert(\"-i input.mp4 -acodec libmp3lame -vn -loglevel debug -c:a copy -strict -2 output.mp3\","
                + "\"file://" + Host.storage("Movies/clip.mp4").getPath() + "\",\"input.mp4\",\"Music/clip.mp3\");", startedScript());

        page("duration", 120000);
        page("progress", 30000);
        assertEquals(25, notification().extras.getInt(Notification.EXTRA_PROGRESS));

        activity.findViewById(R.id.music_dir).performClick();
        shadowOf(activity.getMainLooper()).idle();
        page("done", Base64.encodeToString(Host.mp3(null), Base64.NO_WRAP), "Music/clip.mp3");
        Host.idleUntil(() -> activity.getConversionQueue().getQueueSize() == 0, 20000);
        Mp3File mp3 = new Mp3File(Host.storage("Music/clip.mp3").getPath());
        assertNotNull(mp3.getId3v2Tag().getAlbumImage());
        assertFalse(Host.storage("Music/clip.mp3.bk").exists());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_mp3)).getAdapter().getCount());
        assertEquals("Converting are done", notification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(Stats.isRunning);
    }

    @Test
    public void aFailedCopyRetriesOnceAt128kThenAnErrorDropsTheTask() throws Exception {
        queue("it's \"live\" \\ 1.mp4", "copy");
        page("ready");
        assertTrue(startedScript().endsWith(",\"input.mp4\",\"Music/it\\u0027s \\u0022live\\u0022 \\u005c 1.mp3\");"));

        page("retry");
        Host.idleUntil(() -> lastScript().contains(" -ab 128k "), 5000);
        evaluate("retried");
        page("retry");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("retried", lastScript());

        page("error");
        Host.idleUntil(() -> activity.getConversionQueue().getQueueSize() == 0, 5000);
        assertEquals("Could not convert it's \"live\" \\ 1", ShadowToast.getTextOfLatestToast());
        assertFalse(Stats.isRunning);
    }

    private void queue(String name, String bitrate) throws Exception {
        ConvertTask task = new ConvertTask();
        task.file = Host.storage("Movies/" + name);
        task.file.getParentFile().mkdirs();
        Files.write(task.file.toPath(), new byte[]{1, 2, 3});
        task.bitrate = bitrate;
        task.outputName = "Music/" + name.substring(0, name.lastIndexOf('.')) + ".mp3";
        activity.getConversionQueue().enqueue(task);
    }

    /** Calls the Stats plugin as the page's cordova.exec does. */
    private void page(String action, Object... args) {
        StringBuilder json = new StringBuilder("[");
        for (Object arg : args) {
            if (json.length() > 1) json.append(',');
            json.append(arg instanceof String ? "\"" + arg + "\"" : arg);
        }
        ((SystemWebView) activity.findViewById(R.id.js)).getCordovaWebView().getPluginManager()
                .exec("Stats", action, "Stats" + action, json.append(']').toString());
    }

    private String startedScript() throws Exception {
        Host.idleUntil(() -> lastScript() != null && lastScript().startsWith("javascript:startconvert("), 10000);
        return lastScript();
    }

    private String lastScript() {
        return shadowOf((WebView) activity.findViewById(R.id.js)).getLastEvaluatedJavascript();
    }

    private void evaluate(String script) {
        ((WebView) activity.findViewById(R.id.js)).evaluateJavascript(script, null);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }
}
