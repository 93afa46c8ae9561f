/*
 * Runs a background thread that starts queued audio conversions one at a time and finishes each
 * one by embedding album art into the resulting MP3. enqueue adds a task to both the pending queue
 * and the tasks vector. Every two seconds the loop polls one pending task, but only when Stats
 * reports started and not running, and hands a command line to MainActivity as a JavaScript call.
 * Stats then reports back through setDuration, onProgress, retryWithDefaultBitrate, onDone or
 * onError, and each of these acts on currentTask. A finished or failed task leaves the tasks
 * vector, which backs getQueueSize and getTask, and notification id 1 carries both the progress
 * and the final done message.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.renbevo.mp3.converter.mp3videoconverter.MainActivity;
import com.renbevo.mp3.converter.mp3videoconverter.R;
import com.renbevo.mp3.converter.mp3videoconverter.Stats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class ConversionQueue extends Thread implements Stats.Callback {
    /**
     * Tasks waiting to start. The loop removes one with poll each time it starts a task, so this
     * queue can be empty while tasks still holds unfinished entries.
     */
    private Queue<ConvertTask> pendingTasks = new LinkedBlockingQueue<>();
    private ConvertTask currentTask;
    /**
     * Set once the current task has been restarted at 128k. It is cleared when a task starts,
     * completes or fails.
     */
    private boolean retried;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every task not yet completed or failed, including the running one, in enqueue order. The
     * queue size and list positions are read from it.
     */
    private Vector<ConvertTask> tasks = new Vector<>();

    /**
     * Notified after each task that reaches onDone, whether tagging succeeded or not; onError does
     * not notify it.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDone();
    }

    /**
     * Registers this object as the one Stats callback handler, so a second queue would replace the
     * first as receiver. MainActivity.getInstance() must already return a live activity. The
     * progress notification opens MainActivity with notify=1 under request code 0.
     */
    public ConversionQueue() {
        Stats.callbackHandler = this;
        notificationManager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(MainActivity.getInstance()).setSmallIcon(R.mipmap.ic_launcher);
        Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("notify", 1);
        intent.putExtras(bundle);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(MainActivity.getInstance(), 0, intent, 0));
    }

    @Override
    public void run() {
        // The loop never exits; an interrupt only cuts one sleep short and logs the exception.
        while (true) {
            // Setting Stats.isRunning right after the poll keeps later passes from starting a
            // second task while this one converts.
            if (Stats.isStarted && !Stats.isRunning) {
                ConvertTask convertTask = pendingTasks.poll();
                if (convertTask != null) {
                    // Drops whatever id 1 showed before, such as a previous done message.
                    notificationManager.cancel(1);
                    retried = false;
                    Stats.isRunning = true;

                    String fileName = convertTask.file.getName();
                    // For clip.mp4 the dot is at index 4, and 4 > 0 with 5 < 8, so ext is mp4. A
                    // name like .mp4 (dot at index 0) or clip. (dot last) leaves ext empty.
                    int extensionIndex = fileName.lastIndexOf(".");
                    String ext = "";
                    if (extensionIndex > 0 && extensionIndex + 1 < fileName.length()) {
                        ext = fileName.substring(extensionIndex + 1);
                    }

                    currentTask = convertTask;
                    currentTask.status = "Converting";
                    String arg;
                    // With bitrate "copy" the audio stream is copied unchanged with -c:a copy. Any
                    // other value is used as kbps, so "192" gives -ab 192k.
                    if (convertTask.bitrate.equals("copy")) {
                        arg = "startconvert(" + jsString("-i input." + ext + " -acodec libmp3lame -vn -loglevel debug -c:a copy -strict -2 output.mp3") + "," + jsString(Uri.fromFile(convertTask.file).toString()) + "," + jsString("input." + ext) + "," + jsString(convertTask.outputName) + ");";
                    } else {
                        arg = "startconvert(" + jsString("-i input." + ext + " -vn -ab " + convertTask.bitrate + "k -acodec libmp3lame -loglevel debug " + " -strict -2 " + "output.mp3") + "," + jsString(Uri.fromFile(convertTask.file).toString()) + "," + jsString("input." + ext) + "," + jsString(convertTask.outputName) + ");";
                    }
                    Log.e("E", arg);
                    // Each part goes through jsString, so the script receives four string
                    // literals: the command, the source file URI, the input name the command
                    // refers to, and the output name.
                    MainActivity.getInstance().runJavascript(arg);
                    notificationBuilder.setContentTitle(fileName);
                    notificationBuilder.setContentText("Converting...");
                    // The builder is shared, so later onProgress updates keep this title and text.
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There is no duplicate check. Enqueuing the same task twice runs it twice, and each
     * completion removes only one matching entry from tasks.
     */
    public void enqueue(final ConvertTask convertTask) {
        pendingTasks.add(convertTask);
        tasks.add(convertTask);
    }

    @Override
    public void onProgress(int position) {
        if (currentTask != null) {
            // Position 30000 of duration 120000 gives 0.25, so progress 25. A zero duration
            // divides by zero in double.
            currentTask.position = position;
            float fraction = (float) ((double) currentTask.position / (double) currentTask.duration);
            currentTask.progress = (int) (fraction * 100f);
            // Stored in whole seconds since the epoch.
            currentTask.lastUpdate = System.currentTimeMillis() / 1000;

            // Maximum 100 in determinate mode, so progress maps directly onto the bar.
            notificationBuilder.setProgress(100, currentTask.progress, false);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    @Override
    public void setDuration(int millis) {
        // Ignored when no task is running. onProgress divides by the value stored here.
        if (currentTask != null)
            currentTask.duration = millis;
    }

    // Writes the source's thumbnail (or the app icon) as album art into the converted file.
    @Override
    public void onDone() {
        // The output is moved aside to .bk and read from there, so mp3agic can write the tagged
        // copy back under the original name.
        if (currentTask != null) {
            File backup = null;
            try {
                ConvertTask task = currentTask;
                File file = new File(Environment.getExternalStorageDirectory(), currentTask.outputName);
                file.renameTo(new File(Environment.getExternalStorageDirectory(), currentTask.outputName + ".bk"));
                // backup is assigned before the Mp3File constructor can throw, so the catch blocks
                // below restore from the .bk path.
                backup = new File(Environment.getExternalStorageDirectory(), currentTask.outputName + ".bk");
                final Mp3File reader = new Mp3File(backup.getAbsolutePath());
                final ID3v2 tag = reader.getId3v2Tag();

                final File finalBackup = backup;
                // Glide's into() must run on the UI thread, so tagging completes in its callbacks
                // there. currentTask stays set until one of those callbacks clears it.
                MainActivity.getInstance().runOnUiThread((new Runnable() {
                    @Override
                    public void run() {
                        // Loads the source file as a bitmap scaled to fit 800x600.
                        Glide.with(MainActivity.getInstance()).load(task.file).asBitmap().listener(new RequestListener<File, Bitmap>() {

                            @Override
                            public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                                e.printStackTrace();
                                Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.mipmap.ic_launcher);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                                tag.setAlbumImage(stream.toByteArray(), "image/jpg");
                                try {
                                    // The save path reads currentTask at the moment the callback
                                    // runs.
                                    reader.save(new File(Environment.getExternalStorageDirectory(), currentTask.outputName).getAbsolutePath());
                                    finalBackup.delete();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    finalBackup.renameTo(new File(Environment.getExternalStorageDirectory(), currentTask.outputName));
                                } catch (NotSupportedException e1) {
                                    e1.printStackTrace();
                                    finalBackup.renameTo(new File(Environment.getExternalStorageDirectory(), currentTask.outputName));
                                }

                                // Removing the task comes first, so an empty tasks vector means
                                // this was the last one. currentTask is cleared before the badge
                                // refresh and the listener call.
                                retried = false;
                                tasks.remove(currentTask);
                                if (tasks.size() == 0)
                                    showDoneNotification();
                                currentTask = null;
                                MainActivity.getInstance().updateQueueBadge();
                                if (listener != null)
                                    listener.onDone();
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide deliver the bitmap to the
                                // SimpleTarget below.
                                return false;
                            }
                        }).override(800, 600).into((new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                                // Quality 75 JPEG keeps the embedded art small. The same
                                // compress-and-save steps as the failure path follow.
                                tag.setAlbumImage(stream.toByteArray(), "image/jpg");
                                try {
                                    reader.save(new File(Environment.getExternalStorageDirectory(), currentTask.outputName).getAbsolutePath());
                                    // The backup is removed only after a successful tag write; on
                                    // failure the untagged backup is moved back under the output name.
                                    finalBackup.delete();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    finalBackup.renameTo(new File(Environment.getExternalStorageDirectory(), currentTask.outputName));
                                } catch (NotSupportedException e) {
                                    e.printStackTrace();
                                    finalBackup.renameTo(new File(Environment.getExternalStorageDirectory(), currentTask.outputName));
                                }
                                retried = false;
                                tasks.remove(currentTask);
                                if (tasks.size() == 0)
                                    showDoneNotification();
                                currentTask = null;
                                MainActivity.getInstance().updateQueueBadge();
                                if (listener != null)
                                    listener.onDone();
                            }
                        }));
                    }
                }));
            } catch (IOException e) {
                e.printStackTrace();
                // The untagged .bk file goes back under the output name, and the task ends as if
                // tagging had finished.
                restoreFile(backup);
            } catch (InvalidDataException e) {
                e.printStackTrace();
                restoreFile(backup);
            } catch (UnsupportedTagException e) {
                e.printStackTrace();
                restoreFile(backup);
            }
        }
    }

    // Puts the untagged backup back under the output name and finishes the task.
    private void restoreFile(File backup) {
        // Runs on whichever thread delivered onDone, unlike the Glide paths, which run on the UI
        // thread.
        File newFile = new File(Environment.getExternalStorageDirectory(), currentTask.outputName);
        backup.renameTo(newFile);
        retried = false;
        tasks.remove(currentTask);
        if (tasks.size() == 0)
            showDoneNotification();
        currentTask = null;
        MainActivity.getInstance().updateQueueBadge();
        if (listener != null)
            listener.onDone();
    }

    /**
     * Called only when the tasks vector is empty. It builds a fresh notification that opens
     * MainActivity with finish=true.
     */
    private void showDoneNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainActivity.getInstance()).setSmallIcon(R.mipmap.ic_launcher);
        Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("finish", true);
        intent.putExtras(bundle);
        // Request code 1 keeps this intent apart from the progress notification's (code 0), which
        // would otherwise be handed back with its notify extra.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(MainActivity.getInstance(), 1, intent, 0));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentText("Converting are done");
        notificationBuilder.setContentTitle(MainActivity.getInstance().getString(com.src.adlib.R.string.app_name));
        notificationManager.cancel(1);
        // Uses the same id 1 as the progress notification, so this one takes its place.
        notificationManager.notify(1, notificationBuilder.build());
    }

    // Restarts the current conversion once with re-encoding at 128k instead of stream copy.
    @Override
    public void retryWithDefaultBitrate() {
        // Runs at most once per task: retried stays true until the task ends or a new one
        // starts.
        if (!retried) {
            retried = true;
            String fileName = currentTask.file.getName();
            int extensionIndex = fileName.lastIndexOf(".");
            String ext = "";
            if (extensionIndex > 0 && extensionIndex + 1 < fileName.length()) {
                ext = fileName.substring(extensionIndex + 1);
            }
            // Setting bitrate to "128" selects the re-encode command below with -ab 128k, and that
            // choice stays on the task.
            currentTask.bitrate = "128";
            String arg;
            if (currentTask.bitrate.equals("copy")) {
                arg = "startconvert(" + jsString("-i input." + ext + " -acodec libmp3lame -vn -loglevel debug -c:a copy -strict -2 output.mp3") + "," + jsString(Uri.fromFile(currentTask.file).toString()) + "," + jsString("input." + ext) + "," + jsString(currentTask.outputName) + ");";
            } else {
                arg = "startconvert(" + jsString("-i input." + ext + " -vn -ab " + currentTask.bitrate + "k -acodec libmp3lame -loglevel debug " + " -strict -2 " + "output.mp3") + "," + jsString(Uri.fromFile(currentTask.file).toString()) + "," + jsString("input." + ext) + "," + jsString(currentTask.outputName) + ");";
            }
            Log.e("E", arg);
            // The new startconvert call reuses the same output name, so a successful retry ends in
            // onDone like a first attempt.
            MainActivity.getInstance().runJavascript(arg);
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Snackbar is built on the UI thread and shows R.string.cantcopy over the
                    // activity's content view.
                    Snackbar.make(MainActivity.getInstance().findViewById(android.R.id.content), R.string.cantcopy, Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onError() {
        // Toast and cleanup run later on the UI thread, while cancel(1) runs immediately on the
        // calling thread. Unlike onDone, this shows no done notification and does not call the
        // listener.
        if (currentTask != null) {
            final ConvertTask task = currentTask;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String fileName = task.file.getName();
                    int extensionIndex = fileName.lastIndexOf(".");
                    String name = fileName;
                    // song.mp4 gives song, while .mp4, with its dot at index 0, keeps the whole
                    // name.
                    if (extensionIndex > 0) {
                        name = fileName.substring(0, extensionIndex);
                    }
                    Toast.makeText(MainActivity.getInstance(), String.format(MainActivity.getInstance().getString(R.string.error), name), Toast.LENGTH_LONG).show();
                    retried = false;
                    // This reads currentTask when the runnable runs, not the captured task.
                    tasks.remove(currentTask);
                    currentTask = null;
                    MainActivity.getInstance().updateQueueBadge();
                }
            });
            notificationManager.cancel(1);
        }
    }

    /**
     * Counts every unfinished task, including the running one, not just those still pending.
     */
    public int getQueueSize() {
        return tasks.size();
    }

    // Returns the value as a double-quoted JavaScript string literal.
    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '%'
                    || c == (char) 0x2028 || c == (char) 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * The position indexes the tasks vector in enqueue order. An out-of-range position throws
     * ArrayIndexOutOfBoundsException.
     */
    public ConvertTask getTask(int position) {
        return tasks.get(position);
    }
}
