package com.bravevel.nakamichi_application.service;

/**
 * One track of the USB stick: name, cluster (its id on the stick) and the folder holding it.
 * Written to and read from JSON by {@link MusicFileOperator}.
 */
public class MusicTrackInfo {
    private String trackString = "";
    private int trackCluster;
    private int folderIndex;

    public String getTrackString() {
        return trackString;
    }

    public void setTrackString(String trackString) {
        this.trackString = trackString;
    }

    public int getTrackCluster() {
        return trackCluster;
    }

    public void setTrackCluster(int trackCluster) {
        this.trackCluster = trackCluster;
    }

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }
}
