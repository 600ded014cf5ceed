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
    private boolean connected, menuVisible = true, backVisible;
    private View back;
    private ToggleButton bt;
    private Button inputButton;

    public TitleBarFragment() {
        super(R.layout.fragment_title_bar);
    }

    public void setListener(TitleBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        back = v.findViewById(R.id.title_back);
        bt = v.findViewById(R.id.title_bt);
        inputButton = v.findViewById(R.id.title_input);
        back.setOnClickListener(b -> listener.onItemClick(0, false));
        bt.setOnClickListener(b -> listener.onItemClick(1, bt.isChecked()));
        inputButton.setOnClickListener(b -> listener.onItemClick(2, false));
        show();
    }

    private void show() {
        if (back == null) return;
        back.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
        bt.setChecked(connected);
        bt.setVisibility(menuVisible ? View.VISIBLE : View.INVISIBLE);
        inputButton.setVisibility(menuVisible ? View.VISIBLE : View.INVISIBLE);
        inputButton.setText(PageFragment.inputName(requireContext(), input));
    }

    public void setInput(int src) {
        input = src;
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
