/*
 * Lets the ijk player read a local file through random-access reads. The file is opened read-only
 * once, and its length is cached at construction.
 */
package com.jason.atom2.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class FileMediaDataSource implements IMediaDataSource {
    private RandomAccessFile mFile;
    private long mFileSize;

    public FileMediaDataSource(File file) throws IOException {
        mFile = new RandomAccessFile(file, "r");
        // Read once, so growth of the file after opening is not reported by getSize.
        mFileSize = mFile.length();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Seeks only when the pointer differs, so sequential reads skip the seek.
        if (mFile.getFilePointer() != position)
            mFile.seek(position);
        if (size == 0)
            return 0;

        // Passes through RandomAccessFile.read, which returns -1 at end of file.
        return mFile.read(buffer, offset, size);
    }

    @Override
    public void close() throws IOException {
        // Zeroed so that getSize reports 0 after closing.
        mFileSize = 0;
        if (mFile != null) {
            mFile.close();
        }
        mFile = null;
    }

    @Override
    public long getSize() throws IOException {
        return mFileSize;
    }
}
