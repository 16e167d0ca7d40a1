/*
 * Persisted album entry for one media file. It records the file path, whether the file is a video
 * or a DNG picture, its selection state, its modification time and a video duration string.
 * Identity rests on the path alone: equals and hashCode compare only filePath, so two items for
 * the same path are equal whatever their other fields hold. Sets and list lookups therefore treat
 * items as duplicates by path.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

@Table("Atom2AlbumItem")
public class Atom2AlbumItem extends BaseModel {
    private String filePath; // 文件路径
    private boolean isVideo;   // 视频 or 图片
    private boolean isSelect;  // 选中
    private boolean isDNG;     // DNG图片
    private long lastModifiedTime;
    /**
     * Kept as text rather than a number; its format is whatever the caller passes in.
     */
    private String videoDuration; // 视频时长

    public Atom2AlbumItem() {
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public void setVideo(boolean bool) {
        isVideo = bool;
    }

    public void setSelect(boolean bool) {
        isSelect = bool;
    }

    public void setVideoDuration(String duration) {
        videoDuration = duration;
    }

    public void setLastModifiedTime(long time) {
        lastModifiedTime = time;
    }

    public void setDNG(boolean DNG) {
        isDNG = DNG;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing with null is false before any other check.
        if ( obj == null ){
            return false;
        }
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj instanceof Atom2AlbumItem) {
            Atom2AlbumItem albumItem = (Atom2AlbumItem) obj;
            // An item with a null path equals only itself, even against another item whose path is
            // also null.
            if (null != filePath && filePath.equals(albumItem.getFilePath())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal paths give equal hashes, and a null path hashes to 0.
        return filePath == null ? 0 : filePath.hashCode();
    }

    @Override
    public String toString() {
        return "AlbumItem{" +
                "filePath='" + filePath + '\'' +
                ", isVideo=" + isVideo +
                ", isSelect=" + isSelect +
                ", isDNG=" + isDNG +
                ", lastModifiedTime=" + lastModifiedTime +
                ", videoDuration='" + videoDuration + '\'' +
                '}';
    }

    public String getFilePath() {
        return filePath;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public boolean isDNG() {
        return isDNG;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
