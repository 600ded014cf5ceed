package com.bravevel.nakamichi_application.service;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.json.JsonUtil;
import base.car.audio.util.LogUtil;

/**
 * Saves the service's folder and track lists as JSON files in the app's files dir and reads them
 * back, so a stick seen before needs no new listing.
 */
public class MusicFileOperator {
    private static final String TAG = "MusicFileOperator";
    private static final String FOLDERS_FILE = "music_folders.json";
    private static final String TRACKS_FILE = "music_tracks.json";

    public static void saveMusicFolderInfo(Context context, BTService service) {
        write(context, FOLDERS_FILE, service.folders);
    }

    public static void saveMusicTrackInfo(Context context, BTService service) {
        write(context, TRACKS_FILE, service.tracks);
    }

    public static void recoverMusicFolderInfo(Context context, BTService service) {
        service.folders.clear();
        service.folders.addAll(JsonUtil.parseList(read(context, FOLDERS_FILE), MusicFolderInfo.class));
        service.setFolderMax(service.folders.size() - 1);
    }

    public static void recoverMusicTrackInfo(Context context, BTService service) {
        service.tracks.clear();
        service.tracks.addAll(JsonUtil.parseList(read(context, TRACKS_FILE), MusicTrackInfo.class));
    }

    private static void write(Context context, String fileName, Object list) {
        String json = JsonUtil.toJson(list);
        if (json == null) return;
        try (OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.log(TAG, "write " + fileName + ": " + e);
        }
    }

    /** The file's text, or "" when it cannot be read (parseList then gives an empty list). */
    private static String read(Context context, String fileName) {
        try (Scanner scanner = new Scanner(context.openFileInput(fileName), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
