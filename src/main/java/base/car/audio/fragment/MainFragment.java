/*
 * Builds the home page: a call mode radio group, a master volume row and one button per page name,
 * and turns each person's action into a MainListener call. Input and call mode are kept in fields,
 * so the host can set them before the view exists; onViewCreated then applies them. updateDevice
 * and refresh read the model and volume from the service once ready() holds. The mixer button
 * first shows a numeric password dialog and opens its page only on a match.
 */
package base.car.audio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import base.car.audio.config.DspAddress;
import base.car.audio.util.DspMath;

import com.bravevel.nakamichi_application.R;

/**
 * Home page: model, input source, call mode, master volume and the buttons that open the other
 * pages (0 General, 1 EQ, 2 Settings, 3 Mixer behind the password, 4 Music).
 */
public class MainFragment extends PageFragment {
    private static final int PAGE_MIXER = 3;
    private MainListener listener;
    /**
     * Start values shown until the host sets others; setInput and setCallMode store them here so
     * onViewCreated can apply them.
     */
    private int input = 2;
    private int callMode = 1;
    private TextView model;
    private Button inputButton;
    private RadioGroup calls;

    public MainFragment() {
        super(R.layout.fragment_main);
    }

    public void setListener(MainListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        model = view.findViewById(R.id.main_model);
        inputButton = view.findViewById(R.id.main_input);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInputClick();
            }
        });
        calls = view.findViewById(R.id.main_call);
        // radios gives item i the id i + 1, which setCallMode and picked rely on to convert to and
        // from the 1-based call mode.
        radios(calls, getResources().getStringArray(R.array.page_call_modes));
        ViewGroup root = (ViewGroup) view;
        // This is the only row, so bars.get(0) in refresh is the master volume; its 0..120
        // progress is what DspMath converts to and from the raw value.
        row(root, getString(R.string.page_volume), 120);
        String[] pages = getResources().getStringArray(R.array.page_names);
        for (int i = 0; i < pages.length; i++) {
            // Copied into an effectively final local so each click listener opens its own page
            // index.
            int page = i;
            button(root, pages[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(page);
                }
            });
        }
        setInput(input);
        setCallMode(callMode);
        updateDevice();
        refresh();
    }

    private void open(int page) {
        if (page != PAGE_MIXER) {
            listener.onPageSelected(page);
            return;
        }
        EditText edit = new EditText(requireContext());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.page_password).setView(edit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onPasswordResult is called either way, and only a match goes on to open
                        // the mixer.
                        boolean ok = "0000".equals(edit.getText().toString());
                        listener.onPasswordResult(ok);
                        if (ok) {
                            listener.onPageSelected(PAGE_MIXER);
                        }
                    }
                }).show();
    }

    public void setInput(int source) {
        input = source;
        if (inputButton != null) {
            inputButton.setText(inputName(requireContext(), source));
        }
    }

    /** Shows the call mode (1..6). */
    public void setCallMode(int mode) {
        callMode = mode;
        // Mode 3 checks item 2, whose radio id is 3; check skips the call while calls is null
        // before the view exists.
        check(calls, mode - 1);
    }

    /** Shows the model the device reported. */
    public void updateDevice() {
        if (!ready()) return;
        int modelNumber = service.getModel();
        // A negative model number shows empty text instead of the formatted model.
        model.setText(modelNumber < 0 ? "" : getString(R.string.page_model, modelNumber));
    }

    public void refresh() {
        if (ready()) {
            bars.get(0).setProgress(DspMath.rawToGain(service.getParam(DspAddress.masterVolume[0])));
        }
    }

    @Override
    void picked(RadioGroup group, int item) {
        // Item 0..5 becomes call mode 1..6.
        listener.onCallModeSelected(item + 1);
    }

    @Override
    void moved(int row, int progress) {
        listener.onControl(DspAddress.masterVolume[0], DspMath.gainToRaw(false, progress));
    }
}
