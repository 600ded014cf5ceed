package com.bravevel.nakamichi_application.service;

/**
 * One folder of the USB stick: name, index of its first track and track count. Written to and
 * read from JSON by {@link MusicFileOperator}.
 */
public class MusicFolderInfo {
    private String folderString = "";
    private int trackStartIndex;
    private int trackNum;
    private boolean listed;

    public String getFolderString() {
        return folderString;
    }

    public void setFolderString(String folderString) {
        this.folderString = folderString;
    }

    public int getTrackStartIndex() {
        return trackStartIndex;
    }

    public void setTrackStartIndex(int trackStartIndex) {
        this.trackStartIndex = trackStartIndex;
    }

    public int getTrackNum() {
        return trackNum;
    }

    public void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }

    public boolean getListed() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }
}
