package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.renbevo.mp3.converter.mp3videoconverter.Host;
import com.renbevo.mp3.converter.mp3videoconverter.MainActivity;
import com.renbevo.mp3.converter.mp3videoconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import libraryserver.LibraryServer;

/**
 * Starts the app under Robolectric, its host here: the library server, the library URL setting
 * pointed at it, the permissions granted, the emulated storage filled from the folder named by
 * -Dvideos (its Movies, Download and Music), then MainActivity until the page is loaded; prints
 * what the screen holds. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dvideos nothing is copied.
        String videos = System.getProperty("videos", "");
        if (!videos.isEmpty()) {
            Path from = Paths.get(videos).toAbsolutePath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // The walk gives the top folder first, which relativizes to an empty path, and
                    // each folder before its contents, so mkdirs runs before any file is copied
                    // into it.
                    File to = Host.storage(from.relativize(path).toString());
                    // Files.copy without REPLACE_EXISTING throws if the file is already in
                    // storage.
                    if (Files.isDirectory(path)) to.mkdirs();
                    else Files.copy(path, to.toPath());
                }
            }
        }
        final MainActivity activity = Host.launch(LibraryServer.start()).get();
        Host.idleUntil(() -> Host.loadedPage(activity) != null, 300000);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleview);
        System.out.println("Videos: " + list.getAdapter().getItemCount());
        // Only views laid out on screen are children, so this can list fewer names than the count
        // above.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((VideoListFragment.VideoViewHolder) list.getChildViewHolder(list.getChildAt(i))).file.getName());
        }
        System.out.println("Library: " + Host.storage(".mp3converter/ffmpeg.js").length() + " bytes");
        System.out.println("Page: " + Host.loadedPage(activity));
    }
}
