package unnamed;

import java.io.File;

/**
 * One queued conversion: the video, the bitrate ("copy" or kbit/s such as "128") and the MP3's
 * path relative to external storage; the rest is filled in while it runs.
 */
public class ConvertTask {
    public File file;
    public String bitrate;
    /**
     * Such as Music/clip.mp3; written under external storage.
     */
    public String outputName;
    public String status;
    // Percent done, from position and duration in milliseconds.
    public int progress;
    /**
     * Example: position 30000 and duration 120000 give progress 25.
     */
    public int position;
    public int duration;
    // Seconds since the epoch of the last progress report.
    public long lastUpdate;
}
