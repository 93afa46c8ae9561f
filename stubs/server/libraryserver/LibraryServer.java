// Stand-in for the server that hands out the converter library: serves /ffmpeg.xz on 127.0.0.1,
// the npm ffmpeg.js worker build compressed with xz (made once into target/). Used by the start
// and the tests; not part of the app.
package libraryserver;

import com.sun.net.httpserver.HttpServer;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LibraryServer {
    static final File LIBRARY = new File("node_modules/ffmpeg.js/ffmpeg-worker-mp4.js");
    static final File COMPRESSED = new File("target/ffmpeg.xz");

    /** Starts the server on a free loopback port and returns the library's URL. */
    public static synchronized String start() throws IOException {
        if (!COMPRESSED.exists()) {
            File part = new File(COMPRESSED.getPath() + ".part");
            try (OutputStream out = new XZOutputStream(new FileOutputStream(part), new LZMA2Options(3))) {
                Files.copy(LIBRARY.toPath(), out);
            }
            part.renameTo(COMPRESSED);
        }
        final byte[] body = Files.readAllBytes(COMPRESSED.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ffmpeg.xz", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/x-xz");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ffmpeg.xz";
    }
}
