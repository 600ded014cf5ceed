package com.bravevel.nakamichi_application.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import base.car.audio.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that plays the phone's audio files one after another with MediaPlayer.
 */
public class AudioPlayService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "AudioPlayService";

    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private List<Uri> playlist = new ArrayList<>();
    private MediaPlayer player;
    private int index;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void setPlaylist(List<Uri> uris) {
        playlist = uris;
    }

    /** Resumes the paused track, or starts the current one. */
    public void play() {
        if (player != null) {
            player.start();
        } else {
            play(index);
        }
    }

    /** Plays track position; indexes outside the list wrap around. */
    public void play(int position) {
        stop();
        if (playlist.isEmpty()) {
            return;
        }
        index = (position + playlist.size()) % playlist.size();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, playlist.get(index));
            player.prepare();
            player.start();
        } catch (IOException e) {
            LogUtil.log(TAG, "play: " + e);
            stop();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void next() {
        play(index + 1);
    }

    public void previous() {
        play(index - 1);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        next();
    }
}
