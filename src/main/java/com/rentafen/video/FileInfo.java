package com.rentafen.video;

/**
 * One media file of the media store: its path, name, duration (ms), type (0 video, 1 image,
 * 2 audio), modification date (s) and whether it is selected in the picker.
 */
public class FileInfo {

    private String filePath;
    private String fileName;
    private long duration;
    private int type;
    private long modifyDate;
    private boolean selected;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "FileInfo{filePath='" + filePath + "', fileName='" + fileName + "', duration=" + duration
                + ", type=" + type + ", modifyDate=" + modifyDate + ", selected=" + selected + '}';
    }
}
