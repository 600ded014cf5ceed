package com.bravevel.nakamichi_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.nakamichi_application.music.AudioPlayService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import base.car.audio.util.DspMath;
import base.car.audio.util.PrefUtil;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The music page: the stick's lists from the stand-in, the player, the phone's music on source 2. */
// A taller phone, so that a whole folder of the stick fits the list.
@Config(qualifiers = "+h900dp")
public class MusicTest extends AppTest {

    private List<String> rows() {
        ViewGroup list = find(R.id.recyclerview_usb_play);
        List<String> r = new ArrayList<>();
        // Each child of the recycler is read as a TextView; a playing row starts with "> ".
        for (int i = 0; i < list.getChildCount(); i++) r.add(((TextView) list.getChildAt(i)).getText().toString());
        return r;
    }

    private boolean shows(String... rows) {
        // An exact match in order, so a highlight marker or an extra row fails it.
        return host.until(() -> rows().equals(List.of(rows)), 10000);
    }

    private String text(int id) {
        return this.<TextView>find(id).getText().toString();
    }

    private void openMusic() {
        clickText(page(R.id.layout_main), "Music");
    }

    @Test
    public void usbListsLoadFromTheDeviceAreSavedPlayAndReloadAfterAsking() throws Exception {
        start(0, stick());
        amp.setParam(1569, 7);
        connect();
        List<String> counts = new ArrayList<>();
        // Added before the list loads, so every text the info view takes on is recorded,
        // short-lived ones too.
        this.<TextView>find(R.id.tv_track_info).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        openMusic();
        assertTrue(host.until(() -> find(R.id.loading_message) != null, 5000));
        assertEquals(str(R.string.folder_info_updating), text(R.id.loading_message));
        assertTrue(shows("Rock", "Jazz", "Pop"));
        assertTrue(host.until(() -> find(R.id.loading_bar) == null, 10000));
        // 13 is the stick's total of 4 + 5 + 4 tracks.
        assertTrue(counts.toString(), counts.contains("13\n13"));
        assertTrue(host.until(() -> (int) PrefUtil.get(app, "app_data", "track_max", 0) == 13, 5000));
        assertEquals(3, PrefUtil.get(app, "app_data", "folder_max", 0));
        StringBuilder saved = new StringBuilder();
        // The lists are saved as JSON in the files dir; the check passes when the files hold both
        // a folder name and a track name.
        for (File f : app.getFilesDir().listFiles()) saved.append(Files.readString(f.toPath()));
        assertTrue(saved.toString(), saved.indexOf("Jazz") >= 0 && saved.indexOf("Brass") >= 0);

        clickText(find(R.id.recyclerview_usb_play), "Jazz");
        // Track rows are numbered within their folder.
        assertTrue(shows("1. Blue", "2. Night", "3. Smoke", "4. Rain", "5. Brass"));
        clickText(find(R.id.recyclerview_usb_play), "3. Smoke");
        assertTrue(host.until(() -> amp.currentTrack() == 6 && rows().get(2).equals("> 3. Smoke"), 10000));

        // Refresh asks first; OK reloads the lists from the device.
        click(R.id.btn_refresh);
        assertEquals(str(R.string.msg_refresh), text(R.id.message_text));
        click(R.id.message_ok);
        assertTrue(shows("Rock", "Jazz", "Pop"));
        assertTrue(host.until(() -> find(R.id.loading_bar) == null, 10000));
    }

    @Test
    public void playerFollowsTheDeviceAndWritesTheVolume() {
        start(0, stick());
        amp.setParam(1569, 7);
        connect();
        openMusic();
        assertTrue(shows("Rock", "Jazz", "Pop"));
        clickText(find(R.id.recyclerview_usb_play), "Jazz");
        clickText(find(R.id.recyclerview_usb_play), "5. Brass");
        // Brass, Jazz's fifth track, is 4 + 4 = 8.
        assertTrue(host.until(() -> amp.currentTrack() == 8, 10000));
        // Next leaves the folder: the list opens the playing track's folder and highlights it.
        click(R.id.btn_next);
        // Track 9 is Pop's first, Sun, so the list switches to Pop.
        assertTrue(host.until(() -> amp.currentTrack() == 9, 10000));
        assertTrue(shows("> 1. Sun", "2. Dance", "3. Glow", "4. Wave"));
        // The info shows the track one-based out of 13, then the play time and a total of 3:20; 30
        // s lets the first second pass.
        assertTrue(host.until(() -> text(R.id.tv_info).matches("10 / 13 +0:0[1-9] / 3:20"), 30000));
        assertTrue(text(R.id.tv_state).contains("Playing"));
        click(R.id.btn_prev);
        // Back to 8, shown as 9 of 13.
        assertTrue(host.until(() -> amp.currentTrack() == 8 && text(R.id.tv_info).startsWith("9 / 13"), 10000));
        click(R.id.btn_pause);
        assertTrue(host.until(() -> !amp.isPlaying() && text(R.id.tv_state).contains("Paused"), 10000));
        slide(find(R.id.sb_volume), 7);
        // The volume slider writes DspMath's raw value for step 7 to address 1909.
        awaitParam(1909, DspMath.volumeToRaw(false, DspMath.volumeSteps[7]));
    }

    @Test
    public void source2PlaysThePhonesMusicUntilTheDeviceLeavesIt() {
        start(0, stick());
        amp.setParam(1569, 3);
        connect();
        openMusic();
        amp.setParam(1569, 2);
        assertTrue(host.until(() -> str(R.string.bt_audio_connected).equals(toast()), 30000));
        // The system's answer to the read permission asked for at start.
        host.activity().onRequestPermissionsResult(2560, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The phone's three songs end the list.
        assertTrue(host.until(() -> rows().toString().endsWith("1. Morning Drive, 2. City Lights, 3. Night Road]"), 10000));
        clickText(find(R.id.recyclerview_usb_play), "2. City Lights");
        AudioPlayService audio = audio();
        assertTrue(audio.isPlaying());
        assertTrue(shows("1. Morning Drive", "> 2. City Lights", "3. Night Road"));
        amp.setParam(1569, 3);
        // Back on 3, the app stops the phone's playback.
        assertTrue(host.until(() -> !audio.isPlaying(), 30000));
    }

    /** The AudioPlayService instance the activity is bound to. */
    private AudioPlayService audio() {
        // A one-slot array, so the anonymous connection can store the service.
        AudioPlayService[] s = new AudioPlayService[1];
        app.bindService(new Intent(app, AudioPlayService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder b) {
                s[0] = ((AudioPlayService.LocalBinder) b).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, 0);
        // Flags 0 lack BIND_AUTO_CREATE, so the bind reaches only the instance already running;
        // the run lets the connection arrive before the slot is read.
        host.run(50);
        return s[0];
    }
}
