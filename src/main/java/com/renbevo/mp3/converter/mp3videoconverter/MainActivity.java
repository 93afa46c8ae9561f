/*
 * Hosts a video-to-MP3 converter screen: it swaps a video or music list fragment, previews a
 * picked file in a dialog, and enqueues a conversion task with the chosen bitrate on a
 * ConversionQueue whose progress a polled dialog shows. On first start it fetches an xz-compressed
 * ffmpeg.js over OkHttp, decompresses it into a hidden folder on external storage, and only then
 * loads the Cordova web view's launch page. runJavascript lets other code evaluate script in that
 * page. The copy needs both the decompressing stream from the network callback and the storage
 * grant from the permission callback, so each path calls downloadFfmpeg and the second one to
 * arrive starts it. A static instance set in onCreate is how dialogs and other classes reach the
 * activity.
 */
package com.renbevo.mp3.converter.mp3videoconverter;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import unnamed.BaseActivity;
import unnamed.AdLoader;
import unnamed.ConvertTask;
import unnamed.ConversionQueue;
import unnamed.VideoListFragment;
import unnamed.MusicListFragment;

public class MainActivity extends BaseActivity {
    /**
     * Cordova web view wrapping the SystemWebView with id js; it loads launchUrl once ffmpeg.js is
     * on disk and runs scripts passed to runJavascript.
     */
    private CordovaWebViewImpl webView;

    /**
     * Decompressing stream over the downloaded body, set on the OkHttp callback thread, drained by
     * the copy thread in downloadFfmpeg, then set to null after a successful copy.
     */
    private XZCompressorInputStream ffmpegStream;
    /**
     * Set from the Dexter callback when WRITE_EXTERNAL_STORAGE is granted; onResponse reads it to
     * decide whether the copy can start yet.
     */
    private boolean storagePermissionGranted;
    /**
     * Latches on the first copy start so that the two callers of downloadFfmpeg cannot both write
     * ffmpeg.js.
     */
    private boolean downloadStarted;
    private ConversionQueue conversionQueue;
    /**
     * Launch URL parsed from the Cordova config in onCreate, kept for the copy thread, which loads
     * it after ffmpeg.js is written.
     */
    private String launchUrl;
    private ShareActionProvider shareActionProvider;
    /**
     * Toolbar queue item found in onCreateOptionsMenu; updateQueueBadge draws the task count on
     * it.
     */
    private MenuItem queueMenuItem;
    private AdLoader adLoader;
    /**
     * Set to the current activity at the top of onCreate; getInstance returns it so dialogs, the
     * Snackbar action and other classes reach the live activity.
     */
    private static MainActivity instance;

    /**
     * Request code for the file chooser started from the open menu item; onActivityResult handles
     * only results carrying this code.
     */
    private static int openFileRequestCode = 57324;
    private OkHttpClient httpClient = new OkHttpClient();

    public static MainActivity getInstance() {
        return instance;
    }


    /**
     * Builds a preview dialog for the picked file with a thumbnail, a looping player without
     * controls and a bitrate spinner; the player lives only as long as the dialog, since any
     * dismissal stops and releases it.
     */
    private void showConvertDialog(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        final View convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.layout_convert, null);

        Glide.with(MainActivity.getInstance()).load(Uri.fromFile(file)).centerCrop().into((ImageView) convertView.findViewById(R.id.convert_thumb));

        builder.setView(convertView);

        String fileName = file.getName();
        // The extension is stripped for the title only when the dot is not the first character, so
        // "clip.mp4" shows as "clip" while ".hidden" stays whole.
        int extIndex = fileName.lastIndexOf(".");
        if (extIndex > 0) fileName = fileName.substring(0, extIndex);

        builder.setTitle(String.format(getString(R.string.title_convert), fileName));
        final Spinner spinner = (Spinner) convertView.findViewById(R.id.convert_spinner);
        spinner.setAdapter(new ArrayAdapter<String>(MainActivity.getInstance(), android.R.layout.simple_list_item_1, new String[]{"Copy", "32 Kbit/s", "64 Kbit/s", "128 Kbit/s", "192 Kbit/s", "256 Kbit/s", "320 Kbit/s"}));
        spinner.setSelection(0);

// Create a default TrackSelector
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();
        // A new player is built for each dialog, using the adaptive track selector and default
        // load control made above.
        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(MainActivity.getInstance()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        PlayerView playerView = (PlayerView) convertView.findViewById(R.id.player_view);
        // With the built-in controller hidden, the play_or_not image is the only way to start and
        // stop the preview.
        playerView.setUseController(false);
        // Bind the player to the view.
        playerView.setPlayer(player);
        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
// Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainActivity.getInstance(),
                Util.getUserAgent(MainActivity.getInstance(), "testplayer"), bandwidthMeter);
// This is the MediaSource representing the media to be played.
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
// Prepare the player with the source.


        player.prepare(new LoopingMediaSource(audioSource));


        convertView.findViewById(R.id.play_or_not).setOnClickListener(new View.OnClickListener() {
            // Per-listener flag, starting false, tracking whether the preview is playing; each
            // click flips it.
            private boolean isPlaying;


            @Override
            public void onClick(View view) {
                if (isPlaying) {
                    player.setPlayWhenReady(false);
                    // Seeking to 0 makes the next play start from the beginning, and the thumbnail
                    // is shown again over the stopped player.
                    player.seekTo(0);
                    convertView.findViewById(R.id.convert_thumb).setVisibility(View.VISIBLE);
                    isPlaying = false;
                    ((ImageView) convertView.findViewById(R.id.play_or_not)).setImageResource(R.mipmap.play_icon);
                } else {
                    player.setPlayWhenReady(true);

                    convertView.findViewById(R.id.convert_thumb).setVisibility(View.GONE);
                    isPlaying = true;
                    ((ImageView) convertView.findViewById(R.id.play_or_not)).setImageResource(R.mipmap.play_stop);
                }

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog owns the player: it is stopped and released here on any dismissal,
                // including the one the convert button triggers.
                player.stop();
                player.release();

            }
        });
        // The convert listener is attached after create so it can reference the dialog it
        // dismisses.
        final AlertDialog dialog = builder.create();
        dialog.show();

        convertView.findViewById(R.id.btn_convert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The label becomes the bitrate string: "320 Kbit/s" gives "320" and "Copy" gives
                // "copy".
                String bitrate = spinner.getSelectedItem().toString().replace(" Kbit/s", "").toLowerCase();
                startConversion(file, bitrate);
            }
        });

    }


    /**
     * Announces the conversion with a Snackbar whose Show action opens the queue dialog, then
     * enqueues a ConvertTask and refreshes the toolbar badge so its count includes the new task.
     */
    private void startConversion(final File file, String bitrate) {
        Log.e("E", "uri: " + Uri.fromFile(file).toString());
        String fileName = file.getName();
        int extIndex = fileName.lastIndexOf(".");
        // Unlike the dialog title, names ending in a dot stay whole: "clip.mp4" becomes "clip",
        // but "clip." stays "clip." and yields "clip..mp3".
        if (extIndex > 0 && extIndex + 1 < fileName.length())
            fileName = fileName.substring(0, extIndex);

        Snackbar.make(MainActivity.getInstance().findViewById(android.R.id.content), String.format(getString(R.string.start_convert), fileName), Snackbar.LENGTH_LONG).setAction(getString(R.string.show), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().showQueueDialog();
            }
        }).show();


        ConvertTask task = new ConvertTask();
        task.file = file;
        task.bitrate = bitrate;
        // DIRECTORY_MUSIC is a directory name, not an absolute path, so the output path is
        // relative, e.g. Music/clip.mp3 for clip.mp4.
        task.outputName = new File(Environment.DIRECTORY_MUSIC, fileName + ".mp3").getPath();
        task.status = "initalization";
        // The task goes to the queue started in onCreate; the queue's size drives both the badge
        // and the queue dialog.
        MainActivity.getInstance().getConversionQueue().enqueue(task);
        MainActivity.getInstance().updateQueueBadge();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the chooser started with openFileRequestCode is handled;
        // cancelled picks and other codes are ignored.
        if (requestCode == openFileRequestCode && resultCode == RESULT_OK) {
            final Uri uri = data.getData();
            // The URI path is used directly as a file path, which matches file-scheme URIs.
            File file = new File(uri.getPath());
            showConvertDialog(file);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the presence of each extra is checked, not its value; "notify" opens the queue
        // dialog, and if both are present only that branch runs.
        if (intent.hasExtra("notify")) {
            showQueueDialog();
        } else if (intent.hasExtra("finish")) {
            NotificationManager notificationManager = (NotificationManager) MainActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under id 1.
            notificationManager.cancel(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);


        // Config is initialised and parsed before webView.init receives the parsed plugin entries
        // and preferences; the page itself is loaded later.
        Config.init(this);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine((SystemWebView) findViewById(R.id.js)));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        launchUrl = parser.getLaunchUrl();
        webView.init(new CordovaInterfaceImpl(this), parser.getPluginEntries(), parser.getPreferences());
        // Only the storage grant changes behaviour below; the other permissions are asked for in
        // the same request.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};


        Dexter.withActivity(this)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport result) {
                        List<PermissionGrantedResponse> grantedPermissions = result.getGrantedPermissionResponses();
                        // Granting storage marks storagePermissionGranted and tries the copy; it
                        // begins only if onResponse has already stored ffmpegStream, otherwise
                        // onResponse starts it later.
                        if (grantedPermissions.size() > 0) {
                            for (PermissionGrantedResponse grant : grantedPermissions) {
                                if (grant.getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    storagePermissionGranted = true;
                                    try {
                                        downloadFfmpeg();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> deniedPermissions, PermissionToken rationale) {
                    }
                })
                .check();
        // The queue is created and started here, before startConversion can enqueue anything.
        conversionQueue = new ConversionQueue();
        conversionQueue.start();
        // A non-null bundle means the fragment manager restores the previous fragment, so adding
        // another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new VideoListFragment()).commitAllowingStateLoss();
        }

        // Hidden folder on external storage holding the decompressed ffmpeg.js; whether that file
        // exists decides between downloading and loading the page at once.
        File ffmpegLocation = new File(Environment.getExternalStorageDirectory(), ".mp3converter");
        ffmpegLocation.mkdirs();
        File ffmpeg = new File(ffmpegLocation, "ffmpeg.js");

        if (!ffmpeg.exists()) {
            findViewById(R.id.pb_load_file).setVisibility(View.VISIBLE);
            // The address comes from the library_url shared preference when set, with a built-in
            // default otherwise; while it is fetched a spinner and a non-cancelable percent dialog
            // are shown.
            Request request = new Request.Builder()
                    .url(PreferenceManager.getDefaultSharedPreferences(this).getString("library_url", "http://203.0.113.20/ffmpeg.xz"))
                    .build();

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Progress");
            progressDialog.setMessage("Download Library");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
            final ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(long bytesRead, long contentLength, boolean done) {
                    // contentLength is -1 when the length is unknown, so the percentage is set
                    // only for a known length: 512000 of 2048000 bytes read gives 25.
                    if (contentLength > 0)
                        progressDialog.setProgress((int) ((((double) bytesRead / (double) contentLength) * 100)));
                    if (done) {
                        progressDialog.dismiss();
                    }
                }
            };
            // A separate client is built for this call so the interceptor wraps only this response
            // body with ProgressResponseBody, feeding the listener as bytes are read.
            new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), listener))
                                    .build();
                        }
                    })
                    .build()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Reached on network failure and also from onResponse when opening the
                            // xz stream fails; both close the dialog and show the library error.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showLibraryError();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The stream is only stored here; the bytes are read and
                                // decompressed later by the copy thread in downloadFfmpeg.
                                ffmpegStream = new XZCompressorInputStream(response.body().byteStream());
                            } catch (IOException e) {
                                // An error page from the server is no xz stream.
                                onFailure(call, e);
                                return;
                            }
                            // Starts the copy if storage was already granted; otherwise the Dexter
                            // callback starts it when the grant arrives.
                            if (storagePermissionGranted) {
                                downloadFfmpeg();
                            }
                            progressDialog.dismiss();

                        }
                    });
        } else {
            // The library is already on disk, so the launch page loads at once.
            webView.loadUrl(parser.getLaunchUrl());
        }

        findViewById(R.id.video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fragment swap and indicator change run inside a Runnable handed to
                // adLoader.runWithAd; on_video and on_music mark which list is shown.
                adLoader.runWithAd(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new VideoListFragment()).commitAllowingStateLoss();

                        findViewById(R.id.on_video).setVisibility(View.VISIBLE);
                        findViewById(R.id.on_music).setVisibility(View.GONE);

                    }
                });


            }
        });
        findViewById(R.id.music_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adLoader.runWithAd(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new MusicListFragment()).commitAllowingStateLoss();

                        findViewById(R.id.on_video).setVisibility(View.GONE);
                        findViewById(R.id.on_music).setVisibility(View.VISIBLE);

                    }
                });

            }
        });
        // Created last; the click listeners above read adLoader only when clicked.
        adLoader = new AdLoader(this, (LinearLayout) findViewById(R.id.adlayout), "203.0.113.10", "up.php");
    }

    public ConversionQueue getConversionQueue() {
        return conversionQueue;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adLoader != null) {
            adLoader.resume();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        queueMenuItem = menu.findItem(R.id.queue);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.share));
        // The same share intent serves the toolbar share provider and the chooser opened from the
        // share item.
        shareActionProvider.setShareIntent(createShareIntent());

        return true;
    }


    /**
     * Synchronized together with the downloadStarted latch so the calls from the permission
     * callback and the network callback start at most one copy thread; it does nothing until
     * ffmpegStream is set.
     */
    private synchronized void downloadFfmpeg() throws IOException {
        if (ffmpegStream != null && !downloadStarted) {
            downloadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    File ffmpegLocation = new File(Environment.getExternalStorageDirectory(), ".mp3converter");
                    File ffmpeg = new File(ffmpegLocation, "ffmpeg.js");
                    try {
                        // Made again here: without the storage permission, the mkdirs in onCreate failed.
                        ffmpegLocation.mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(ffmpeg);
                        // Copies in 32000-byte chunks until read returns -1; pulling from the
                        // decompressing stream also reads the rest of the response body, so the
                        // copy runs off the UI thread.
                        byte data[] = new byte[32000];
                        int c;
                        while ((c = ffmpegStream.read(data, 0, 32000)) != -1) {
                            outputStream.write(data, 0, c);
                        }
                        outputStream.flush();
                        outputStream.close();
                        // The web view and the views may only be touched on the UI thread, so the
                        // page load and spinner hiding are posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(launchUrl);
                                findViewById(R.id.pb_load_file).setVisibility(View.GONE);

                            }
                        });

                        // Cleared after the copy so the finished stream is not kept on the
                        // activity.
                        ffmpegStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partly written library would pass for a whole one at the next start.
                        ffmpeg.delete();
                        showLibraryError();
                    }
                }
            }).start();


        }
    }

    /**
     * Shared by the network failure path and the copy thread; posting to the UI thread lets both
     * background callers hide the spinner and show the toast.
     */
    private void showLibraryError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.pb_load_file).setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, R.string.library_error, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Plain-text send intent carrying the app title and a store-page address built from this app's
     * package name.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, "MP3 Video Converter");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Convert your videos to mp3 " + Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    public void updateQueueBadge() {
        // Context.getDrawable exists only from Lollipop on, so older versions fall back to
        // Resources.getDrawable.
        Drawable drawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.mipmap.conv_queue) : getDrawable(R.mipmap.conv_queue);
        // With tasks queued the badge shows their count, e.g. 3 pending tasks show 3; with none it
        // is hidden. Relies on queueMenuItem, set in onCreateOptionsMenu.
        if (conversionQueue.getQueueSize() > 0) {
            ActionItemBadge.update(this, queueMenuItem, drawable, ActionItemBadge.BadgeStyles.DARK_GREY, conversionQueue.getQueueSize());
        } else {
            ActionItemBadge.hide(queueMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.queue:
                // Queue and open go through adLoader.runWithAd; share runs at once.
                adLoader.runWithAd(new Runnable() {
                    @Override
                    public void run() {
                        showQueueDialog();
                        Analytics.getInstance().trackEvent("/queue", "open queue");
                    }
                });
                break;
            case R.id.share:
                startActivity(Intent.createChooser(createShareIntent(), "Share to"));
                Analytics.getInstance().trackEvent("/share", "share to");

                break;
            case R.id.open:
                adLoader.runWithAd(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, FileChooserActivity.class);
                        intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                        // The chosen file returns through onActivityResult under
                        // openFileRequestCode.
                        startActivityForResult(intent, openFileRequestCode);
                        Analytics.getInstance().trackEvent("/file", "open file");
                    }
                });
                break;
        }

        // Every item, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the queue in a list refreshed every second; an empty queue replaces the list with the
     * tv_conv text.
     */
    public void showQueueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.queue);
        final View view = getLayoutInflater().inflate(R.layout.converting_queue, null);
        final ListView listView = (ListView) view.findViewById(R.id.lv_queue);
        if (getConversionQueue().getQueueSize() == 0) {
            listView.setVisibility(View.GONE);
            view.findViewById(R.id.tv_conv).setVisibility(View.VISIBLE);
        }

        final QueueAdapter adapter = new QueueAdapter();
        listView.setAdapter(adapter);

        // One-element array because the anonymous classes can capture only effectively final
        // locals, yet the dismiss listener must change the flag the refresh loop reads.
        final boolean dismissed[] = new boolean[]{false};
        final Handler handler = new Handler();
        // The refresh reposts itself every 1000 ms until dismissal sets the flag, after which the
        // loop ends at its next run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getConversionQueue().getQueueSize() == 0) {
                    listView.setVisibility(View.GONE);
                    view.findViewById(R.id.tv_conv).setVisibility(View.VISIBLE);
                }
                // Invalidating makes the list call getView again, so rows pick up new progress
                // values and the current queue size.
                adapter.notifyDataSetInvalidated();
                if (!dismissed[0]) {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0] = true;
            }
        });
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Reads rows straight from conversionQueue, so each refresh shows the queue's current tasks
     * and progress.
     */
    class QueueAdapter extends BaseAdapter {

        private QueueAdapter() {}

        @Override
        public int getCount() {
            return conversionQueue.getQueueSize();
        }

        @Override
        public Object getItem(int position) {
            return conversionQueue.getTask(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no ids; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; only a missing row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.convert_line, null);

            }
            ConvertTask task = conversionQueue.getTask(position);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_title);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
            // Same extension rule as startConversion: "clip.mp4" shows as "clip".
            String fileName = task.file.getName();
            int extIndex = fileName.lastIndexOf(".");
            if (extIndex > 0 && extIndex + 1 < fileName.length())
                fileName = fileName.substring(0, extIndex);
            textView.setText(fileName);

            // Progress is on a 0 to 100 scale; the label below prints it after a percent sign, so
            // 42 shows as %42.
            progressBar.setProgress(task.progress);
            progressBar.setMax(100);
            // Only the first row shows pb_bar; the rest hide it, which also resets recycled rows.
            if (position == 0) {
                convertView.findViewById(R.id.pb_bar).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.pb_bar).setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.tv_pb)).setText(String.format("%%%d", task.progress));
            return convertView;
        }
    }

    public AdLoader getAdLoader() {
        return adLoader;
    }

    // Wraps a response body and reports the download progress while it is read.
    class ProgressResponseBody extends ResponseBody {


        private final ResponseBody body;
        private final ProgressListener progressListener;
        /**
         * Buffered wrapper made on the first call to source and reused afterwards, so all reads
         * pass through the one counting source.
         */
        private BufferedSource bufferedSource;

        private ProgressResponseBody(ResponseBody body, ProgressListener progressListener) {
            this.body = body;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(body.source()));
            }
            return bufferedSource;
        }

        /**
         * Forwarding source that adds each read's byte count to a running total and reports it
         * together with the body length after every read.
         */
        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true on the read that returns -1; e.g. reads of 8192 and 4096 bytes
                    // report 8192, then 12288, then 12288 with done set.
                    progressListener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Callback for ProgressResponseBody; contentLength may be -1 when unknown, so implementations
     * must check it before dividing.
     */
    interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Callable from any thread: the script is prefixed with "javascript:" and evaluated on the UI
     * thread, with no result callback.
     */
    public void runJavascript(final String js) {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getEngine().evaluateJavascript("javascript:" + js, null);
            }
        });
    }
}
