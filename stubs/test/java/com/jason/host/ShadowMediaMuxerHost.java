package com.jason.host;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MP4 container's track list. Robolectric's MediaMuxer writes the samples of all
 * tracks into the file one after another and keeps no track list; this one also keeps, for each
 * output file, the MIME types of the tracks that got samples and each one's last presentation time, as
 * a player reads them from an MP4.
 */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxerHost extends ShadowMediaMuxer {
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, List<String>> trackMimes = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Long>> written = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long pointer = ReflectionHelpers.getField(muxer, "mNativeObject");
        paths.put(pointer, path);
        written.remove(path);
    }

    @Implementation
    protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
        // tracks are numbered from 0 in the order they are added
        String mime = "";
        for (int i = 0; i < keys.length; i++) {
            if (MediaFormat.KEY_MIME.equals(keys[i])) {
                mime = String.valueOf(values[i]);
            }
        }
        trackMimes.computeIfAbsent(muxer, k -> new CopyOnWriteArrayList<>()).add(mime);
        return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                                                long presentationTimeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, presentationTimeUs, flags);
        String path = paths.get(muxer);
        List<String> mimes = trackMimes.get(muxer);
        if (path != null && mimes != null && track < mimes.size()) {
            written.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(mimes.get(track), presentationTimeUs);
        }
    }

    /** The MIME types of the tracks of the file at path that hold samples. */
    public static Set<String> tracks(String path) {
        return Collections.unmodifiableSet(written.getOrDefault(path, Collections.emptyMap()).keySet());
    }

    /** The last presentation time (µs) written to the track of the given MIME type of the file at path. */
    public static long lastTimeUs(String path, String mime) {
        return written.getOrDefault(path, Collections.emptyMap()).getOrDefault(mime, -1L);
    }
}
