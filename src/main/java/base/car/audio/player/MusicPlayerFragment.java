/*
 * Drives the music page for two kinds of source. Device sources send their commands, list picks
 * and volume out through MusicPlayerListener, and the host feeds their reported state back through
 * the setters. On source 2 the list holds the phone's audio files, and AudioPlayService plays
 * them. Every setter stores its value in a field and calls show, or touches the child
 * PlaylistFragment, only if views exist; refresh and onStart reapply everything. localTitles and
 * localUris are parallel lists filled by loadLocalMusic and shared with the audio service.
 */
package base.car.audio.player;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.usb.ui.PlaylistCallbacks;
import app.usb.ui.PlaylistFragment;
import base.car.audio.util.DspMath;
import com.bravevel.nakamichi_application.R;
import com.bravevel.nakamichi_application.music.AudioPlayService;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The music page: player controls, volume, source buttons and the list (a child PlaylistFragment).
 * Device sources go to MusicPlayerListener; on source 2 (Bluetooth audio) the list shows the
 * phone's tracks and AudioPlayService plays them. The shown state is kept in fields and applied
 * whenever the view exists.
 */
public class MusicPlayerFragment extends Fragment implements PlaylistCallbacks, View.OnClickListener {
    /**
     * The shared external audio collection; both the query and each track's content URI are built
     * from it.
     */
    private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private final PlaylistFragment playlist = new PlaylistFragment();
    private MusicPlayerListener listener;
    private AudioPlayService audioService;
    /**
     * Index i of localTitles names the track at index i of localUris, which is also its list
     * position and the index the service plays.
     */
    private ArrayList<String> localTitles = new ArrayList<>();
    private ArrayList<Uri> localUris = new ArrayList<>();

    private int level;
    private String listTitle;
    private boolean shuffle;
    private int volume;
    private String folderName = "";
    private String trackName = "";
    private String trackNumber = "";
    private String loadingText = "";
    private int duration;
    private int position;
    private int repeat;
    private int playForm;
    private int playState;
    private int mediaType;
    private boolean mediaAvailable;
    private boolean connected;
    /**
     * Starts as source 2, so the local track list is shown until the host sets another source.
     */
    private int input = 2;

    public void setListener(MusicPlayerListener listener) {
        this.listener = listener;
    }

    public void setAudioService(AudioPlayService service) {
        audioService = service;
        // The service gets the current list object; loadLocalMusic replaces the lists and hands
        // the new ones over again.
        service.setPlaylist(localUris);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlist.setCallbacks(this);
        // The child is added once per creation; its callbacks come back to this fragment's
        // PlaylistCallbacks methods.
        getChildFragmentManager().beginTransaction().add(R.id.layout_playlist, playlist).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_player, container, false);
        for (int id : new int[] {R.id.btn_prev, R.id.btn_play, R.id.btn_pause, R.id.btn_next,
                R.id.btn_repeat, R.id.btn_src_bt, R.id.btn_src_usb, R.id.cb_shuffle}) {
            view.findViewById(id).setOnClickListener(this);
        }
        SeekBar bar = view.findViewById(R.id.sb_volume);
        // The slider moves over indices of DspMath.volumeSteps; the index, not a step value, is
        // reported.
        bar.setMax(DspMath.volumeSteps.length - 1);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a person's moves are reported, so code can set the bar without a callback.
                if (fromUser) {
                    listener.onVolumeChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    /** The child list has its view by now, so the whole state is applied here. */
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cb_shuffle) {
            // Shuffle is only stored here; the host reads it through isShuffle, and nothing is
            // sent.
            shuffle = ((CheckBox) v).isChecked();
        } else if (id == R.id.btn_src_bt) {
            listener.onInputChange(2);
        } else if (id == R.id.btn_src_usb) {
            listener.onInputChange(7);
        } else if (id == R.id.btn_repeat || input != 2) {
            // The device's player commands: 0 play, 1 pause, 3 previous, 4 next, 5 repeat; repeat
            // always goes to the device.
            listener.onCommand(playerCommand(id));
        } else {
            // Reached only on source 2 by play, pause, previous or next, since every other clicked
            // id was handled above; the last else is therefore the next button.
            if (id == R.id.btn_play) {
                audioService.play();
            } else if (id == R.id.btn_pause) {
                audioService.pause();
            } else if (id == R.id.btn_prev) {
                audioService.previous();
            } else {
                audioService.next();
            }
            // Reads back the service's index and playing flag instead of assuming the command's
            // effect.
            showLocalPlay();
        }
    }

    /**
     * Any id that isn't play, pause, previous or next maps to 5, which here can only be repeat.
     */
    private static int playerCommand(int id) {
        if (id == R.id.btn_play) {
            return 0;
        } else if (id == R.id.btn_pause) {
            return 1;
        } else if (id == R.id.btn_prev) {
            return 3;
        } else if (id == R.id.btn_next) {
            return 4;
        }
        return 5;
    }

    @Override
    public void onItemSelected(int position) {
        // On source 2 the list position is the index into the local tracks, so it is played
        // directly.
        if (input == 2) {
            audioService.play(position);
            showLocalPlay();
        } else {
            listener.onItemSelected(position);
        }
    }

    @Override
    public void onItemAction(int position) {
        listener.onItemTouch(position);
    }

    /** Back and refresh concern the device's folders, so source 2 ignores them. */
    @Override
    public void onBackClicked() {
        if (input != 2) {
            listener.onFolderListRequest();
        }
    }

    @Override
    public void onRefreshClicked() {
        if (input != 2) {
            listener.onRefresh();
        }
    }

    public void addFolderItem(int folderIdx, String name) {
        playlist.addItem(folderIdx, name);
    }

    public void addTrackItem(int position, int number, String name) {
        playlist.updateTrack(position, number, name);
    }

    public void clearItems() {
        playlist.clearItems();
    }

    public void resetSelection() {
        // -1 clears the selection.
        playlist.setSelectedItem(-1);
    }

    public void setCurrentItem(int position) {
        playlist.setSelectedItem(position);
    }

    public void scrollTo(int position) {
        // Scrolling needs the child's view; before it exists the call is dropped, not stored.
        if (playlist.getView() != null) {
            playlist.scrollToPosition(position);
        }
    }

    /** Remembers the list level (0 folders, 1 tracks) and shows it under title. */
    public void setListTitle(int level, String title) {
        this.level = level;
        listTitle = title;
        // Stored first, so refresh can show the title once the child's view exists.
        if (playlist.getView() != null) {
            playlist.showFolder(level, title);
        }
    }

    public int getListLevel() {
        return level;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /** Moves the volume slider without reporting it. */
    public void setVolume(int progress) {
        volume = progress;
        show();
    }

    public void setFolderName(String name) {
        folderName = name;
        show();
    }

    public void setTrackName(String name) {
        trackName = name;
        show();
    }

    public void setTrackNumber(int number, int total) {
        // Example: 3 and 12 show 3 / 12.
        trackNumber = number + " / " + total;
        show();
    }

    /** time = (durationSeconds << 16) | positionSeconds. */
    public void setPlayTime(int time) {
        // Example: time 0x00B4003C gives duration 180 and position 60, shown as 1:00 / 3:00; >>>
        // keeps the top half unsigned, so a negative int still gives 0..65535.
        duration = time >>> 16;
        position = time & 0xFFFF;
        show();
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setRepeat(int mode) {
        repeat = mode;
        show();
    }

    public void setPlayForm(int form) {
        playForm = form;
        show();
    }

    /** The play mode reported with the play state is the repeat mode. */
    public void setPlayMode(int mode) {
        setRepeat(mode);
    }

    /** 0 stopped, 1 playing, 2 paused. */
    public void setPlayState(int state) {
        playState = state;
        // State 1 calls resumeTrack on the list; states 0 and 2 both call pauseTrack.
        if (state == 1) {
            playlist.resumeTrack();
        } else {
            playlist.pauseTrack();
        }
        show();
    }

    /** Shows status and tells whether it means playing. */
    public boolean updatePlayStatus(int status) {
        setPlayState(status);
        return status == 1;
    }

    /** Shows the loading count above the list. */
    public void setLoadingText(String text) {
        loadingText = text;
        // Stored either way; refresh passes it to the list once the list's view exists.
        if (playlist.getView() != null) {
            playlist.setTrackInfo(text);
        }
    }

    /** 0 none, 1 USB, 2 SD. */
    public void setMediaType(int type) {
        mediaType = type;
        show();
    }

    public void setMediaAvailable(boolean available) {
        mediaAvailable = available;
        show();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        show();
    }

    /** Source 2 shows the phone's tracks; leaving it shows the folder list again. */
    public void setInput(int source) {
        // Leaving source 2 drops the title, level and selection of the local list, so refresh
        // shows the folder list with its default title.
        if (input == 2 && source != 2) {
            level = 0;
            listTitle = null;
            playlist.setSelectedItem(-1);
        }
        input = source;
        refresh();
    }

    public void refresh() {
        show();
        if (playlist.getView() == null) {
            return;
        }
        playlist.setTrackInfo(loadingText);
        if (input != 2) {
            // A null title, as after leaving source 2, falls back to the folder_list string.
            playlist.showFolder(level, listTitle != null ? listTitle : getString(R.string.folder_list));
            return;
        }
        // The list is rebuilt from localTitles each time, with each index used as both position
        // and number.
        playlist.clearItems();
        for (int i = 0; i < localTitles.size(); i++) {
            playlist.updateTrack(i, i, localTitles.get(i));
        }
        playlist.showFolder(1, getString(R.string.music_local));
        // Without the service the list shows tracks but no selection or play state.
        if (audioService != null) {
            showLocalPlay();
        }
    }

    /** Lists the phone's audio files and hands them to AudioPlayService. */
    public void loadLocalMusic() {
        // New lists are made, so the service keeps the old one until setPlaylist below hands it
        // these.
        localTitles = new ArrayList<>();
        localUris = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE};
        // Try-with-resources closes the cursor; columns fixes index 0 as the id and index 1 as the
        // title.
        try (Cursor cursor = requireContext().getContentResolver().query(MEDIA, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each row's id is appended to MEDIA to form the track's content URI.
                localUris.add(ContentUris.withAppendedId(MEDIA, cursor.getLong(0)));
                localTitles.add(cursor.getString(1));
            }
        }
        if (audioService != null) {
            audioService.setPlaylist(localUris);
        }
        refresh();
    }

    /**
     * Needs setAudioService to have run first, as audioService is used here directly.
     */
    public void startA2dp() {
        audioService.play();
        showLocalPlay();
    }

    public void stopA2dp() {
        audioService.stop();
    }

    private void showLocalPlay() {
        playlist.setSelectedItem(audioService.getIndex());
        // Not playing is shown as paused (2), never as stopped (0).
        setPlayState(audioService.isPlaying() ? 1 : 2);
    }

    private void show() {
        View view = getView();
        if (view == null) {
            return;
        }
        text(view, R.id.tv_folder, folderName);
        text(view, R.id.tv_track, trackName);
        text(view, R.id.tv_info, trackNumber + "   " + time(position) + " / " + time(duration));
        // Each array is indexed by its value: input - 1 because sources are 1-based, 1 or 0 for
        // the link, and the media type only while media is available, else 0.
        text(view, R.id.tv_state, getString(R.string.music_state, item(R.array.input_item, input - 1),
                item(R.array.music_link, connected ? 1 : 0), item(R.array.music_media, mediaAvailable ? mediaType : 0),
                item(R.array.music_play_state, playState), item(R.array.music_repeat, repeat),
                item(R.array.music_form, playForm)));
        ((SeekBar) view.findViewById(R.id.sb_volume)).setProgress(volume);
        ((CheckBox) view.findViewById(R.id.cb_shuffle)).setChecked(shuffle);
    }

    private static void text(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private String item(int array, int index) {
        // Fetches the whole array on each call; an index outside it throws.
        return getResources().getStringArray(array)[index];
    }

    private static String time(int seconds) {
        // Example: 75 seconds gives 1:15; Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
