package base.car.audio.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravevel.nakamichi_application.R;
import com.bravevel.nakamichi_application.service.BTService;

import java.util.ArrayList;

/**
 * Base of the pages: the service and builders for repeated views. Controls report only what a
 * person does (click listeners, SeekBar fromUser), so code may set them without firing anything.
 */
public abstract class PageFragment extends Fragment {
    protected BTService service;
    /** The SeekBars of the rows, in the order row() added them. */
    final ArrayList<SeekBar> bars = new ArrayList<>();

    PageFragment(int layout) {
        super(layout);
    }

    public void setService(BTService service) {
        this.service = service;
    }

    /** True once both the view and the service exist. */
    boolean ready() {
        return getView() != null && service != null;
    }

    /** The name of the input source (1-based) from R.array.input_item. */
    static String inputName(Context context, int source) {
        return context.getResources().getStringArray(R.array.input_item)[source - 1];
    }

    /**
     * Appends a page_row to list; a person moving its SeekBar (0..max) calls moved(row, progress).
     */
    View row(ViewGroup list, String label, int max) {
        View view = LayoutInflater.from(list.getContext()).inflate(R.layout.page_row, list, false);
        ((TextView) view.findViewById(R.id.row_label)).setText(label);
        TextView value = view.findViewById(R.id.row_value);
        SeekBar bar = view.findViewById(R.id.row_seek);
        int index = bars.size();
        bar.setMax(max);
        value.setText(valueText(index, 0));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText(valueText(index, progress));
                if (fromUser) {
                    moved(index, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bars.add(bar);
        list.addView(view);
        return view;
    }

    /** Adds one radio button per item to group; a person clicking item i calls picked(group, i). */
    void radios(RadioGroup group, String[] items) {
        for (int i = 0; i < items.length; i++) {
            RadioButton button = new RadioButton(group.getContext());
            int item = i;
            button.setId(i + 1);
            button.setText(items[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picked(group, item);
                }
            });
            group.addView(button);
        }
    }

    /** Checks the item of group; group is null before the view exists. */
    static void check(RadioGroup group, int item) {
        if (group != null) {
            group.check(item + 1);
        }
    }

    static void button(ViewGroup parent, String text, View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    String valueText(int row, int progress) {
        return String.valueOf(progress);
    }

    void moved(int row, int progress) {
    }

    void picked(RadioGroup group, int item) {
    }
}
