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

    /** The name of input source src (1-based) from R.array.input_item. */
    static String inputName(Context c, int src) {
        return c.getResources().getStringArray(R.array.input_item)[src - 1];
    }

    /** Appends a page_row to list; a person moving its SeekBar (0..max) calls moved(row, p). */
    View row(ViewGroup list, String label, int max) {
        View r = LayoutInflater.from(list.getContext()).inflate(R.layout.page_row, list, false);
        ((TextView) r.findViewById(R.id.row_label)).setText(label);
        TextView value = r.findViewById(R.id.row_value);
        SeekBar bar = r.findViewById(R.id.row_seek);
        int i = bars.size();
        bar.setMax(max);
        value.setText(valueText(i, 0));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                value.setText(valueText(i, p));
                if (fromUser) moved(i, p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        bars.add(bar);
        list.addView(r);
        return r;
    }

    /** Adds one radio button per item to g; a person clicking item i calls picked(g, i). */
    void radios(RadioGroup g, String[] items) {
        for (int i = 0; i < items.length; i++) {
            RadioButton b = new RadioButton(g.getContext());
            int n = i;
            b.setId(i + 1);
            b.setText(items[i]);
            b.setOnClickListener(v -> picked(g, n));
            g.addView(b);
        }
    }

    /** Checks item i of g; g is null before the view exists. */
    static void check(RadioGroup g, int i) {
        if (g != null) g.check(i + 1);
    }

    static void button(ViewGroup parent, String text, View.OnClickListener l) {
        Button b = new Button(parent.getContext());
        b.setText(text);
        b.setOnClickListener(l);
        parent.addView(b);
    }

    String valueText(int row, int p) {
        return String.valueOf(p);
    }

    void moved(int row, int p) {
    }

    void picked(RadioGroup g, int i) {
    }
}
