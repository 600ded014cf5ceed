/*
 * Callbacks through which BTService reports to its listener: scan results and scan end, the
 * connection's steps and loss, reload and DSP download progress, and the amplifier's state, namely
 * media state, volume, model, call mode, saved settings and the USB player's folder, track, ID3,
 * cluster, repeat, play state and play time. Each call only carries values; how they are produced
 * is left to BTService.
 */
package com.bravevel.nakamichi_application.service;

/**
 * Events of {@link BTService}, all delivered on the main thread.
 */
public interface BluetoothEventListener {
    void onBTScanUpdate(String address);

    void onBTScanOver();

    void onConnecting();

    void onConnected();

    void onConnectFail();

    void onDisconnected();

    void onReloading();

    void onReloadSuccess();

    void onDownloading();

    void onDownloadProgress(int progress);

    void onDSPDownloadSuccess(boolean ok);

    void onMediaStateUpdate(int address, int result);

    void onVolumeUpdate(int percentage);

    void onModelUpdate(byte[] modelId);

    void onCallModeChanging();

    void onCallModeSaved(int value);

    void onCallModeOk();

    void onSettingSaved();

    void onFolderUpdate(int folderId);

    void onMusicPlayerTrackIndexUpdate(int trackIndex);

    void onMusicPlayerReloadOver();

    void onMusicPlayerFolderID3Update();

    void onMusicPlayerTrackID3Update();

    void onTrackNumberUpdate(int number, int total);

    void onTrackClusterUpdate(int cluster);

    void onTrackRepeatUpdate(int repeat, int form);

    void onPlayStateUpdate(int mode, int state);

    void onPlayTimeUpdate(int time, int state);
}
