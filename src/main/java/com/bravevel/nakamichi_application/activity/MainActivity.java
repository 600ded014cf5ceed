/*
 * Runs the app's single screen for a Bluetooth-controlled audio processor. It hosts a title bar
 * and six page fragments, turns their listener events into parameter writes on the bound
 * BTService, and reacts to the service's callbacks. onCreate reads the stored model number and
 * rewrites the static DeviceConfig and DspAddress tables, which every later parameter address
 * depends on. After connecting, onConnected calls flushDeviceParams, which queues reads and a
 * reload. onReloadSuccess then either has tone parameters rewritten and downloaded or calls
 * syncDeviceState, which starts a one-second TimerThread. Each tick reaches the main thread
 * through uiHandler, where processInput, pollTrackSelection and refreshPendingTrack follow the
 * input source and the device's music folder and track lists.
 */
package com.bravevel.nakamichi_application.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import base.car.audio.a2dp.A2dpHelper;
import base.car.audio.a2dp.A2dpListener;
import base.car.audio.config.DeviceConfig;
import base.car.audio.config.DspAddress;
import base.car.audio.dialog.DeviceDialog;
import base.car.audio.dialog.DeviceDialogListener;
import base.car.audio.dialog.InputDialog;
import base.car.audio.dialog.InputDialogListener;
import base.car.audio.dialog.LoadingDialog;
import base.car.audio.dialog.MessageDialog;
import base.car.audio.dialog.MessageDialogListener;
import base.car.audio.fragment.EqFragment;
import base.car.audio.fragment.EqListener;
import base.car.audio.fragment.GeneralFragment;
import base.car.audio.fragment.GeneralListener;
import base.car.audio.fragment.MainFragment;
import base.car.audio.fragment.MainListener;
import base.car.audio.fragment.MixerFragment;
import base.car.audio.fragment.MixerListener;
import base.car.audio.fragment.SettingFragment;
import base.car.audio.fragment.SettingListener;
import base.car.audio.fragment.TitleBarFragment;
import base.car.audio.fragment.TitleBarListener;
import base.car.audio.permission.PermissionCallback;
import base.car.audio.permission.PermissionHelper;
import base.car.audio.player.MusicPlayerFragment;
import base.car.audio.player.MusicPlayerListener;
import base.car.audio.util.DspMath;
import base.car.audio.util.LogUtil;
import base.car.audio.util.PermissionUtil;
import base.car.audio.util.PrefUtil;
import base.car.audio.util.ToastUtil;

import com.bravevel.nakamichi_application.R;
import com.bravevel.nakamichi_application.music.AudioPlayService;
import com.bravevel.nakamichi_application.service.BTService;
import com.bravevel.nakamichi_application.service.BluetoothEventListener;
import com.bravevel.nakamichi_application.service.ChannelState;
import com.bravevel.nakamichi_application.service.MusicFileOperator;
import com.bravevel.nakamichi_application.service.MusicFolderInfo;
import com.bravevel.nakamichi_application.service.MusicTrackInfo;

public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to startActivityForResult for the system Bluetooth-enable screen;
     * onBluetoothResult acts only on results that carry this code.
     */
    private static final int CODE_BLUETOOTH = 1;
    /**
     * Request code used when the device dialog opens the system location settings screen.
     */
    private static final int CODE_LOCATION = 2;
    /**
     * The only message id uiHandler reacts to; each one posted by TimerThread becomes one
     * onTimerTick call.
     */
    private static final int MESSAGE_MAIN_TIMER = 0;

    /**
     * Page ids stored in currentPage. MainListener.onPageSelected copies the fragment's id
     * straight into currentPage, so the main fragment's page ids must match these values for
     * switchUI to reach the right case.
     */
    private static final int PAGE_GENERAL = 0;
    private static final int PAGE_EQ = 1;
    private static final int PAGE_SETTINGS = 2;
    private static final int PAGE_MIXER = 3;
    private static final int PAGE_MUSIC = 4;
    private static final int PAGE_HOME = 5;

    /**
     * currentPage is the page requested and previousPage the one shown; switchUI acts on the
     * difference and then sets previousPage to currentPage. Both start at PAGE_HOME, so the first
     * switchUI call takes the branch that hides every page but the main one.
     */
    private int currentPage = PAGE_HOME;
    private int previousPage = PAGE_HOME;

    private EqFragment eqFragment;
    private MixerFragment mixerFragment;
    private SettingFragment settingFragment;
    private GeneralFragment generalFragment;
    private MusicPlayerFragment musicPlayerFragment;
    private MainFragment mainFragment;
    private TitleBarFragment titleFragment;

    /**
     * Null until BTService binds and again after it disconnects; nearly every listener and
     * callback below dereferences it directly.
     */
    private BTService btService;
    private BluetoothHelper btHelper;
    private AudioPlayService audioService;
    private AudioServiceBinder audioHelper;
    private A2dpHelper a2dpHelper;

    /**
     * Each dialog is created lazily on first show and set back to null on dismiss, so a show after
     * a dismiss builds a new instance with its listener.
     */
    private DeviceDialog locationDialog;
    private InputDialog inputDialog;
    private MessageDialog messageDialog;
    private LoadingDialog progressDialog;

    private ToastUtil toast;
    private PermissionHelper permissionHelper;

    /**
     * True between onStop and the next onResume; showProgress shows and creates nothing while it
     * is set.
     */
    private boolean stopped;
    /**
     * True once the device's folder and track lists are complete, either loaded over Bluetooth
     * (onMusicPlayerReloadOver) or restored from saved files (recoverMusicPlayerInfo).
     * Disconnection, media removal and a forced refresh clear it. While it is false, leaving the
     * music page throws the partial lists away.
     */
    private boolean reloadDone = false;
    /**
     * Count media-state callbacks after media first appears; updateBluetoothState raises
     * refreshPending only once switchTick passes 2.
     */
    private boolean trackSwitchPending = false;
    private int switchTick = 0;

    /**
     * Call mode as the fragments show it, counting from 1; the service is sent callMode - 1 and
     * reports saved modes counting from 0.
     */
    private int callMode = 1;
    /**
     * Current input source, taken from the low four bits of parameter 1569. Source 2 is tied to
     * the A2DP stream from the phone and source 7 to the device's media lists. previousInputMode
     * holds the last source acted on, so each change is handled once.
     */
    private int inputMode = 2;
    private int previousInputMode = 2;
    /**
     * Number of timer ticks during which processInput skips applying the source read back after a
     * new source has been written: 3, or 4 when switching to source 7.
     */
    private int inputDelay;
    /**
     * currentFolderIndex is the folder open at list level 1. currentTrackCluster identifies the
     * playing track and is matched against each track's cluster to locate it. currentTrackNumber
     * and trackTotal come from onTrackNumberUpdate.
     */
    private int currentFolderIndex;
    private int currentTrackCluster;
    private int currentTrackIndex;
    private int currentTrackNumber;
    private int trackTotal;
    /**
     * Whether the device reports media present, as last seen by updateBluetoothState or
     * syncDeviceState; music list work is skipped while it is false.
     */
    private boolean deviceReady = false;
    private TimerThread timerThread;
    /**
     * timerRunning is the loop flag TimerThread reads. refreshPending asks the next tick to
     * rebuild the music list through refreshPendingTrack.
     */
    private boolean timerRunning;
    private boolean refreshPending;

    /**
     * Ticks spent on the folder list without a reset; pollTrackSelection opens the playing track's
     * folder once it passes 5.
     */
    private int pollCounter = 0;

    /**
     * Runs on every timer tick. While source 7 has media and the folder list (level 0) is shown,
     * the sixth tick without a reset (pollCounter reaches 6) opens the folder holding the playing
     * track, if one is found, and the count starts again. At track level (1) the count is held at
     * 0, so returning to the folder list always allows six more ticks before the jump.
     */
    private void pollTrackSelection() {
        if (inputMode != 7 || !deviceReady) return;
        if (musicPlayerFragment.getListLevel() == 0) {
            if (++pollCounter > 5) {
                pollCounter = 0;
                int folderIdx = btService.findFolderByCluster(currentTrackCluster);
                if (folderIdx >= 0) {
                    loadFolder(folderIdx);
                }
            }
        }
        else if (musicPlayerFragment.getListLevel() == 1) {
            resetPollCounter();
        }
    }

    /**
     * Called for each media-state callback while connected. When media appears, deviceReady is set
     * and the same call already counts switchTick to 1; the second callback makes it 2 and the
     * third makes it 3. That ends the wait and, on source 7, raises refreshPending for the next
     * tick. When media disappears, the list flags and the service's music info are cleared, so a
     * later insertion loads everything again.
     */
    private void updateBluetoothState() {
        if (btService.hasMedia()) {
            if (!deviceReady) {
                deviceReady = true;
                trackSwitchPending = true;
                switchTick = 0;
            }
            if (trackSwitchPending) {
                if (++switchTick > 2) {
                    switchTick = 0;
                    trackSwitchPending = false;
                    if (inputMode == 7) {
                        refreshPending = true;
                    }
                }
            }
        } else if (deviceReady) {
            deviceReady = false;
            reloadDone = false;
            trackSwitchPending = false;
            switchTick = 0;
            btService.clearMusicInfo();
        }
        // Media type and presence are pushed to the player on every callback, not only when they
        // change.
        musicPlayerFragment.setMediaType(btService.getMediaType());
        musicPlayerFragment.setMediaAvailable(btService.hasMedia());
    }
    
    /**
     * 弹出打开蓝牙定位提示框
     */
    private void showLocationDialog() {
        // The dialog is built once and kept until dismissLocationDialog; the isAdded check keeps a
        // repeated call from adding the same fragment twice. commitAllowingStateLoss lets the
        // dialog be added even after the activity state has been saved, such as from a service
        // callback while in the background.
        if (locationDialog == null) {
            locationDialog = new DeviceDialog(MainActivity.this);
            locationDialog.setListener(locationListener);
            locationDialog.setCancelable(false);
        }
        if (!locationDialog.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(locationDialog, "dialog_style");
            transaction.commitAllowingStateLoss();
        }
        // On API 23 and above each call passes the current result of permissionHelper.check, also
        // when the dialog is already showing.
        if (Build.VERSION.SDK_INT >= 23) {
            locationDialog.updatePermission(permissionHelper.check(MainActivity.this));
        }
    }

    /**
     * 关闭弹出打开蓝牙定位提示框
     */
    private void dismissLocationDialog() {
        // Dropping the reference means the next showLocationDialog builds a new dialog with its
        // listener and non-cancelable setting.
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }
    }

    /**
     * Compares each high, mid and low tone frequency parameter with the raw form of 6300, 630 and
     * 63 Hz and writes the target wherever they differ. Returns false when at least one write was
     * made; needsDspUpdate then makes the caller download the changes.
     */
    private boolean checkFrequencies() {
        boolean ok = true;

        for (int i = 0; i < DspAddress.toneFreqHigh.length; i++) {
            int val = btService.getParam(DspAddress.toneFreqHigh[i]);
            int target = DspMath.freqToRaw(6300.0);
            if (val != target) {
                btService.writeParam(DspAddress.toneFreqHigh[i], target);
                ok = false;
            }
        }
        for (int i = 0; i < DspAddress.toneFreqMid.length; i++) {
            int val = btService.getParam(DspAddress.toneFreqMid[i]);
            int target = DspMath.freqToRaw(630.0);
            if (val != target) {
                btService.writeParam(DspAddress.toneFreqMid[i], target);
                ok = false;
            }
        }
        for (int i = 0; i < DspAddress.toneFreqLow.length; i++) {
            int val = btService.getParam(DspAddress.toneFreqLow[i]);
            int target = DspMath.freqToRaw(63.0);
            if (val != target) {
                btService.writeParam(DspAddress.toneFreqLow[i], target);
                ok = false;
            }
        }
        LogUtil.log(TAG, "checkFreqAndUpdate: " + ok);
        return ok;
    }

    /**
     * Both checks are stored before the result is formed, so the Q check still runs and writes its
     * corrections when the frequency check has already failed; a short-circuit expression would
     * skip it. Returns true when either check wrote anything.
     */
    private boolean needsDspUpdate() {
        boolean freqOk = checkFrequencies();
        boolean qOk = checkQFactorAndUpdate();
        return !freqOk || !qOk;
    }

    /**
     * Brings every tone Q parameter to 1.78 in high Q mode or 1.2 otherwise. The raw value is
     * scaled by DspMath.qScale, converted to Q and mapped through qIndex to an entry of the mode's
     * Q table before comparing; writing takes the reverse path, qToRaw divided by qScale. With
     * qScale 1.0 on 15-band models the scaling leaves the value unchanged. DspMath.highQMode is
     * set in syncDeviceState, so the mode used is the one read at the last sync.
     */
    private boolean checkQFactorAndUpdate() {
        boolean ok = true;

        for (int i = 0; i < DspAddress.toneQ.length; i++) {
            int raw = btService.getParam(DspAddress.toneQ[i]);
            if (DspMath.highQMode) {
                // The top bit marks the high Q table and is not part of the value
                double scaled = (raw & 32767) * DspMath.qScale;
                int qIdx = DspMath.qIndex(DspMath.rawToQ((int) scaled));
                double qVal = DspMath.highQValues[qIdx];
                if (qVal != 1.78f) {
                    // In high Q mode the written value carries the top bit (32768) on top of the
                    // encoded Q, matching the mask applied when reading.
                    int qEncoded = 32768 | (int) (DspMath.qToRaw(1.78) / DspMath.qScale);
                    btService.writeParam(DspAddress.toneQ[i], qEncoded);
                    ok = false;
                }
            } else {
                double scaled = raw * DspMath.qScale;
                int qIdx = DspMath.qIndex(DspMath.rawToQ((int) scaled));
                double qVal = DspMath.lowQValues[qIdx];
                if (qVal != 1.2f) {
                    double qEncoded = DspMath.qToRaw(1.2) / DspMath.qScale;
                    btService.writeParam(DspAddress.toneQ[i], (int) qEncoded);
                    ok = false;
                }
            }
        }
        LogUtil.log(TAG, "checkQFactorAndUpdate: " + ok);
        return ok;
    }

    private void resetPollCounter() {
        pollCounter = 0;
    }

    /**
     * Called from onDestroy. Each unbind pairs with the bind made in onCreate.
     */
    private void releaseResources() {
        LogUtil.log(TAG, "onDestroy");
        // Drops queued ticks and delayed runnables and stops the timer, so none of them runs after
        // the activity is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        stopTimerThread();
        permissionHelper.release();
        btHelper.unbindBtService();
        audioHelper.unbindAudioService();
    }

    private void handlePause() {
        LogUtil.log(TAG, "onPause");
    }

    /**
     * Runs after super.onResume. The EQ refresh is posted 100 ms later rather than run at once, so
     * it happens after onResume has returned.
     */
    private void handleResume() {
        LogUtil.log(TAG, "onResume");
        stopped = false;
        if (currentPage == PAGE_EQ) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eqFragment.refresh();
                }
            }, 100);
        }
    }

    private void handleStart() {
        LogUtil.log(TAG, "onStart");
    }

    /**
     * Setting stopped keeps showProgress from opening dialogs while the activity is not visible;
     * handleResume clears it.
     */
    private void handleStop() {
        LogUtil.log(TAG, "onStop");
        stopped = true;
    }

    /**
     * Called from onServiceConnected before the fragments' first refresh, so those refreshes see
     * these values. It sets master volume gain 106, gain 100 for each of DeviceConfig.channelCount
     * channels, zero tone levels and the eight output configuration entries, then unlinks every
     * channel and resets the EQ fragment. It relies on the model tables set in onCreate; a service
     * connection is delivered on the main thread only after onCreate has returned, so they are in
     * place.
     */
    private void initDeviceParams() {
        int masterGain = DspMath.gainToRaw(false, 106);
        btService.setParam(DspAddress.masterVolume[0], masterGain);
        int channelGain = DspMath.gainToRaw(false, 100);
        for (int i = 0; i < DeviceConfig.channelCount; i++) {
            btService.setParam(DspAddress.channelGain[i], channelGain);
        }
        int toneLevel = DspMath.levelToRaw(0.0);
        btService.setParam(DspAddress.toneLevelHigh[0], toneLevel);
        btService.setParam(DspAddress.toneLevelMid[0], toneLevel);
        btService.setParam(DspAddress.toneLevelLow[0], toneLevel);
        btService.setParam(DspAddress.outputConfig[0], 6);
        btService.setParam(DspAddress.outputConfig[1], 12);
        btService.setParam(DspAddress.outputConfig[2], 15);
        btService.setParam(DspAddress.outputConfig[3], 18);
        btService.setParam(DspAddress.outputConfig[4], 22);
        btService.setParam(DspAddress.outputConfig[5], 23);
        btService.setParam(DspAddress.outputConfig[6], 0);
        btService.setParam(DspAddress.outputConfig[7], 0);
        for (int i = 0; i < DeviceConfig.channelCount; i++) {
            btService.setChannelLinked(i, false);
        }
        eqFragment.reset();
    }

    /**
     * Passes every result to btHelper, which acts only on CODE_BLUETOOTH.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        btHelper.onBluetoothResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Landscape with the EQ page open resizes and redraws the EQ fragment 100 ms later, after the
     * new configuration has been applied. Portrait only logs, and the keyboard branches do
     * nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil.log(TAG, "APP横屏处理");
            if (currentPage == PAGE_EQ) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eqFragment.resize();
                        eqFragment.refresh();
                    }
                }, 100);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogUtil.log(TAG, "APP竖屏处理");

        }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // 键盘打开
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // 键盘关闭
        }
    }

    /**
     * Builds every fragment once and adds them all in one transaction, then binds BTService and
     * AudioPlayService and sets up the device model tables. The EQ and music player fragments are
     * added without being hidden; the first switchUI call, made when BTService connects, hides
     * every page but the main one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtil.log(TAG, "onCreate");
        int requestedOrientation = getRequestedOrientation();
        // Forces portrait when the activity starts in landscape; switchUI turns to landscape only
        // while the EQ page is shown.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            LogUtil.log(TAG, "APP横屏!");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 初始化各 fragment
        titleFragment = new TitleBarFragment();
        titleFragment.setListener(titleBarListener);
        mainFragment = new MainFragment();
        mainFragment.setListener(mainListener);
        generalFragment = new GeneralFragment();
        generalFragment.setListener(generalListener);
        eqFragment = new EqFragment();
        eqFragment.setListener(eqListener);
        settingFragment = new SettingFragment();
        settingFragment.setListener(settingListener);
        mixerFragment = new MixerFragment();
        mixerFragment.setListener(mixerListener);
        musicPlayerFragment = new MusicPlayerFragment();
        musicPlayerFragment.setListener(musicPlayerListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // 固定所有Fragment区域
        transaction.add(R.id.layout_titlebar, titleFragment);
        // All seven fragments stay attached for the life of the activity; switchUI only shows and
        // hides them, so their state is kept across page changes.
        transaction.add(R.id.layout_main, mainFragment);
        transaction.add(R.id.layout_general, generalFragment);
        transaction.hide(generalFragment);
        transaction.add(R.id.layout_eq, eqFragment);
        transaction.add(R.id.layout_setting, settingFragment);
        transaction.hide(settingFragment);
        transaction.add(R.id.layout_mixer, mixerFragment);
        transaction.hide(mixerFragment);
        transaction.add(R.id.layout_musicplayer, musicPlayerFragment);

        transaction.commit();

        // 初始化Toast
        toast = new ToastUtil(this);

        // 初始化App变量
        btHelper = new BluetoothHelper(this);
        // Binding is asynchronous: btService stays null until onServiceConnected, which also runs
        // initDeviceParams and the first switchUI.
        btHelper.bindBtService();

        audioHelper = new AudioServiceBinder(this);
        audioHelper.bindAudioService();

        a2dpHelper = new A2dpHelper(this);
        a2dpHelper.setListener(a2dpListener);

        // permissionHelper exists only on API 23 and above; showLocationDialog checks the same
        // version before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permissionHelper = new PermissionHelper(this, permissionCallback);
        }

        // 判断设备并初始化参数表
        int rawModel = (Integer) PrefUtil.get(this, "app_data", "model", 0);
        // The stored model number, 0 when none is saved, selects the device id, input list,
        // channel and band counts, default Q, qScale, and which address tables are copied into the
        // shared DspAddress arrays. Models 1, 3, 5 and 7 get eight channels and 31 bands; all
        // others get six channels. Model 0 gives id 4048, three inputs, 15 bands, Q 1.2 and qScale
        // 1.0, while model 6 gives id 4204, three inputs and 31 bands on six channels.
        if (rawModel == 1 || rawModel == 3 || rawModel == 5 || rawModel == 7) {
            // Among the eight-channel models only model 5 has four inputs (device id 4108); 1, 3
            // and 7 use three inputs and id 4067.
            if (rawModel == 5) {
                DeviceConfig.deviceId = 4108;
                DeviceConfig.inputCount = 4;
                // Only the first inputCount entries are copied; any later entries of
                // DeviceConfig.inputs keep what they held before.
                for (int i = 0; i < DeviceConfig.inputCount; i++) {
                    DeviceConfig.inputs[i] = DeviceConfig.inputsFour[i];
                }
                DeviceConfig.inputGroupSize = 8;
            } else {
                DeviceConfig.deviceId = 4067;
                DeviceConfig.inputCount = 3;
                for (int i = 0; i < DeviceConfig.inputCount; i++) {
                    DeviceConfig.inputs[i] = DeviceConfig.inputsThree[i];
                }
                DeviceConfig.inputGroupSize = 6;
            }
            DeviceConfig.channelCount = 8;
            DeviceConfig.bandCount = 31;
            DeviceConfig.defaultQ = 7.6f;
            DspMath.qScale = 3.1666666666666665;
            // Values are copied element by element into the existing arrays rather than replacing
            // the array references, so code already holding these arrays sees the chosen model's
            // addresses. Each loop runs to the target array's length, so every Eight table must be
            // at least that long; the Six tables below follow the same rule.
            for (int i = 0; i < DspAddress.masterVolume.length; i++) {
                DspAddress.masterVolume[i] = DspAddress.masterVolumeEight[i];
            }
            for (int i = 0; i < DspAddress.channelGain.length; i++) {
                DspAddress.channelGain[i] = DspAddress.channelGainEight[i];
            }
            for (int i = 0; i < DspAddress.addressSet3.length; i++) {
                DspAddress.addressSet3[i] = DspAddress.addressSet3Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet4.length; i++) {
                DspAddress.addressSet4[i] = DspAddress.addressSet4Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet5.length; i++) {
                DspAddress.addressSet5[i] = DspAddress.addressSet5Eight[i];
            }
            for (int i = 0; i < DspAddress.efxFreq.length; i++) {
                DspAddress.efxFreq[i] = DspAddress.efxFreqEight[i];
            }
            for (int i = 0; i < DspAddress.efxGain.length; i++) {
                DspAddress.efxGain[i] = DspAddress.efxGainEight[i];
            }
            for (int i = 0; i < DspAddress.efxQ.length; i++) {
                DspAddress.efxQ[i] = DspAddress.efxQEight[i];
            }
            for (int i = 0; i < DspAddress.addressSet9.length; i++) {
                DspAddress.addressSet9[i] = DspAddress.addressSet9Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet10.length; i++) {
                DspAddress.addressSet10[i] = DspAddress.addressSet10Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet11.length; i++) {
                DspAddress.addressSet11[i] = DspAddress.addressSet11Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet12.length; i++) {
                DspAddress.addressSet12[i] = DspAddress.addressSet12Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet13.length; i++) {
                DspAddress.addressSet13[i] = DspAddress.addressSet13Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet14.length; i++) {
                DspAddress.addressSet14[i] = DspAddress.addressSet14Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet15.length; i++) {
                DspAddress.addressSet15[i] = DspAddress.addressSet15Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet16.length; i++) {
                DspAddress.addressSet16[i] = DspAddress.addressSet16Eight[i];
            }
            for (int i = 0; i < DspAddress.addressSet17.length; i++) {
                DspAddress.addressSet17[i] = DspAddress.addressSet17Eight[i];
            }
            for (int i = 0; i < DspAddress.outputConfig.length; i++) {
                DspAddress.outputConfig[i] = DspAddress.outputConfigEight[i];
            }
        } else {
            // Model 4 is the only six-channel model with four inputs (device id 4114); the rest
            // use three inputs and id 4048.
            if (rawModel == 4) {
                DeviceConfig.deviceId = 4114;
                DeviceConfig.inputCount = 4;
                for (int i = 0; i < DeviceConfig.inputCount; i++) {
                    DeviceConfig.inputs[i] = DeviceConfig.inputsFour[i];
                }
                DeviceConfig.inputGroupSize = 8;
            } else {
                DeviceConfig.deviceId = 4048;
                DeviceConfig.inputCount = 3;
                for (int i = 0; i < DeviceConfig.inputCount; i++) {
                    DeviceConfig.inputs[i] = DeviceConfig.inputsThree[i];
                }
                DeviceConfig.inputGroupSize = 6;
            }
            // Model 6 replaces the id set just above with 4204 and takes the 31-band settings.
            // Every other six-channel model uses 15 bands, Q 1.2 and qScale 1.0, which makes the Q
            // scaling step leave values unchanged.
            if (rawModel == 6) {
                DeviceConfig.deviceId = 4204;
                DeviceConfig.bandCount = 31;
                DeviceConfig.defaultQ = 7.6f;
                DspMath.qScale = 3.1666666666666665;
            } else {
                DeviceConfig.bandCount = 15;
                DeviceConfig.defaultQ = 1.2f;
                DspMath.qScale = 1.0;
            }
            DeviceConfig.channelCount = 6;
            for (int i = 0; i < DspAddress.masterVolume.length; i++) {
                DspAddress.masterVolume[i] = DspAddress.masterVolumeSix[i];
            }
            for (int i = 0; i < DspAddress.channelGain.length; i++) {
                DspAddress.channelGain[i] = DspAddress.channelGainSix[i];
            }
            for (int i = 0; i < DspAddress.addressSet3.length; i++) {
                DspAddress.addressSet3[i] = DspAddress.addressSet3Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet4.length; i++) {
                DspAddress.addressSet4[i] = DspAddress.addressSet4Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet5.length; i++) {
                DspAddress.addressSet5[i] = DspAddress.addressSet5Six[i];
            }
            for (int i = 0; i < DspAddress.efxFreq.length; i++) {
                DspAddress.efxFreq[i] = DspAddress.efxFreqSix[i];
            }
            for (int i = 0; i < DspAddress.efxGain.length; i++) {
                DspAddress.efxGain[i] = DspAddress.efxGainSix[i];
            }
            for (int i = 0; i < DspAddress.efxQ.length; i++) {
                DspAddress.efxQ[i] = DspAddress.efxQSix[i];
            }
            for (int i = 0; i < DspAddress.addressSet9.length; i++) {
                DspAddress.addressSet9[i] = DspAddress.addressSet9Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet10.length; i++) {
                DspAddress.addressSet10[i] = DspAddress.addressSet10Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet11.length; i++) {
                DspAddress.addressSet11[i] = DspAddress.addressSet11Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet12.length; i++) {
                DspAddress.addressSet12[i] = DspAddress.addressSet12Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet13.length; i++) {
                DspAddress.addressSet13[i] = DspAddress.addressSet13Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet14.length; i++) {
                DspAddress.addressSet14[i] = DspAddress.addressSet14Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet15.length; i++) {
                DspAddress.addressSet15[i] = DspAddress.addressSet15Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet16.length; i++) {
                DspAddress.addressSet16[i] = DspAddress.addressSet16Six[i];
            }
            for (int i = 0; i < DspAddress.addressSet17.length; i++) {
                DspAddress.addressSet17[i] = DspAddress.addressSet17Six[i];
            }
            for (int i = 0; i < DspAddress.outputConfig.length; i++) {
                DspAddress.outputConfig[i] = DspAddress.outputConfigSix[i];
            }
        }

        // 权限检查
        PermissionUtil.request(MainActivity.this);
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Consumes the back key: on any page other than home it returns to home, and on home it asks
     * for confirmation through message dialog 0 instead of closing at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExitRequest();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        handlePause();
        super.onPause();
    }

    /**
     * Only request code 2560 is examined, and only a grant of READ_EXTERNAL_STORAGE has an effect:
     * it makes the music player load local files. Every result is logged; refusals change nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2560) {
            if (grantResults != null && permissions != null) {
                for (int i = 0; i < grantResults.length; i++) {
                    LogUtil.log(TAG, String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            musicPlayerFragment.loadLocalMusic();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleResume();
    }

    /**
     * Leaves the bundle as it is; onCreate builds and adds a new set of fragments on each creation
     * whatever savedInstanceState holds.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleStart();
    }

    /**
     * The stopped flag is set before super.onStop runs.
     */
    @Override
    protected void onStop() {
        handleStop();
        super.onStop();
    }

    /**
     * Binds AudioPlayService with BIND_AUTO_CREATE and hands the bound instance to the music
     * player fragment when the connection arrives; audioService is null before that and after a
     * disconnect.
     */
    private class AudioServiceBinder {
        private Context context;

        private ServiceConnection audioConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName compName) {
                LogUtil.log(TAG, "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }

            @Override
            public void onServiceConnected(ComponentName compName, IBinder binder) {
                audioService = ((AudioPlayService.LocalBinder) binder).getService();
                musicPlayerFragment.setAudioService(audioService);
                LogUtil.log(TAG, "onServiceConnected Service: " + audioService.toString());
            }
        };

        public AudioServiceBinder(Context context) {
            this.context = context;
        }

        public void bindAudioService() {
            Intent audioIntent = new Intent(context, AudioPlayService.class);
            MainActivity.this.bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        public void unbindAudioService() {
            MainActivity.this.unbindService(audioConnection);
        }
    }

    /**
     * Owns the BTService connection and the device address. The scan path is enableBluetooth, then
     * onBluetoothResult when the system enable screen was needed, then searchDevice, which either
     * starts a scan for the saved address or opens the device dialog.
     */
    private class BluetoothHelper {
        private Context context;
        private String deviceAddress;
        private ServiceConnection btConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName compName) {
                LogUtil.log(TAG, "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }

            // Wiring order matters: the listener and each fragment's service reference are set
            // first, because initDeviceParams and the refresh calls below read and write
            // parameters through btService. The input source is then pushed to every fragment that
            // shows it before switchUI arranges the pages.
            @Override
            public void onServiceConnected(ComponentName compName, IBinder binder) {
                btService = ((BTService.LocalBinder) binder).getService();
                btService.setListener(btListener);
                mainFragment.setService(btService);
                generalFragment.setService(btService);
                eqFragment.setService(btService);
                settingFragment.setService(btService);
                mixerFragment.setService(btService);
                LogUtil.log(TAG, "Service: " + btService.toString());

                initDeviceParams();
                mainFragment.refresh();
                generalFragment.refresh();
                eqFragment.refresh();
                settingFragment.refresh();

                mixerFragment.setInput(inputMode);

                titleFragment.setInput(inputMode);

                mainFragment.setInput(inputMode);

                musicPlayerFragment.setInput(inputMode);

                switchUI();

                // 初始化菜单项值
                generalFragment.setSyncFront(0);
                // Every sync selector of the general, EQ and settings fragments starts at 0 on
                // each connection; the values stored under sync_front, sync_rear, sync_sw and
                // sync_b are not read here.
                generalFragment.setSyncRear(0);
                generalFragment.setSyncSw(0);
                generalFragment.setSyncB(0);
                eqFragment.setSyncFront(0);
                eqFragment.setSyncRear(0);
                eqFragment.setSyncSw(0);
                eqFragment.setSyncB(0);
                settingFragment.setSyncFront(0);
                settingFragment.setSyncRear(0);
                settingFragment.setSyncSw(0);
                settingFragment.setSyncB(0);
            }
        };

        public BluetoothHelper(Context context) {
            this.context = context;
        }

        /**
         * Without an adapter only a toast is shown. A disabled adapter leads to the system enable
         * request, whose answer arrives in onBluetoothResult; an enabled one goes straight to
         * searchDevice.
         */
        private void enableBluetooth() {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
            if (bluetoothAdapter == null) {
                toast.show(getResources().getString(R.string.bt_useless));
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, CODE_BLUETOOTH);
            } else {
                searchDevice();
                toast.show(getResources().getString(R.string.bt_opened));
            }
        }

        /**
         * RESULT_OK continues with searchDevice and RESULT_CANCELED only shows a toast; any other
         * result code, and any other request code, is ignored.
         */
        private void onBluetoothResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == CODE_BLUETOOTH) {
                if (resultCode == RESULT_OK) {
                    searchDevice();
                    toast.show(getResources().getString(R.string.bt_open_successful));
                } else if (resultCode == RESULT_CANCELED) {
                    toast.show(getResources().getString(R.string.bt_open_fail));
                } else {
                    return;
                }
            }
        }

        /**
         * When getSavedAddress returns its default because nothing was stored, the device dialog
         * opens for a manual choice. Otherwise a scan starts; onBTScanUpdate connects once it sees
         * the saved address, and onBTScanOver falls back to the dialog.
         */
        private void searchDevice() {
            String savedAddress = getSavedAddress();
            if (savedAddress.equals("00:00:00:00:00:00")) {
                showLocationDialog();
            } else {
                btService.startScan();
                showProgress(getResources().getString(R.string.device_searching));
            }
        }

        public String getDeviceAddress() {
            return deviceAddress;
        }

        public String getSavedAddress() {
            return (String) PrefUtil.get(context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        public void setDeviceAddress(String address) {
            deviceAddress = address;
        }

        /**
         * BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected follows
         * asynchronously on the main thread.
         */
        public void bindBtService() {
            Intent intent = new Intent(context, BTService.class);
            MainActivity.this.bindService(intent, btConnection, BIND_AUTO_CREATE);
        }

        public void unbindBtService() {
            MainActivity.this.unbindService(btConnection);
        }

        /**
         * Stores the address handed to startBTService. It is called from onConnected, so only an
         * address that actually connected is remembered for the next scan.
         */
        public void saveAddress() {
            PrefUtil.put(context, "app_data", "bt_address", getDeviceAddress());
        }
    }

    /**
     * 标题栏 Fragment 监听事件
     */
    TitleBarListener titleBarListener = new TitleBarListener() {
        // Item 0 is the back or exit button. Item 1 is the Bluetooth toggle: true starts the
        // enable-and-search path, false disconnects at once and clears the connected indicators
        // here. Item 2 opens the input dialog.
        @Override
        public void onItemClick(int itemId, boolean status) {
            switch (itemId) {
                case 0:
                    handleExitRequest();
                    break;
                case 1:
                    if (status) {
                        btHelper.enableBluetooth();
                        // The indicator stays off until syncDeviceState sets it after a complete
                        // connection.
                        titleFragment.setConnected(false);
                    } else {
                        btService.disconnect();
                        toast.show(getResources()
                                .getString(R.string.dev_disconnected));
                        titleFragment.setConnected(false);
                        musicPlayerFragment.setConnected(false);
                    }
                    break;
                case 2:
                    showInputDialog();
                default:
                    break;
            }
        }
    };

    /**
     * 主页面 Fragment 监听事件
     */
    MainListener mainListener = new MainListener() {
        // A wrong password only produces a toast; a correct one needs nothing from the activity.
        @Override
        public void onPasswordResult(boolean ok) {
            if (!ok) {
                toast.show(getResources().getString(R.string.password_incorrect));
            }
        }

        @Override
        public void onPageSelected(int pageId) {
            // The request is stored before switchUI, which compares it with previousPage.
            currentPage = pageId;
            switchUI();
        }

        @Override
        public void onControl(int addr, int dat) {
            LogUtil.log(TAG, "Main Control - Addr: " + addr + " Dat: " + dat);
            btService.writeParam(addr, dat);
        }

        // Acts only when connected and the mode really changes. The settings fragment is updated
        // too so both selectors agree. The service gets the zero-based mode, so item 3 is sent as
        // 2, and onCallModeSaved later adds the 1 back.
        @Override
        public void onCallModeSelected(int item) {
            if (btService.isConnected()) {
                if (callMode != item) {
                    callMode = item;
                    settingFragment.setCallMode(callMode);
                    showProgress(getResources().getString(R.string.calling_mode));
                    btService.setCallMode(callMode - 1);
                }
            } else {
                toast.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onInputClick() {
            showInputDialog();
        }
    };

    /**
     * 播放设备 Fragment 监听事件
     */
    MusicPlayerListener musicPlayerListener = new MusicPlayerListener() {

        // Nothing happens while disconnected. The slider position indexes DspMath.volumeSteps;
        // that value is converted to raw form and written to parameter 1909, which syncDeviceState
        // reads back and converts the other way.
        @Override
        public void onVolumeChange(int progress) {
            if (btService.isConnected()) {
                musicPlayerFragment.setVolume(progress);
                int volumePercent = DspMath.volumeSteps[progress];
                LogUtil.log(TAG, "onMusicPlayerVolUpdate: " + volumePercent);
                int volValue = DspMath.volumeToRaw(false, volumePercent);
                btService.writeParam(1909, volValue);
            }
        }

        // At folder level the index is a folder index and opens that folder. At track level it is
        // a position inside the open folder, added to the folder's first track index: with a
        // folder starting at track 120, item 4 plays track 124.
        @Override
        public void onItemSelected(int idx) {
            LogUtil.log(TAG, "onMusicPlayerPlayListItemSelected: " + idx);
            if (musicPlayerFragment.getListLevel() == 0) {
                loadFolder(idx);
            } else if (musicPlayerFragment.getListLevel() == 1) {
                currentTrackIndex = idx;
                int trackStart = btService.getFolder(currentFolderIndex).getTrackStartIndex();
                btService.playTrack(trackStart + currentTrackIndex);
                musicPlayerFragment.setCurrentItem(currentTrackIndex);
            }
        }

        // The new source is only written to parameter 1555; inputMode itself changes later, when
        // processInput applies the source read back after inputDelay ticks. When the current
        // source is 7, media is turned off at once. Source 7 is refused while no media is present.
        @Override
        public void onInputChange(int srcId) {
            if (!btService.isConnected()) return;
            LogUtil.log(TAG, "onMusicPlayerInputChange: " + srcId);
            if (srcId == 7 && !deviceReady) {
                toast.show(getResources().getString(R.string.no_media));
                return;
            }
            btService.writeParam(1555, srcId);
            if (inputMode != 2) {
                if (inputMode == 7) {
                    btService.setMediaActive(false);
                }
            }
            inputDelay = (srcId == 7) ? 4 : 3;
        }

        // Commands 0, 1 and 5 go straight to the service. Previous (3) and next (4) pick a random
        // track in shuffle mode, and otherwise wrap at the 3000-track limit before falling back to
        // the device's own command.
        @Override
        public void onCommand(int cmdId) {
            switch (cmdId) {
                case 0:
                case 1:
                case 5:
                    btService.sendPlayerCommand(cmdId);
                    break;
                case 3:
                    if (musicPlayerFragment.isShuffle()) {
                        playRandomTrack();
                        break;
                    }
                    // The playing track's list index comes from its cluster. Found at index 0 with
                    // more than 3000 tracks, previous jumps to track 2999, the last one listed;
                    // when the cluster is not found, a track number of 3000 or more gives the same
                    // jump.
                    int previousFrom = btService.findTrackByCluster(currentTrackCluster);
                    if (previousFrom >= 0 ? previousFrom == 0 && trackTotal > 3000
                            : currentTrackNumber >= 3000) {
                        btService.playTrack(2999);
                    } else {
                        btService.sendPlayerCommand(cmdId);
                    }
                    break;
                case 4:
                    if (musicPlayerFragment.isShuffle()) {
                        playRandomTrack();
                        break;
                    }
                    // Found at index 2999 or above, next wraps to track 0; when the cluster is not
                    // found, a track number of 3000 or more wraps as well. Any other case lets the
                    // device step to the next track itself.
                    int nextFrom = btService.findTrackByCluster(currentTrackCluster);
                    if (nextFrom >= 0 ? nextFrom >= 2999
                            : currentTrackNumber >= 3000) {
                        btService.playTrack(0);
                    } else {
                        btService.sendPlayerCommand(cmdId);
                    }
                    break;
                default:
                    break;
            }
        }

        // Touching the folder list restarts the count in pollTrackSelection, so the list does not
        // jump to the playing folder while the user is browsing it.
        @Override
        public void onItemTouch(int idx) {
            LogUtil.log(TAG, "onMusicPlayerPlayListItemTouch: " + idx);
            if (musicPlayerFragment.getListLevel() == 0) {
                resetPollCounter();
            }
        }

        // Rebuilds the folder level from the service's current folder table; only folders marked
        // as listed appear.
        @Override
        public void onFolderListRequest() {
            musicPlayerFragment.setListTitle(0, getResources()
                    .getString(R.string.folder_list));
            musicPlayerFragment.clearItems();
            musicPlayerFragment.resetSelection();
            refreshFolderList();
        }

        // With complete lists the user is asked to confirm a reload (message 1, which leads to
        // startFolderInfoReload); while lists are still loading only a toast appears. Nothing
        // happens while disconnected.
        @Override
        public void onRefresh() {
            if (btService.isConnected()) {
                if (reloadDone) {
                    showMessage(1, getResources()
                            .getString(R.string.msg_refresh));
                } else {
                    toast.show(getResources()
                            .getString(R.string.folder_info_updating));
                }
            }
        }
    };

    /**
     * 设置界面 Fragment 监听事件
     */
    SettingListener settingListener = new SettingListener() {
        // The preset index is masked to eight bits and combined with 0xb500, since & binds tighter
        // than |, so index 2 writes 0xb502 to parameter 1567. The timer is stopped during the
        // wait; after 3 s the parameters are read again with flushDeviceParams(true), and the
        // reload path ends in syncDeviceState, which restarts the timer.
        @Override
        public void onRestorePreset(int idx) {
            if (btService.isConnected()) {
                btService.writeParam(1567, idx & 255 | 0xb500);
                stopTimerThread();
                showProgress(getResources().getString(R.string.reset_preset_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        flushDeviceParams(true);
                    }
                }, 3000);
            } else {
                toast.show(getResources().getString(R.string.device_disconnected));
            }
        }

        // type counts from 1 in the fragment and from 0 in the service.
        @Override
        public void onSavePreset(int type, byte[] data) {
            if (btService.isConnected()) {
                // 更新设备信息
                btService.savePreset(type - 1, data);
            } else {
                toast.show(getResources().getString(R.string.device_disconnected));
            }
        }

        // Uses the same parameter 1567 as a preset restore, with a fixed value, and resets the
        // general fragment at once; the wait before reading parameters back is 5 s instead of 3.
        @Override
        public void onFactoryReset() {
            if (btService.isConnected()) {
                btService.writeParam(1567, 42406);
                stopTimerThread();
                generalFragment.reset();
                showProgress(getResources().getString(R.string.reset_factory_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        flushDeviceParams(true);
                    }
                }, 5000);
            } else {
                toast.show(getResources().getString(R.string.device_disconnected));
            }
        }

        // The effect number is written to parameter 65, and applyLocalEfx then brings the band
        // tables in line, downloading only if something changed.
        @Override
        public void onLocalEfx(int pos) {
            LogUtil.log(TAG, "onLocalEFX: " + pos);
            btService.writeParam(65, pos);
            applyLocalEfx(pos);
        }

        // The selector position picks the copy direction between channels 2 and 3: 3 copies 2 into
        // 3, 4 copies 3 into 2, and any other value only updates the selectors. The position is
        // saved under sync_rear either way.
        @Override
        public void onSoundRearChange(int pos) {
            LogUtil.log(TAG, "onSoundRearChange: " + pos);
            generalFragment.setSyncRear(pos);
            eqFragment.setSyncRear(pos);
            if (pos == 3) {
                applySoundPair(2, 3);
            } else if (pos == 4) {
                applySoundPair(3, 2);
            }
            PrefUtil.put(getApplicationContext(), "app_data", "sync_rear", pos);
        }

        // Same scheme for channels 0 and 1: position 1 copies 0 into 1, position 2 copies 1 into
        // 0; saved under sync_front.
        @Override
        public void onSoundFrontChange(int pos) {
            LogUtil.log(TAG, "onSoundFrontChange: " + pos);
            generalFragment.setSyncFront(pos);
            eqFragment.setSyncFront(pos);
            if (pos == 1) {
                applySoundPair(0, 1);
            } else if (pos == 2) {
                applySoundPair(1, 0);
            }
            PrefUtil.put(getApplicationContext(), "app_data", "sync_front", pos);
        }

        @Override
        public void onSoundAllSelected() {
            toast.show(getResources()
                    .getString(R.string.sound_all_selected));
        }

        // Mirror of MainListener.onCallModeSelected, updating the main fragment's selector instead
        // of the settings one.
        @Override
        public void onCallModeSelected(int item) {
            if (btService.isConnected()) {
                if (callMode != item) {
                    callMode = item;
                    mainFragment.setCallMode(callMode);
                    showProgress(getResources().getString(R.string.calling_mode));
                    btService.setCallMode(callMode - 1);
                }
            } else {
                // 更新Toast
                toast.show(getResources().getString(R.string.device_disconnected));
            }
        }

        // Channels 4 and 5: position 5 copies 4 into 5, position 6 copies 5 into 4; saved under
        // sync_sw.
        @Override
        public void onSoundSwChange(int pos) {
            LogUtil.log(TAG, "onSoundSWChange: " + pos);
            generalFragment.setSyncSw(pos);
            eqFragment.setSyncSw(pos);
            if (pos == 5) {
                applySoundPair(4, 5);
            } else if (pos == 6) {
                applySoundPair(5, 4);
            }
            PrefUtil.put(getApplicationContext(), "app_data", "sync_sw", pos);
        }

        // Positions 1 to 4 apply choice 0 to 3 to both fragments; other positions only update the
        // selectors. Unlike the paired handlers, this one stores nothing in preferences.
        @Override
        public void onSoundAllChange(int pos) {
            LogUtil.log(TAG, "onSoundAllChange: " + pos);
            generalFragment.setSyncAll(pos);
            // 调整EQ参数
            eqFragment.setSyncAll(pos);
            if (pos == 1) {
                applySoundAll(0);
            } else if (pos == 2) {
                applySoundAll(1);
            } else if (pos == 3) {
                applySoundAll(2);
            } else if (pos == 4) {
                applySoundAll(3);
            }
        }

        // Channels 6 and 7: position 7 copies 6 into 7, position 8 copies 7 into 6; saved under
        // sync_b.
        @Override
        public void onSoundBChange(int pos) {
            LogUtil.log(TAG, "onSoundBChange: " + pos);
            generalFragment.setSyncB(pos);
            // 调整EQ参数
            eqFragment.setSyncB(pos);
            if (pos == 7) {
                applySoundPair(6, 7);
            } else if (pos == 8) {
                applySoundPair(7, 6);
            }
            PrefUtil.put(getApplicationContext(), "app_data", "sync_b", pos);
        }


        // Fragment controls write straight through to the service with the address and data given;
        // the main, EQ, general and mixer listeners do the same.
        @Override
        public void onControl(int addr, int dat) {
            LogUtil.log(TAG, "Setting Control - Addr: " + addr + " Dat: " + dat);
            btService.writeParam(addr, dat);
        }
    };

    /**
     * 调音界面 Fragment 监听事件
     */
    EqListener eqListener = new EqListener() {
        // The EQ page's back button follows the same path as the hardware back key.
        @Override
        public void onBack() {
            handleExitRequest();
        }

        @Override
        public void onControl(int addr, int dat) {
            LogUtil.log(TAG, "EQ Control - Addr: " + addr + " Dat: " + dat);
            btService.writeParam(addr, dat);
        }
    };

    /**
     * 通用设置界面 Fragment 监听事件
     */
    GeneralListener generalListener = new GeneralListener() {
        @Override
        public void onControl(int addr, int dat) {
            LogUtil.log(TAG, "General Control - Addr: " + addr + " Dat: " + dat);
            btService.writeParam(addr, dat);
        }

        // Looks at channel states 0 to 9 and, for each linked pair, copies settings in the
        // direction given by the shared ChannelState.getMode(): mode 1 copies the channel into its
        // partner, mode 2 the partner into the channel, and any other mode copies nothing.
        @Override
        public void onSyncChannels() {
            for (int i = 0; i < 10; i++) {
                ChannelState channelState = btService.getChannelState(i);
                if (channelState.isLinked()) {
                    int channel = channelState.getChannel();
                    int partner = channelState.getPartner();
                    switch (ChannelState.getMode()) {
                        case 1:
                            applySoundPair(channel, partner);
                            break;
                        case 2:
                            applySoundPair(partner, channel);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * 混音界面 Fragment 监听事件
     */
    MixerListener mixerListener = new MixerListener() {
        @Override
        public void onControl(int addr, int dat) {
            LogUtil.log(TAG, "Mixer Control - Addr: " + addr + " Dat: " + dat);
            btService.writeParam(addr, dat);
        }
    };

    /**
     * Queues reads of the first four high, mid and low tone levels and frequencies, every tone Q,
     * and parameters 1909 and 1901, then asks the service to reload with the given flag. The reads
     * are queued before reload is called. Used after connecting and after a preset restore or
     * factory reset.
     */
    private void flushDeviceParams(boolean write) {
        for (int i = 0; i < 4; i++) {
            btService.requestParam(DspAddress.toneLevelHigh[i]);
            btService.requestParam(DspAddress.toneLevelMid[i]);
            btService.requestParam(DspAddress.toneLevelLow[i]);
            btService.requestParam(DspAddress.toneFreqHigh[i]);
            btService.requestParam(DspAddress.toneFreqMid[i]);
            btService.requestParam(DspAddress.toneFreqLow[i]);
        }
        for (int i = 0; i < DspAddress.toneQ.length; i++) {
            btService.requestParam(DspAddress.toneQ[i]);
        }
        btService.requestParam(1909);
        btService.requestParam(1901);
        btService.reload(write);
    }

    /**
     * Ignored when no progress dialog exists, such as while the activity is stopped.
     */
    private void updateProgress(int percentage) {
        if (progressDialog != null) {
            progressDialog.setProgress(percentage);
        }
    }

    /**
     * Brings the bands of the first four channels in line with the preset table for efxIndex.
     * Gain, frequency and Q of every band are read back and rewritten only where they differ.
     * DeviceConfig.bandCount picks the 15 or 31 band tables, so it must be set before this runs.
     */
    private void applyLocalEfx(int efxIndex) {
        // changedEntries counts writes across all bands of the four channels and decides whether a
        // download is sent at the end.
        int changedEntries = 0;
        for (int channel = 0; channel < 4; channel++) {
            for (int band = 0; band < DeviceConfig.bandCount; band++) {
                int gainCtrl;
                int freqValue;
                double expectedQ;
                if (DeviceConfig.bandCount == 15) {
                    // Effect rows come in groups of eight per effect, and only the first four
                    // channels of each group are used. For example, effect 2, channel 1 reads
                    // row 17.
                    gainCtrl = DspMath.efxGains15[efxIndex * 8 + channel][band];
                    freqValue = DspMath.efxFreqs15[band];
                    // The float 1.2f widened to double, the same value DeviceConfig.defaultQ holds
                    // on 15-band models.
                    expectedQ = 1.2000000476837158;
                } else {
                    gainCtrl = DspMath.efxGains31[efxIndex * 8 + channel][band];
                    freqValue = DspMath.efxFreqs31[band];
                    // The float 7.6f widened to double, the same value DeviceConfig.defaultQ holds
                    // on 31-band models.
                    expectedQ = 7.599999904632568;
                }
                // Each band of a channel owns four consecutive addresses, so band 2 of channel 0 is
                // at efxGain[0] + 8. Frequency and Q sit at the same offset from their own base
                // tables.
                int gainHandle = DspAddress.efxGain[channel] + band * 4;
                if (btService.getParam(gainHandle) != gainCtrl) {
                    btService.writeParam(gainHandle, gainCtrl);
                    changedEntries++;
                }
                int freqHandle = DspAddress.efxFreq[channel] + band * 4;
                if (btService.getParam(freqHandle) != freqValue) {
                    btService.writeParam(freqHandle, freqValue);
                    changedEntries++;
                }
                int qHandle = DspAddress.efxQ[channel] + band * 4;
                int qRaw = btService.getParam(qHandle);
                // Decoding follows checkQFactorAndUpdate: in high Q mode the top bit is masked
                // off, then the value is scaled by qScale, converted to Q and mapped through
                // qIndex to the mode's table before comparing.
                if (DspMath.highQMode) qRaw &= 32767;
                double scaled = qRaw * DspMath.qScale;
                double actualQ = DspMath.highQMode
                        ? DspMath.highQValues[DspMath.qIndex(DspMath.rawToQ((int) scaled))]
                        : DspMath.lowQValues[DspMath.qIndex(DspMath.rawToQ((int) scaled))];
                if (actualQ != expectedQ) {
                    double encodedQ = DspMath.qToRaw(expectedQ) / DspMath.qScale;
                    // Writing reverses the read: qToRaw divided by qScale, with the top bit set
                    // again in high Q mode.
                    int qFixed = DspMath.highQMode
                            ? 32768 | (int) encodedQ
                            : (int) encodedQ;
                    btService.writeParam(qHandle, qFixed);
                    changedEntries++;
                }
            }
        }
        LogUtil.log(TAG, "setLocalEFXDownload count:" + changedEntries);
        // When every band already matches, no download is sent.
        if (changedEntries > 0) {
            btService.downloadParams(false);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; this field is
     * initialised with the activity on the main thread, so timer ticks and every runnable posted
     * here run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_MAIN_TIMER) {
                onTimerTick();
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Called from TimerThread. Message.obtain takes a message from the shared pool and sendMessage
     * queues it on uiHandler, so onTimerTick never runs on the timer thread.
     */
    private synchronized void postMessage(int messageId) {
        Message msg = Message.obtain();
        msg.what = messageId;
        uiHandler.sendMessage(msg);
    }

    /**
     * Used when the music page opens without complete lists. The service's music info is cleared
     * and requested again 1 s later; folderReloadPending tells onMusicPlayerTrackID3Update to try
     * restoring saved lists before loading the rest over Bluetooth.
     */
    private void startFolderReload() {
        resetPollCounter();
        btService.clearMusicInfo();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btService.requestMusicInfo();
            }
        }, 1000);
        folderReloadPending = true;
        musicPlayerFragment.setListTitle(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearItems();
        musicPlayerFragment.resetSelection();
    }

    /**
     * Set by startFolderReload and startFolderInfoReload and consumed by
     * onMusicPlayerTrackID3Update; while either is set, onTrackClusterUpdate does not request
     * music info again.
     */
    private boolean folderReloadPending = false;
    private boolean trackReloadPending = false;

    /**
     * Forced reload after the user confirms a refresh. Info is requested at once, and
     * trackReloadPending makes the next track ID3 update zero the saved folder and track counts,
     * so recoverMusicPlayerInfo cannot reuse the old files until new lists are saved.
     */
    private void startFolderInfoReload() {
        reloadDone = false;
        resetPollCounter();
        btService.clearMusicInfo();
        btService.requestMusicInfo();
        trackReloadPending = true;
        musicPlayerFragment.setListTitle(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearItems();
        musicPlayerFragment.resetSelection();
    }

    /**
     * Picks a random index below the listed track count once lists are complete, or below the
     * device's track count before that. Math.random() is below 1, so with 250 tracks the index is
     * 0 to 249. With no tracks nothing is played.
     */
    private void playRandomTrack() {
        int targetIndex;
        if (reloadDone) {
            int available = btService.getListedTrackCount();
            if (available <= 0) return;
            targetIndex = (int) (Math.random() * available);
            LogUtil.log(TAG, "****** setRandomPlay available: " + available);
        } else {
            int available = btService.getTrackCount();
            if (available <= 0) return;
            targetIndex = (int) (Math.random() * available);
            LogUtil.log(TAG, "****** setRandomPlay available: " + available);
        }
        LogUtil.log(TAG, "****** setRandomPlay track: " + targetIndex);
        btService.playTrack(targetIndex);
    }

    /**
     * Applies one of the four whole-setting choices, 0 to 3, to both the general and EQ fragments.
     */
    private void applySoundAll(int source) {
        // 将通用设置界面的调音选项改为 source
        generalFragment.applyAll(source);
        // 将EQ界面调音选项改为 source
        eqFragment.applyAll(source);
    }

    /**
     * 当模式(EQ、调音、混音)变化时，需要同步控制变量
     */
    private void applySoundPair(int source, int target) {
        // Copies the source channel's settings over the target channel in both the general and EQ
        // fragments and redraws each; applySoundPair(2, 3) and applySoundPair(3, 2) copy in
        // opposite directions.
        generalFragment.copyChannel(source, target);
        generalFragment.refresh();
        eqFragment.copyChannel(source, target);
        eqFragment.refresh();
    }

    /**
     * The address is stored first, so btHelper.saveAddress in onConnected saves this one, and it
     * is given to the A2DP helper as well. The service gets the ID3 addresses, the device id from
     * the model setup and the control address before connect is called.
     */
    private void startBTService(String address) {
        LogUtil.log(TAG, "startBTService: " + address);
        btHelper.setDeviceAddress(address);
        a2dpHelper.setAddress(address);
        btService.setId3Addresses(1933, 1572);
        btService.setDeviceId(DeviceConfig.deviceId);
        btService.setControlAddress(1565);
        btService.connect(address);
    }

    /**
     * Picking a device connects to it and closes the dialog; opening location settings uses
     * CODE_LOCATION.
     */
    DeviceDialogListener locationListener = new DeviceDialogListener() {
        @Override
        public void onDeviceSelected(String addr) {
            startBTService(addr);
            dismissLocationDialog();
        }

        @Override
        public void onOpenLocation() {
            Intent openLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(openLocation, CODE_LOCATION);
        }
    };

    PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean ok) {
        }
    };

    /**
     * The dialog is built once and reused until dismissInputDialog; the isAdded check keeps it
     * from being shown twice.
     */
    private void showInputDialog() {
        if (inputDialog == null) {
            inputDialog = new InputDialog();
            inputDialog.setListener(inputListener);
        }
        if (!inputDialog.isAdded()) {
            inputDialog.show(getSupportFragmentManager(), "dialog_style");
        }
    }

    private void dismissInputDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }


    /**
     * Entries of DeviceConfig.inputs are source numbers counting from 1 and pick names from the
     * input_item array, so source 7 takes array entry 6. Only the first inputCount positions are
     * filled.
     */
    InputDialogListener inputListener = new InputDialogListener() {
        @Override
        public void onShow() {
            inputDialog.setTitle(getResources()
                    .getString(R.string.input_title));
            for (int i = 0; i < DeviceConfig.inputCount; i++) {
                inputDialog.setItem(i, getResources().getStringArray(R.array.input_item)[DeviceConfig.inputs[i] - 1]);
            }
        }

        // seq is the dialog position, mapped to its source number. Source 7 is refused while no
        // media is present; otherwise the source is written to parameter 1555, and processInput
        // waits 4 ticks for source 7 or 3 for any other before applying the read-back. The dialog
        // closes in both cases.
        @Override
        public void onItemSelected(int seq) {
            int inputVal = DeviceConfig.inputs[seq];
            if (inputVal == 7 && !deviceReady) {
                toast.show(getResources()
                        .getString(R.string.no_media));
            } else {
                btService.writeParam(1555, inputVal);
                inputDelay = (inputVal == 7) ? 4 : 3;
            }
            dismissInputDialog();
        }
    };

    /**
     * Message 0 is the exit question and message 1 the refresh question; the dialog is dismissed
     * before either answer is acted on, and a negative answer does nothing more.
     */
    MessageDialogListener messageListener = new MessageDialogListener() {
        @Override
        public void onResult(int id, boolean ok) {
            dismissMessageDialog();
            if (id == 0) {
                if (ok) {
                    finish();
                }
            } else if (id == 1) {
                if (ok) {
                    startFolderInfoReload();
                    showProgress(getResources().getString(R.string.folder_info_updating));
                }
            }
        }
    };

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * One dialog is reused while it exists; the id and message are set after show, and
     * messageListener routes the answer by that id.
     */
    private void showMessage(int id, String message) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getSupportFragmentManager(), "message_dialog");
        }
        messageDialog.setMessageId(id);
        messageDialog.setMessage(message);
    }

    /**
     * Any page other than home returns to home; on home the exit question is asked.
     */
    private void handleExitRequest() {
        if (currentPage == PAGE_GENERAL || currentPage == PAGE_EQ || currentPage == PAGE_SETTINGS
                || currentPage == PAGE_MIXER || currentPage == PAGE_MUSIC) {
            currentPage = PAGE_HOME;
            switchUI();
        } else if (currentPage == PAGE_HOME) {
            showMessage(0, getResources().getString(R.string.exit_warn));
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * While stopped nothing is shown and no dialog is created, so a later dismissProgressDialog
     * has nothing to close. Otherwise the one dialog is reused, its message replaced and start
     * called again on each call.
     */
    private void showProgress(String message) {
        if (!stopped) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(MainActivity.this);
                progressDialog.setCancelable(false);
            }
            if (!progressDialog.isAdded()) {
                progressDialog.show(getSupportFragmentManager(), "dialog_style");
            }
            progressDialog.setMessage(message);
            progressDialog.start();
        }
    }

    /**
     * Folder indexes run from 0 to getLastFolderIndex inclusive, so a last index of 3 checks four
     * folders; each listed folder is added with its own folder index. Nothing happens while
     * disconnected.
     */
    private void refreshFolderList() {
        if (btService.isConnected()) {
            int lastFolderIndex = btService.getLastFolderIndex();
            for (int i = 0; i < lastFolderIndex + 1; i++) {
                MusicFolderInfo folderInfo = btService.getFolder(i);
                if (folderInfo.getListed()) {
                    musicPlayerFragment.addFolderItem(i, folderInfo.getFolderString());
                }
            }
        }
    }

    /**
     * Opens track level for folder idx. Track items are numbered from 0 within the folder, while
     * the service's track index is the folder's start index plus that position. The track whose
     * cluster matches the playing one is selected and scrolled to; without a match the list
     * scrolls to the top. Nothing happens while disconnected.
     */
    private void loadFolder(int idx) {
        if (btService.isConnected()) {
            currentFolderIndex = idx;
            musicPlayerFragment.setListTitle(1, btService.getFolder(currentFolderIndex).getFolderString() + "/");
            musicPlayerFragment.clearItems();
            musicPlayerFragment.resetSelection();

            int trackStart = btService.getFolder(currentFolderIndex).getTrackStartIndex();
            int trackCount = btService.getFolder(currentFolderIndex).getTrackNum();
            boolean foundTrack = false;
            for (int i = 0; i < trackCount; i++) {
                int trackIdx = trackStart + i;
                MusicTrackInfo trackInfo = btService.getTrack(trackIdx);
                musicPlayerFragment.addTrackItem(i, i, trackInfo.getTrackString());
                if (currentTrackCluster == trackInfo.getTrackCluster()) {
                    musicPlayerFragment.setCurrentItem(i);
                    musicPlayerFragment.scrollTo(i);
                    foundTrack = true;
                }
            }
            if (!foundTrack) {
                musicPlayerFragment.scrollTo(0);
            }
        }
    }

    /**
     * Runs once a reload or a successful download has finished and brings the activity in line
     * with the device. The source comes from the low four bits of parameter 1569, so a raw 0x27
     * gives source 7, and 0 is ignored. Leaving source 2 stops the phone audio stream.
     */
    private void syncDeviceState() {
        int volumePercent = DspMath.rawToVolume(btService.getParam(1909));
        int progress = DspMath.volumeToProgress(volumePercent);
        musicPlayerFragment.setVolume(progress);

        int srcId = btService.getParam(1569) & 15;
        if (srcId > 0) {
            inputMode = srcId;
            titleFragment.setInput(srcId);
            mainFragment.setInput(inputMode);
            musicPlayerFragment.setInput(inputMode);
            if (inputMode != previousInputMode) {
                if (previousInputMode == 2) {
                    musicPlayerFragment.stopA2dp();
                }
                previousInputMode = inputMode;
            }
        }

        // Values outside 1 to 6 fall back to 1: raw 0 or 7 give 1, raw 3 stays 3.
        callMode = btService.getParam(1563);
        if (callMode == 0 || callMode > 6) {
            callMode = 1;
        }
        mainFragment.setCallMode(callMode);
        settingFragment.setCallMode(callMode);

        // The top bit of the first effect Q address decides high Q mode for every later Q decode
        // and encode in checkQFactorAndUpdate and applyLocalEfx.
        if ((btService.getParam(DspAddress.efxQ[0]) & 32768) > 0) {
            DspMath.highQMode = true;
        } else {
            DspMath.highQMode = false;
        }

        // All channel links are dropped on every sync, so link state does not carry over from
        // before it.
        for (int i = 0; i < DeviceConfig.channelCount; i++) {
            btService.setChannelLinked(i, false);
        }

        mainFragment.refresh();
        generalFragment.refresh();
        eqFragment.refresh();
        settingFragment.refresh();
        mixerFragment.setInput(inputMode);
        musicPlayerFragment.refresh();

        // Resetting the cluster makes the next non-zero cluster report count as a change in
        // onTrackClusterUpdate.
        currentTrackCluster = 0;
        deviceReady = btService.hasMedia();
        musicPlayerFragment.setMediaAvailable(deviceReady);

        // When the timer is already running, the next tick rebuilds the music list and the
        // progress dialog closes here. Otherwise refreshes 0 to 5 are requested. startTimerThread
        // does nothing if the timer is already running.
        if (timerRunning) {
            refreshPending = true;
            dismissProgressDialog();
        } else {
            for (int i = 0; i < 6; i++) {
                btService.requestRefresh(i);
            }
        }
        startTimerThread();

        titleFragment.setConnected(true);
        musicPlayerFragment.setConnected(true);
    }

    /**
     * Shows currentPage and hides previousPage in one transaction, then updates the new page.
     * Leaving the music page before the lists are complete throws the partial lists away. On the
     * music page with source 7 and media present, the first visit starts a full reload, and later
     * visits request fresh info and, 1 s later, open the playing track's folder or the folder
     * list. When the page has not changed, only home acts, hiding every other page.
     */
    private void switchUI() {
        LogUtil.log(TAG, "switchUI");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentPage != previousPage) {
            if (previousPage == PAGE_MUSIC) {
                if (!reloadDone) {
                    btService.clearMusicInfo();
                    musicPlayerFragment.setListTitle(0, getResources().getString(R.string.folder_list));
                    musicPlayerFragment.clearItems();
                    musicPlayerFragment.resetSelection();
                }
            }
            switch (currentPage) {
                case PAGE_GENERAL:
                    transaction.show(generalFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    generalFragment.refresh();
                    break;
                case PAGE_EQ:
                    transaction.show(eqFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    // The EQ page alone runs in landscape; returning home from it sets portrait
                    // again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    titleFragment.setMenuVisible(false);
                    break;
                case PAGE_SETTINGS:
                    transaction.show(settingFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    settingFragment.setCallMode(callMode);
                    settingFragment.refresh();
                    break;
                case PAGE_MIXER:
                    transaction.show(mixerFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    mixerFragment.setInput(inputMode);
                    break;
                case PAGE_MUSIC:
                    transaction.show(musicPlayerFragment);
                    transaction.hide(mainFragment);
                    transaction.commit();
                    musicPlayerFragment.refresh();

                    if (btService.isConnected()) {
                        // The request is handled here directly, so the next timer tick does not
                        // repeat it.
                        refreshPending = false;
                        // This break leaves the outer switch for the music case, skipping the list
                        // work when the source is not 7 or no media is present.
                        if (inputMode != 7 || !deviceReady) break;
                        if (!reloadDone) {
                            startFolderReload();
                            showProgress(getResources().
                                    getString(R.string.folder_info_updating));
                        } else {
                            btService.requestMusicInfo();
                            // The same steps as refreshPendingTrack: the folder lookup runs 1 s
                            // after the info request.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int folderIdx = btService.findFolderByCluster(currentTrackCluster);
                                    if (folderIdx >= 0) {
                                        loadFolder(folderIdx);
                                    } else {
                                        musicPlayerFragment.setListTitle(0, getResources()
                                                .getString(R.string.folder_list));
                                        musicPlayerFragment.clearItems();
                                        musicPlayerFragment.resetSelection();
                                        refreshFolderList();
                                    }
                                }
                            }, 1000);
                        }
                    }
                    break;
                case PAGE_HOME:
                    // Only the page being left is hidden; the others are already hidden.
                    switch (previousPage) {
                        case PAGE_GENERAL:
                            transaction.show(mainFragment);
                            transaction.hide(generalFragment);
                            transaction.commit();
                            break;
                        case PAGE_EQ:
                            transaction.show(mainFragment);
                            transaction.hide(eqFragment);
                            transaction.commit();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case PAGE_SETTINGS:
                            transaction.show(mainFragment);
                            transaction.hide(settingFragment);
                            transaction.commit();
                            break;
                        case PAGE_MIXER:
                            transaction.show(mainFragment);
                            transaction.hide(mixerFragment);
                            transaction.commit();
                            break;
                        case PAGE_MUSIC:
                            transaction.show(mainFragment);
                            transaction.hide(musicPlayerFragment);
                            transaction.commit();
                            break;
                    }
                    mainFragment.refresh();
                    titleFragment.setMenuVisible(true);
                    break;
            }
            if (currentPage == PAGE_HOME) {
                titleFragment.setBackVisible(false);
            } else {
                titleFragment.setBackVisible(true);
            }
            previousPage = currentPage;
        } else if (currentPage == PAGE_HOME) {
            transaction.show(mainFragment);
            transaction.hide(generalFragment);
            transaction.hide(eqFragment);
            transaction.hide(settingFragment);
            transaction.hide(mixerFragment);
            transaction.hide(musicPlayerFragment);
            transaction.commit();
        }
    }

    /**
     * Once inputDelay has counted down, the source read back from parameter 1569 is applied and
     * every view updated. The read request at the end goes out on every tick, including while
     * waiting, so a fresh value is asked for each second.
     */
    private void processInput() {
        if (inputDelay > 0) {
            inputDelay--;
        } else {
            int rawSrc = btService.getParam(1569) & 15;
            if (rawSrc > 0) {
                inputMode = rawSrc;
                LogUtil.log(TAG, "inputVal: " + inputMode);
                titleFragment.setInput(inputMode);
                mainFragment.setInput(inputMode);
                if (inputMode != previousInputMode) {
                    // Leaving source 7 turns media off and closes any loading dialog still open
                    // for the music list; leaving source 2 stops the phone audio stream.
                    if (previousInputMode != 2) {
                        if (previousInputMode == 7) {
                            btService.setMediaActive(false);
                            dismissProgressDialog();
                        }
                    } else {
                        musicPlayerFragment.stopA2dp();
                    }
                    musicPlayerFragment.setInput(inputMode);
                    // Entering source 2 connects A2DP if needed. Entering source 7 with media
                    // turns media on, asks the next tick to rebuild the list and cancels any wait
                    // still running in updateBluetoothState.
                    if (inputMode == 2) {
                        if (!a2dpHelper.isConnected()) {
                            a2dpHelper.connect();
                        }
                    } else if (inputMode == 7 && deviceReady) {
                        refreshPending = true;
                        btService.setMediaActive(true);
                        trackSwitchPending = false;
                        switchTick = 0;
                    }
                    previousInputMode = inputMode;
                }
            }
        }
        btService.requestParam(1569);
    }

    /**
     * Runs once per timer message on the main thread and only while connected. processInput runs
     * first, so the other two steps see the updated inputMode.
     */
    private void onTimerTick() {
        if (btService.isConnected()) {
            processInput();
            pollTrackSelection();
            refreshPendingTrack();
        }
    }

    /**
     * The flag is cleared on every tick it is found set, even when the music page is not shown, so
     * a request is used up rather than kept for a later visit.
     */
    private void refreshPendingTrack() {
        if (refreshPending) {
            refreshPending = false;
            if (currentPage == PAGE_MUSIC && inputMode == 7 && deviceReady) {
                if (!reloadDone) {
                    startFolderReload();
                    showProgress(getResources().getString(R.string.folder_info_updating));
                } else {
                    btService.requestMusicInfo();
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int folderIdx = btService.findFolderByCluster(currentTrackCluster);
                            if (folderIdx >= 0) {
                                loadFolder(folderIdx);
                            } else {
                                musicPlayerFragment.setListTitle(0, getResources()
                                        .getString(R.string.folder_list));
                                musicPlayerFragment.clearItems();
                                musicPlayerFragment.resetSelection();
                                refreshFolderList();
                            }
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * A2DP audio starts only when the connection arrives while the source is 2; processInput
     * connects A2DP when source 2 is entered.
     */
    A2dpListener a2dpListener = new A2dpListener() {
        @Override
        public void onConnecting() {
            LogUtil.log(TAG, "onAudioA2dpConnecting");
            toast.show(getResources().getString(R.string.bt_audio_connecting));
        }

        @Override
        public void onDisconnected() {
            LogUtil.log(TAG, "onAudioA2dpDisconnected");
            toast.show(getResources().getString(R.string.bt_audio_disconnected));
            musicPlayerFragment.stopA2dp();
        }

        @Override
        public void onConnected() {
            LogUtil.log(TAG, "onAudioA2dpConnected");
            toast.show(getResources().getString(R.string.bt_audio_connected));
            if (inputMode == 2) {
                musicPlayerFragment.startA2dp();
            }
        }
    };

    BluetoothEventListener btListener = new BluetoothEventListener() {

        // The reported percentage is turned into a slider position with volumeToProgress.
        @Override
        public void onVolumeUpdate(int percentage) {
            int progress = DspMath.volumeToProgress(percentage);
            musicPlayerFragment.setVolume(progress);
        }

        @Override
        public void onMusicPlayerReloadOver() {
            // 获取文件夹和音轨信息完毕进行文件保存
            LogUtil.log(TAG, "onMusicPlayerReloadOver");

            // reloadDone is set before the save is posted, so code running in between already
            // treats the lists as complete. The save, which writes preferences and files, runs
            // later on the main thread through uiHandler.
            reloadDone = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveMusicPlayerInfo();
                    musicPlayerFragment.setLoadingText("");
                    LogUtil.log(TAG, "saveMusicPlayerInfoOver");
                }
            });
        }

        // The service reports the mode counting from 0, so 2 becomes call mode 3 in both
        // selectors.
        @Override
        public void onCallModeSaved(int value) {
            toast.show(getResources().getString(R.string.save_ok));
            callMode = value + 1;
            mainFragment.setCallMode(callMode);
            settingFragment.setCallMode(callMode);
        }

        @Override
        public void onCallModeOk() {
            // After the mode change the parameters are reloaded with the write flag off.
            toast.show(getResources().getString(R.string.call_mode_ok));
            btService.reload(false);
        }

        // Handles a change of playing track only on the music page with source 7, media present,
        // and a non-zero cluster different from the current one. An unknown folder makes the
        // service fetch info unless either reload flag is set. At track level the selection moves
        // within the open folder or the list switches to the track's folder; the shown names
        // update whenever the track is found.
        @Override
        public void onTrackClusterUpdate(int cluster) {
            if (btService.isConnected() && currentPage == PAGE_MUSIC && inputMode == 7
                    && deviceReady && cluster != currentTrackCluster && cluster > 0) {
                currentTrackCluster = cluster;
                int folderIdx = btService.findFolderByCluster(currentTrackCluster);
                if (folderIdx < 0) {
                    if (!folderReloadPending && !trackReloadPending) {
                        btService.requestMusicInfo();
                    }
                    return;
                }
                if (musicPlayerFragment.getListLevel() == 1) {
                    if (folderIdx == currentFolderIndex) {
                        musicPlayerFragment.resetSelection();
                        int trackStart = btService.getFolder(currentFolderIndex).getTrackStartIndex();
                        int trackCount = btService.getFolder(currentFolderIndex).getTrackNum();

                        for (int i = 0; i < trackCount; i++) {
                            int trackIdx = trackStart + i;
                            MusicTrackInfo trackInfo = btService.getTrack(trackIdx);
                            if (currentTrackCluster == trackInfo.getTrackCluster()) {
                                musicPlayerFragment.setCurrentItem(i);
                                musicPlayerFragment.scrollTo(i);
                                break;
                            }
                        }
                    } else {
                        loadFolder(folderIdx);
                    }
                }

                int currentIdx = btService.findTrackByCluster(currentTrackCluster);
                if (currentIdx >= 0) {
                    musicPlayerFragment.setFolderName(btService.getFolder(folderIdx).getFolderString());
                    musicPlayerFragment.setTrackName(btService.getTrack(currentIdx).getTrackString());
                }
            }
        }

        // Runs 500 ms after the callback. needsDspUpdate rewrites any tone frequency or Q that
        // differs from its target; if it wrote anything, the parameters are downloaded with true
        // and onDSPDownloadSuccess completes the sync, otherwise syncDeviceState runs at once.
        @Override
        public void onReloadSuccess() {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.log(TAG, "onReloadSuccess");
                    toast.show(getResources().getString(R.string.reloading_ok));
                    if (needsDspUpdate()) {
                        LogUtil.log(TAG, "CheckFreqAndUpdate and CheckQFactorAndUpdate...");
                        btService.downloadParams(true);
                    } else {
                        syncDeviceState();
                    }
                }
            }, 500);
        }

        // A report for track index 0 restarts the poll count and closes the progress dialog. At
        // track level a track belonging to the open folder is added at its position in that
        // folder, so index 43 in a folder starting at 40 becomes item 3. The loading text shows
        // the index plus one over the total, the total capped at 3000.
        @Override
        public void onMusicPlayerTrackIndexUpdate(int trackIndex) {
            if (deviceReady) {
                if (trackIndex == 0) {
                    resetPollCounter();
                    dismissProgressDialog();
                }
                if (musicPlayerFragment.getListLevel() == 1) {
                    int trackStart = btService.getFolder(currentFolderIndex).getTrackStartIndex();
                    MusicTrackInfo trackInfo = btService.getTrack(trackIndex);
                    if (currentFolderIndex == trackInfo.getFolderIndex()) {
                        int position = trackIndex - trackStart;
                        musicPlayerFragment.addTrackItem(position, position, trackInfo.getTrackString());
                        if (currentTrackCluster == trackInfo.getTrackCluster()) {
                            musicPlayerFragment.setCurrentItem(position);
                        }
                    }
                }

                if (trackTotal > 3000) {
                    musicPlayerFragment.setLoadingText(String.format("%d\n%d", trackIndex + 1, 3000));
                } else {
                    musicPlayerFragment.setLoadingText(String.format("%d\n%d", trackIndex + 1, trackTotal));
                }
            }
        }

        @Override
        public void onMusicPlayerFolderID3Update() {
            // Ignored while no media is present.
            if (deviceReady) {
                LogUtil.log(TAG, "onMusicPlayerFolderID3Update: ID3-Folder");
                musicPlayerFragment.setFolderName(btService.getCurrentFolder().getFolderString());
            }
        }


        // No device with the saved address was found, so the dialog for choosing a device opens.
        @Override
        public void onBTScanOver() {
            // 未扫描到配对设备
            LogUtil.log(TAG, "onBTScanOver");
            toast.show(getResources().getString(R.string.no_match_device));
            dismissProgressDialog();
            showLocationDialog();
        }

        @Override
        public void onConnecting() {
            // 通知连接中
            LogUtil.log(TAG, "设备连接中...");
            toast.show(getResources().getString(R.string.dev_connecting));
            showProgress(getResources().getString(R.string.dev_connecting));
        }

        @Override
        public void onMediaStateUpdate(int address, int result) {
            // Each callback also advances updateBluetoothState's wait count while that wait is
            // running.
            if (btService.isConnected()) {
                // 通知连接状态
                updateBluetoothState();
            }
        }

        // Folders arriving during a load are added one at a time while the folder list is shown.
        @Override
        public void onFolderUpdate(int folderId) {
            if (deviceReady && musicPlayerFragment.getListLevel() == 0) {
                MusicFolderInfo folderInfo = btService.getFolder(folderId);
                musicPlayerFragment.addFolderItem(folderId, folderInfo.getFolderString());
            }
        }

        @Override
        public void onDownloading() {
            showProgress(getResources().getString(R.string.downloading));
        }

        @Override
        public void onTrackRepeatUpdate(int repeatCount, int playbackStatus) {
            if (btService.isConnected()) {
                LogUtil.log(TAG, String.format("onTrackRepeatUpdate repeat: %02X, form: %02X", repeatCount, playbackStatus));
                musicPlayerFragment.setRepeat(repeatCount);
                musicPlayerFragment.setPlayForm(playbackStatus);
            }
        }

        // Reports with a zero or negative number or total are ignored. Totals above 3000 are shown
        // as 3000, while trackTotal keeps the real value used by onCommand and
        // recoverMusicPlayerInfo.
        @Override
        public void onTrackNumberUpdate(int number, int total) {
            if (btService.isConnected()) {
                if (number > 0 && total > 0) {
                    currentTrackNumber = number;
                    trackTotal = total;
                    if (trackTotal > 3000) {
                        musicPlayerFragment.setTrackNumber(currentTrackNumber, 3000);
                    } else {
                        musicPlayerFragment.setTrackNumber(currentTrackNumber, trackTotal);
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            // 设备断开连接
            // Bluetooth off in the title bar shows this itself; a link that fell shows it here.
            if (btService.isLinkLost()) {
                toast.show(getResources().getString(R.string.dev_disconnected));
                titleFragment.setConnected(false);
                musicPlayerFragment.setConnected(false);
            }
            // Clearing reloadDone makes the next music visit reload the lists; stopping the timer
            // ends ticks until syncDeviceState runs after the next connection.
            reloadDone = false;
            refreshPending = false;
            a2dpHelper.disconnect();
            stopTimerThread();
        }

        // Only a model the service recognises asks for a list refresh, updates the main and
        // settings fragments and closes the progress dialog.
        @Override
        public void onModelUpdate(byte[] modelId) {
            if (btService.isModelKnown()) {
                refreshPending = true;
                mainFragment.updateDevice();
                settingFragment.updateDevice();
                dismissProgressDialog();
            }
        }

        @Override
        public void onReloading() {
            // 参数刷新
            toast.show(getResources().getString(R.string.reloading));
            showProgress(getResources().getString(R.string.reloading));
        }

        @Override
        public void onDownloadProgress(int progress) {
            updateProgress(progress);
        }

        // Scanning stops at the first device whose address equals the saved one, and the
        // connection starts at once.
        @Override
        public void onBTScanUpdate(String address) {
            LogUtil.log(TAG, "onBTScanUpdate: " + address);
            if (btHelper.getSavedAddress().equals(address)) {
                btService.stopScan();
                startBTService(address);
            }
        }

        @Override
        public void onDSPDownloadSuccess(boolean ok) {
            LogUtil.log(TAG, "onDSPDownloadSuccess: " + ok);
            toast.show(getResources().getString(R.string.downloading_ok));
            if (ok) {
                syncDeviceState();
            } else {
                dismissProgressDialog();
            }
        }

        @Override
        public void onCallModeChanging() {
            showProgress(getResources().getString(R.string.calling_mode));
        }

        // The connected indicators go off and the progress dialog closes; no new attempt is made
        // here.
        @Override
        public void onConnectFail() {
            LogUtil.log(TAG, "设备连接失败!");
            // 通知连接失败
            toast.show(getResources().getString(R.string.dev_connect_fail));
            titleFragment.setConnected(false);
            musicPlayerFragment.setConnected(false);
            dismissProgressDialog();
        }

        // During a load, each track ID3 update decides the next step. With folderReloadPending,
        // the saved lists are tried: if the lists are already complete or recovery succeeds, the
        // folder limit is set and the folder list is shown without further loading. Otherwise, and
        // after trackReloadPending has zeroed the saved counts, the service is asked for the next
        // info. With neither flag set nothing more happens.
        @Override
        public void onMusicPlayerTrackID3Update() {
            if (deviceReady) {
                LogUtil.log(TAG, "onMusicPlayerTrackID3Update: ID3-Track");
                musicPlayerFragment.setTrackName(btService.getCurrentTrack().getTrackString());

                // 获取所有文件夹信息及文件信息完毕更新布局
                if (folderReloadPending) {
                    folderReloadPending = false;
                    if (reloadDone || recoverMusicPlayerInfo()) {
                        reloadDone = true;
                        int folderTotal = btService.getFolderTotal();
                        // A folder total of 12 gives a folder limit of 11, the index of the last
                        // folder.
                        btService.setFolderMax(folderTotal - 1);
                        refreshFolderList();
                        dismissProgressDialog();
                        return;
                    }
                } else if (trackReloadPending) {
                    trackReloadPending = false;
                    PrefUtil.put(getApplicationContext(), "app_data", "folder_max", 0);
                    PrefUtil.put(getApplicationContext(), "app_data", "track_max", 0);
                } else {
                    return;
                }
                btService.requestNextInfo();
            }
        }

        // Acts on the end of a track only when updatePlayStatus returns true, media is present,
        // and the position is exactly one before the duration; with a duration of 200 that is
        // position 199. Shuffle then picks a random track; otherwise playback wraps to track 0
        // from track 2999 or from track number 3000 and above, and any other track is left to the
        // device.
        @Override
        public void onPlayTimeUpdate(int trackProgress, int status) {
            if (!btService.isConnected()) return;
            musicPlayerFragment.setPlayTime(trackProgress);
            if (!musicPlayerFragment.updatePlayStatus(status) || !deviceReady) return;
            if (musicPlayerFragment.getDuration() <= musicPlayerFragment.getPosition()
                    || musicPlayerFragment.getPosition() != musicPlayerFragment.getDuration() - 1) return;
            if (musicPlayerFragment.isShuffle()) {
                playRandomTrack();
            } else {
                int playingIndex = btService.findTrackByCluster(currentTrackCluster);
                if (playingIndex >= 0 ? playingIndex >= 2999 : currentTrackNumber >= 3000) {
                    btService.playTrack(0);
                }
            }
        }

        @Override
        public void onPlayStateUpdate(int repeatCount, int playbackStatus) {
            if (btService.isConnected()) {
                musicPlayerFragment.setPlayMode(repeatCount);
                musicPlayerFragment.setPlayState(playbackStatus);
            }
        }

        // Once connected, parameters are read and reloaded with the write flag on, and the address
        // is saved for the next scan.
        @Override
        public void onConnected() {
            LogUtil.log(TAG, "设备连接成功!");
            toast.show(getResources().getString(R.string.dev_connect_ok));
            showProgress(getResources().getString(R.string.dev_connect_ok));
            flushDeviceParams(true);
            btHelper.saveAddress();
        }

        @Override
        public void onSettingSaved() {
            toast.show(getResources().getString(R.string.save_ok));
            settingFragment.refresh();
        }
    };

    /**
     * Saved lists are reused only when both saved counts are positive, the saved track count
     * equals the track total the device reports now, and it exceeds 10. Saved 120 and reported 120
     * restores folders and tracks from files; reported 121, or a saved count of 10, returns false
     * and the caller loads over Bluetooth.
     */
    private boolean recoverMusicPlayerInfo() {
        int folderNum = (int) PrefUtil.get(this, "app_data", "folder_max", 0);
        int trackNum = (int) PrefUtil.get(this, "app_data", "track_max", 0);
        LogUtil.log(TAG, String.format("===== recoverMusicPlayerInfo: folderMax:%d, trackMax:%d", folderNum, trackNum));
        LogUtil.log(TAG, String.format("===== recoverMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        if (folderNum > 0 && trackNum > 0) {
            if (trackNum == trackTotal) {
                if (trackNum <= 10) return false;
                MusicFileOperator.recoverMusicFolderInfo(MainActivity.this, btService);
                MusicFileOperator.recoverMusicTrackInfo(MainActivity.this, btService);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The two counts stored here are what recoverMusicPlayerInfo compares before reusing the files
     * written next.
     */
    private void saveMusicPlayerInfo() {
        LogUtil.log(TAG, String.format("===== saveMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        PrefUtil.put(MainActivity.this, "app_data", "folder_max", btService.getFolderTotal());
        PrefUtil.put(MainActivity.this, "app_data", "track_max", trackTotal);
        MusicFileOperator.saveMusicFolderInfo(MainActivity.this, btService);
        MusicFileOperator.saveMusicTrackInfo(MainActivity.this, btService);
    }

    /**
     * The flag guard keeps a second thread from starting while one is flagged as running.
     */
    private void startTimerThread() {
        if (!timerRunning) {
            LogUtil.log(TAG, "timerReadThreadStart");
            timerRunning = true;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    /**
     * Only the flag is cleared; the thread is not interrupted, so its loop ends at the next check,
     * after the current one-second sleep.
     */
    private void stopTimerThread() {
        LogUtil.log(TAG, "timerReadThreadStop");
        timerRunning = false;
    }

    /**
     * Posts one tick, then sleeps one second, for as long as timerRunning is set. An interrupted
     * sleep is printed and the loop carries on.
     */
    private class TimerThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (timerRunning) {
                postMessage(MESSAGE_MAIN_TIMER);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
            LogUtil.log(TAG, "TimerReadThread Over!");
        }
    }
}
