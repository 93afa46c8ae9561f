/*
 * Scans for files with known video extensions and shows them newest first in a two-column grid,
 * rebuilding the adapter both when the view is created and on every resume. Tapping a cell posts a
 * Runnable that builds a dialog with a thumbnail, a bitrate spinner and a looping ExoPlayer
 * preview; the player is created per dialog and released in the dismiss listener. The convert
 * button dismisses the dialog and hands the file and chosen bitrate to startConversion. That
 * method shows a snackbar, enqueues a ConvertTask on MainActivity's conversion queue and refreshes
 * the queue badge.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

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
import com.renbevo.mp3.converter.mp3videoconverter.Analytics;
import com.renbevo.mp3.converter.mp3videoconverter.MainActivity;
import com.renbevo.mp3.converter.mp3videoconverter.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Lists the videos in the Movies and Downloads folders and opens a convert dialog for a tapped one.
 */
public class VideoListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycleview);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        rv.addItemDecoration(new ItemSpacingDecoration(getContext(), R.dimen.item_offset));
        rv.setLayoutManager(layoutManager);
        VideoFileAdapter adapter = new VideoFileAdapter();
        rv.setAdapter(adapter);
        // Only the empty case is handled here; onResume runs after view creation and sets both
        // views either way.
        if (adapter.getItemCount() == 0) {
            rv.setVisibility(View.GONE);
            v.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackEvent("/overview", "overview videos on device");
        // Rescans both folders so videos added or removed in the meantime appear; on first display
        // the folders are therefore scanned twice, once in onCreateView and once here.
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycleview);
            VideoFileAdapter adapter = new VideoFileAdapter();
            rv.setAdapter(adapter);
            if (adapter.getItemCount() == 0) {
                rv.setVisibility(View.GONE);
                v.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
            } else {
                rv.setVisibility(View.VISIBLE);
                v.findViewById(R.id.no_video).setVisibility(View.GONE);
            }
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Assigned by bindThumbnail on every bind; the click handler reads this field when its
         * Runnable runs rather than looking up a position.
         */
        public File file;

        public VideoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dialog construction is posted through MainActivity's getAdLoader() object instead of
            // running inside the click callback.
            MainActivity.getInstance().getAdLoader().post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

                    //Inflate the view
                    final View layout = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.layout_convert, null);
                    // Glide loads the video file Uri as a bitmap for the still image that is shown
                    // while the preview is not playing.
                    Glide.with(MainActivity.getInstance())
                            .load(Uri.fromFile(file))
                            .asBitmap()
                            .into(((ImageView) layout.findViewById(R.id.convert_thumb)));

                    //Set the view
                    builder.setView(layout);
                    String fileName = file.getName();
                    int indexDot = fileName.lastIndexOf(".");
                    if (indexDot > 0) {
                        fileName = fileName.substring(0, indexDot);
                    }
                    // The title uses the name with its last extension removed, e.g. "clip.mp4"
                    // gives "clip"; a leading-dot name such as ".mov" is kept whole.
                    builder.setTitle(String.format(getString(R.string.title_convert), fileName));

                    //Setup the spinner
                    final Spinner spinner = (Spinner) layout.findViewById(R.id.convert_spinner);
                    // Entries are display strings; the convert handler turns the selected one into
                    // the bitrate string, and position 0, Copy, is preselected.
                    spinner.setAdapter(new ArrayAdapter<>(MainActivity.getInstance(), android.R.layout.simple_list_item_1,
                            new String[]{"Copy", "32 Kbit/s", "64 Kbit/s", "128 Kbit/s", "192 Kbit/s", "256 Kbit/s", "320 Kbit/s"}));
                    spinner.setSelection(0);

                    // Create a default TrackSelector
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveTrackSelection.Factory();

                    DefaultTrackSelector trackSelector =
                            new DefaultTrackSelector(videoTrackSelectionFactory);

                    // Create the player
                    DefaultLoadControl loadControl = new DefaultLoadControl();
                    // A new player is built for every dialog and lives only until the dismiss
                    // listener below releases it.
                    final SimpleExoPlayer player = new SimpleExoPlayer.Builder(MainActivity.getInstance()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
                    PlayerView playerView = (PlayerView) layout.findViewById(R.id.player_view);
                    // The built-in controls are hidden; play_or_not below is the only way to start
                    // or stop the preview.
                    playerView.setUseController(false);
                    playerView.setPlayer(player);


                    // Measures bandwidth during playback.
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    // Produces Extractor instances for parsing the media data.
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    // Produces DataSource instances through which media data is loaded.
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainActivity.getInstance(),
                            Util.getUserAgent(MainActivity.getInstance(), "testplayer"), bandwidthMeter);

                    // This is the MediaSource representing the media to be played.
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
                    // Loops the file endlessly, so the preview keeps repeating until it is stopped
                    // or the dialog closes.
                    LoopingMediaSource loopingMediaSource = new LoopingMediaSource(mediaSource);

                    // Prepare the player with the source.
                    player.prepare(loopingMediaSource);
                    layout.findViewById(R.id.play_or_not).setOnClickListener(new View.OnClickListener() {
                        // Per-dialog state that starts false, so the first tap starts playback.
                        private boolean playing;

                        @Override
                        public void onClick(View v) {
                            // Stopping pauses, rewinds to 0 and shows the thumbnail again, so the
                            // next play restarts from the beginning; starting hides the thumbnail
                            // and swaps the icon.
                            if (playing) {
                                player.setPlayWhenReady(false);
                                player.seekTo(0);
                                layout.findViewById(R.id.convert_thumb).setVisibility(View.VISIBLE);
                                playing = false;
                                ((ImageView) layout.findViewById(R.id.play_or_not)).setImageResource(R.mipmap.play_icon);
                            } else {
                                player.setPlayWhenReady(true);
                                layout.findViewById(R.id.convert_thumb).setVisibility(View.GONE);
                                playing = true;
                                ((ImageView) layout.findViewById(R.id.play_or_not)).setImageResource(R.mipmap.play_stop);
                            }
                        }
                    });


                    //Handle dismiss
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Runs on every dismiss, including the one from the convert button, so
                            // the preview never keeps playing after the dialog closes, and frees the
                            // player.
                            player.stop();
                            player.release();
                        }
                    });
                    // The dialog is created before the convert listener is attached because that
                    // listener captures it to dismiss it.
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    //Handle convert
                    layout.findViewById(R.id.btn_convert).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.getInstance().getAdLoader().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissing triggers the dismiss listener, which stops and
                                    // releases the preview player.
                                    dialog.dismiss();
                                    // Derives the bitrate: "128 Kbit/s" becomes "128", while
                                    // "Copy" has no suffix and becomes "copy".
                                    String bitrate = spinner.getSelectedItem().toString().replace(" Kbit/s", "").toLowerCase();
                                    startConversion(file, bitrate);
                                }
                            });
                        }
                    });

                }
            });
        }
    }

    class VideoFileAdapter extends RecyclerView.Adapter {
        /**
         * Snapshot of both folders taken in the constructor; the fragment builds a new adapter to
         * refresh.
         */
        private Vector<File> files;

        public VideoFileAdapter() {
            super();
            files = new Vector<>();
            File[] firstFiles = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).listFiles();
            // listFiles returns null for a missing or unreadable folder, and that folder is then
            // skipped.
            if (firstFiles != null)
                for (File file : firstFiles) {
                    if (file.equals(".") || file.equals("..")) {
                        continue;
                    }
                    String name = file.getName();
                    // Matching is case-sensitive, so "CLIP.MP4" is skipped; this list includes
                    // .wmv, while the Downloads list below includes .wav instead.
                    if (name.endsWith(".mkv")
                            || name.endsWith(".mp4")
                            || name.endsWith(".mkv")
                            || name.endsWith(".3gp")
                            || name.endsWith(".mov")
                            || name.endsWith(".vob")
                            || name.endsWith(".wmv")
                            || name.endsWith(".mpg")
                            || name.endsWith(".mpeg")
                            || name.endsWith(".webm")
                            || name.endsWith(".m4v")
                            || name.endsWith(".avi")
                            ) {
                        files.add(file);
                    }
                }
            // Downloads entries are appended after Movies entries; the sort below then merges both
            // by date.
            File[] secondFiles = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).listFiles();
            if (secondFiles != null)
                for (File file : secondFiles) {
                    if (file.equals(".") || file.equals("..")) {
                        continue;
                    }
                    String name = file.getName();
                    if (name.endsWith(".mkv")
                            || name.endsWith(".mp4")
                            || name.endsWith(".mkv")
                            || name.endsWith(".wav")
                            || name.endsWith(".3gp")
                            || name.endsWith(".mov")
                            || name.endsWith(".vob")
                            || name.endsWith(".mpg")
                            || name.endsWith(".m4v")
                            || name.endsWith(".webm")
                            || name.endsWith(".mpeg")

                            || name.endsWith(".avi")
                            ) {
                        files.add(file);
                    }
                }
            sortByDate(files);
        }

        private void sortByDate(List<File> files) {
            // Raw Comparator with casts, newest first: a file modified at 2000 sorts before one at
            // 1000, and ties keep their scan order because Collections.sort is stable.
            Collections.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareModified((File) o1, (File) o2);
                }

                public int compareModified(File f1, File f2) {
                    int ret = 0;
                    if (f1.lastModified() == f2.lastModified())
                        ret = 0;
                    else if (f1.lastModified() > f2.lastModified())
                        ret = -1;
                    else
                        ret = 1;
                    return ret;
                }
            });
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public VideoViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the grid's layout params are not applied when
            // inflating.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.video_item, null);
            return new VideoViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates VideoViewHolder.
            bindThumbnail(((VideoViewHolder) holder), position);
        }

        public void bindThumbnail(VideoViewHolder holder, int position) {
            // Stores the file on the holder for the click handler, then starts Glide loading its
            // thumbnail into the cell, replacing any earlier load for that recycled ImageView.
            holder.file = files.get(position);
            Glide.with(MainActivity.getInstance())
                    .load(Uri.fromFile(holder.file))
                    .asBitmap()
                    .into(((ImageView) holder.itemView.findViewById(R.id.video_image)));
        }


        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private void startConversion(File file, String bitrate) {
        Log.e("E", "uri: " + Uri.fromFile(file).toString());
        String fileName = file.getName();
        int indexDot = fileName.lastIndexOf(".");
        // Stricter than the other name trims: the dot must be neither first nor last, so
        // "movie.mp4" gives "movie" while "movie." stays "movie." and yields "movie..mp3".
        if (indexDot > 0 && indexDot + 1 < fileName.length()) {
            fileName = fileName.substring(0, indexDot);
        }

        //Convert
        Snackbar.make(MainActivity.getInstance().findViewById(android.R.id.content),
                String.format(getString(R.string.start_convert), fileName), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.show), new View.OnClickListener() {
                    // The snackbar action opens the queue dialog, where the new task can be
                    // followed.
                    @Override
                    public void onClick(View view) {
                        MainActivity.getInstance().showQueueDialog();
                    }
                })
                .show();

        // The task carries the source file, the bitrate string from the spinner and the output
        // path; it is only queued here, not run.
        ConvertTask task = new ConvertTask();
        task.file = file;
        task.bitrate = bitrate;
        // DIRECTORY_MUSIC is a folder name, not a full path, so outputName is relative, e.g.
        // "Music/movie.mp3"; whether a file of that name already exists is not checked here.
        task.outputName = new File(Environment.DIRECTORY_MUSIC, fileName + ".mp3").getPath();
        task.status = "initalization";
        MainActivity.getInstance().getConversionQueue().enqueue(task);
        // Refreshed after enqueue so the badge reflects the task just added.
        MainActivity.getInstance().updateQueueBadge();
    }
}
