/*
 * Lets Glide load the album image embedded in an MP3's ID3v2 tag, with an AudioCover as the model.
 * The Module registers a factory that turns an AudioCover into an InputStream, and each build
 * yields a Loader. The Loader's fetcher opens the file only when Glide calls loadData, reads the
 * tag, and hands the image bytes back as a stream for Glide to decode.
 */
package com.renbevo.mp3.converter.mp3videoconverter;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An MP3 file whose embedded cover (the ID3v2 album image) Glide loads: load(new AudioCover(path)).
 */
public class AudioCover {
    /**
     * The MP3's file path: the fetcher opens this file, and getId returns it as the id of the
     * data.
     */
    final String path;

    public AudioCover(String path) {
        this.path = path;
    }

    /**
     * Registers the loader; declared as GlideModule meta-data in the manifest.
     */
    public static class Module implements GlideModule {
        @Override
        public void applyOptions(Context context, GlideBuilder builder) {
            // Glide's defaults.
        }

        @Override
        public void registerComponents(Context context, Glide glide) {
            // Without this registration Glide has no loader for AudioCover models, and a load(new
            // AudioCover(path)) cannot be served.
            glide.register(AudioCover.class, InputStream.class, new ModelLoaderFactory<AudioCover, InputStream>() {
                @Override
                public ModelLoader<AudioCover, InputStream> build(Context context, GenericLoaderFactory factories) {
                    // A Loader holds no state, so a fresh one on each build costs nothing, and
                    // teardown has nothing to release.
                    return new Loader();
                }

                @Override
                public void teardown() {
                    // The loaders hold nothing.
                }
            });
        }
    }

    static class Loader implements StreamModelLoader<AudioCover> {
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final AudioCover model, int width, int height) {
            return new DataFetcher<InputStream>() {
                @Override
                public InputStream loadData(Priority priority) throws Exception {
                    Mp3File file = new Mp3File(model.path);
                    // A file with no ID3v2 tag and a tag with no album image both leave image
                    // null.
                    byte[] image = file.hasId3v2Tag() ? file.getId3v2Tag().getAlbumImage() : null;
                    // Throwing makes the load fail instead of handing Glide an empty stream to
                    // decode; the message names the file that had no cover.
                    if (image == null) throw new IOException("No cover in " + model.path);
                    // The stream wraps bytes already in memory, which is why cleanup has nothing
                    // to close.
                    return new ByteArrayInputStream(image);
                }

                @Override
                public void cleanup() {
                    // The cover is read whole: nothing stays open.
                }

                @Override
                public String getId() {
                    // Only the path goes into this id, so two loads of the same path count as the
                    // same data, whatever the requested width and height.
                    return model.path;
                }

                @Override
                public void cancel() {
                    // One tag read is not cut short.
                }
            };
        }
    }
}
