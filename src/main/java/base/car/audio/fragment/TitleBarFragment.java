/*
 * Shows the title bar and reports its three controls through TitleBarListener with item ids 0, 1
 * and 2. The setters store back visibility, menu visibility, connection and input, and show pushes
 * them to the views. show does nothing until onViewCreated has found the views, and it runs again
 * at the end of onViewCreated.
 */
package base.car.audio.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.bravevel.nakamichi_application.R;

/** Title bar: back button, Bluetooth on/off toggle and the input source button. */
public class TitleBarFragment extends Fragment {
    private TitleBarListener listener;
    private int input = 2;
    private boolean connected;
    /**
     * The menu (Bluetooth and input buttons) starts shown and back starts hidden.
     */
    private boolean menuVisible = true;
    private boolean backVisible;
    private View back;
    private ToggleButton bluetoothButton;
    private Button inputButton;

    public TitleBarFragment() {
        super(R.layout.fragment_title_bar);
    }

    public void setListener(TitleBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        back = view.findViewById(R.id.title_back);
        bluetoothButton = view.findViewById(R.id.title_bt);
        inputButton = view.findViewById(R.id.title_input);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(0, false);
            }
        });
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ToggleButton flips its checked state before the click listener runs, so this
                // passes the state the person just chose.
                listener.onItemClick(1, bluetoothButton.isChecked());
            }
        });
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(2, false);
            }
        });
        show();
    }

    private void show() {
        if (back == null) return;
        // INVISIBLE, not GONE, keeps the button's space in the layout.
        back.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
        // Resets the toggle to the last reported connection; setChecked does not fire the click
        // listener, so nothing is reported.
        bluetoothButton.setChecked(connected);
        bluetoothButton.setVisibility(menuVisible ? View.VISIBLE : View.INVISIBLE);
        inputButton.setVisibility(menuVisible ? View.VISIBLE : View.INVISIBLE);
        // input is 1-based, as inputName expects.
        inputButton.setText(PageFragment.inputName(requireContext(), input));
    }

    public void setInput(int source) {
        input = source;
        show();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        show();
    }

    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
        show();
    }

    public void setBackVisible(boolean visible) {
        backVisible = visible;
        show();
    }
}
