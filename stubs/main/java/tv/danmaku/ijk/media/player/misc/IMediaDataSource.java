// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IMediaDataSource, which no registry here
// serves. A small replacement written from the app's calls (FileMediaDataSource implements it).
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

/** Random-access source of media bytes for the player. */
public interface IMediaDataSource {

    /** Reads up to size bytes at position into buffer at offset; returns the count or -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
