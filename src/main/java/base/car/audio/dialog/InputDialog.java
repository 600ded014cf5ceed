/*
 * Keeps its title and row names in fields that persist between showings. Each onCreateView first
 * calls onShow, so values set there are in place before the title view and the ArrayAdapter read
 * them.
 */
package base.car.audio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravevel.nakamichi_application.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the input sources; the listener fills title and items in onShow, a tap reports the row.
 */
public class InputDialog extends DialogFragment {

    private final List<String> items = new ArrayList<>();
    private InputDialogListener listener;
    private String title;

    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItem(int row, String name) {
        // A row past the end is appended, not placed there: with two items, setItem(5, "X") puts X
        // at index 2.
        if (row < items.size()) {
            items.set(row, name);
        } else {
            items.add(name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container, false);
        // Must come before the title and adapter are read, and the listener must be set before the
        // dialog is shown.
        listener.onShow();
        ((TextView) view.findViewById(R.id.input_title)).setText(title);
        ListView list = view.findViewById(R.id.input_list);
        // The adapter is given the items list itself, so the rows come from whatever setItem left
        // there.
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(position);
            }
        });
        return view;
    }
}
