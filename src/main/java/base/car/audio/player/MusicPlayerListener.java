package base.car.audio.player;

/**
 * Events of the music page. Commands: 0 play, 1 pause, 3 previous, 4 next, 5 repeat.
 */
public interface MusicPlayerListener {
    void onVolumeChange(int progress);

    void onItemSelected(int idx);

    void onInputChange(int src);

    void onCommand(int cmd);

    void onItemTouch(int idx);

    void onFolderListRequest();

    void onRefresh();
}
