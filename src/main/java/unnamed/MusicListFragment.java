/*
 * Shows the entries of the external Music directory newest first. A tap offers to play one through
 * an app chooser, and a long press offers to share or delete it. The list is a snapshot taken when
 * Mp3Adapter is built, so a refresh after a delete, or when the conversion queue calls onDone,
 * builds a new adapter and resets the list and empty-state visibility. The fragment registers as
 * the queue's listener in onResume and clears it in onDestroy. Click work is posted as a Runnable
 * through MainActivity's getAdLoader() object.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renbevo.mp3.converter.mp3videoconverter.Analytics;
import com.renbevo.mp3.converter.mp3videoconverter.AudioCover;
import com.renbevo.mp3.converter.mp3videoconverter.MainActivity;
import com.renbevo.mp3.converter.mp3videoconverter.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class MusicListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ConversionQueue.Listener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mp3, container, false);
        ListView lv = (ListView) v.findViewById(R.id.lv_mp3);
        Mp3Adapter adapter = new Mp3Adapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        // Only the empty case is set here; the refresh paths set both views explicitly because a
        // later scan may find files again.
        if (adapter.getCount() == 0) {
            v.findViewById(R.id.lv_mp3).setVisibility(View.GONE);
            v.findViewById(R.id.no_mp3).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume but cleared only in onDestroy, so callbacks can still arrive
        // while paused or after the view is gone; onDone guards with getView() for that reason.
        MainActivity.getInstance().getConversionQueue().setListener(this);
        Analytics.getInstance().trackEvent("/mp3", "look at mp3 directory");
    }

    class Mp3Adapter extends BaseAdapter {
        private Vector<File> files;

        public Mp3Adapter() {
            super();
            files = new Vector<>();
            File mp3Dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
            // listFiles returns every entry, subdirectories included, with no extension filter; it
            // returns null if the directory is missing or unreadable, which leaves the list empty.
            File[] mp3Files = mp3Dir.listFiles();
            if (mp3Files != null) {
                int count = mp3Files.length;
                for (int i = 0; i < count; i++) {
                    files.add(mp3Files[i]);
                }
            }
            sortByDate(files);
        }

        private void sortByDate(List<File> files) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return compareModified(o1, o2);
                }

                // Orders newest first: with f1 modified at 2000 and f2 at 1000 it returns -1,
                // placing f1 ahead; equal times give 0, and Collections.sort is stable, so ties
                // keep listFiles order.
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
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.mp3_item, null);
            }
            File file = files.get(i);
            ImageView cover = (ImageView) v.findViewById(R.id.cover);
            // Glide binds the load to this ImageView, replacing any earlier request from the row's
            // previous use, so a recycled row gets the cover of its new file.
            Glide.with(MainActivity.getInstance())
                    .load(new AudioCover(file.getAbsolutePath()))
                    .into(cover);
            TextView tvCover = (TextView) v.findViewById(R.id.tv_cover);
            String fileName = file.getName();
            // Strips the last extension only: "song.mp3" becomes "song", "a.b.mp3" becomes "a.b",
            // and ".hidden" keeps its name because the dot is at index 0.
            int indexDot = fileName.lastIndexOf(".");
            if (indexDot > 0) {
                fileName = fileName.substring(0, indexDot);
            }
            tvCover.setText(fileName);
            return v;
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The file is resolved before posting, so the dialog acts on the row pressed even if the
        // adapter is replaced meanwhile.
        final File file = ((File) adapterView.getItemAtPosition(i));
        MainActivity.getInstance().getAdLoader().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                builder.setTitle("Select");
                builder.setItems(new CharSequence[]{"Share",
                        "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This i is the chosen item index, shadowing the row position: 0 is Share
                        // and 1 is Delete, matching the array order above.
                        if (i == 0) {
                            String fileName = file.getName();
                            int indexDot = fileName.lastIndexOf(".");
                            if (indexDot > 0) {
                                fileName = fileName.substring(0, indexDot);
                            }
                            // Builds a send intent with a file Uri and the extension-stripped name
                            // as subject; it is started directly, without the chooser or exception
                            // handling used in onItemClick.
                            Intent share = ShareCompat.IntentBuilder.from(MainActivity.getInstance())
                                    .setType("audio/*")
                                    .setStream(Uri.fromFile(file))
                                    .setSubject(fileName)
                                    .getIntent();
                            MainActivity.getInstance().startActivity(share);
                            Analytics.getInstance().trackEvent("/mp3_share", "share audio");
                        } else if (i == 1) {
                            // The boolean result is ignored; the directory is rescanned either
                            // way, so a file that was not deleted stays in the new list.
                            file.delete();
                            // getView() is null when the fragment's view was destroyed while the
                            // dialog was open; the list is then not rebuilt.
                            View v = getView();
                            if (v != null) {
                                Mp3Adapter adapter = new Mp3Adapter();
                                ((ListView) v.findViewById(R.id.lv_mp3)).setAdapter(adapter);
                                if (adapter.getCount() == 0) {
                                    v.findViewById(R.id.lv_mp3).setVisibility(View.GONE);
                                    v.findViewById(R.id.no_mp3).setVisibility(View.VISIBLE);
                                } else {
                                    v.findViewById(R.id.lv_mp3).setVisibility(View.VISIBLE);
                                    v.findViewById(R.id.no_mp3).setVisibility(View.GONE);
                                }
                            }
                            Analytics.getInstance().trackEvent("/mp3_delete", "delete mp3");
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Returning true consumes the long press, so onItemClick is not also fired for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final File file = ((File) adapterView.getItemAtPosition(i));
        MainActivity.getInstance().getAdLoader().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                try {
                    // If no activity can open the file, the exception is only printed, and the
                    // play event below is tracked regardless.
                    MainActivity.getInstance().startActivity(Intent.createChooser(intent, "Choose a Application"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                Analytics.getInstance().trackEvent("/play", "play audio");
            }
        });
    }

    @Override
    public void onDestroy() {
        MainActivity.getInstance().getConversionQueue().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onDone() {
        // Rescans the Music directory so the file produced by a finished conversion shows up;
        // skipped when the view no longer exists.
        View v = getView();
        if (v != null) {
            Mp3Adapter adapter = new Mp3Adapter();
            ((ListView) v.findViewById(R.id.lv_mp3)).setAdapter(adapter);
            if (adapter.getCount() == 0) {
                v.findViewById(R.id.lv_mp3).setVisibility(View.GONE);
                v.findViewById(R.id.no_mp3).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.lv_mp3).setVisibility(View.VISIBLE);
                v.findViewById(R.id.no_mp3).setVisibility(View.GONE);
            }
        }
    }
}
