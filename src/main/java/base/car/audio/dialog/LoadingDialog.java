/*
 * Setters only store the message and progress until the view exists; apply pushes them into the
 * views, and onCreateView runs it once, so values set before showing appear on first display. A
 * negative progress selects the indeterminate bar and blank percent text.
 */
package base.car.audio.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravevel.nakamichi_application.R;

/**
 * A message with a progress bar: indeterminate after start(), then a percentage.
 */
public class LoadingDialog extends DialogFragment {

    private String message;
    /** Percent, or -1 while indeterminate. */
    private int progress = -1;
    private TextView messageView;
    private TextView percentView;
    private ProgressBar bar;

    /** The context is not needed; the views come from the host. */
    public LoadingDialog(Context context) {
    }

    public void setMessage(String message) {
        this.message = message;
        apply();
    }

    public void start() {
        // Called after percentages were shown, it switches back to the indeterminate bar.
        setProgress(-1);
    }

    public void setProgress(int percent) {
        progress = percent;
        apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        messageView = view.findViewById(R.id.loading_message);
        percentView = view.findViewById(R.id.loading_percent);
        bar = view.findViewById(R.id.loading_bar);
        apply();
        return view;
    }

    private void apply() {
        if (bar == null) return;
        messageView.setText(message);
        bar.setIndeterminate(progress < 0);
        // Negatives are clamped to 0; setProgress(42) gives a determinate bar at 42 and the text
        // "42%".
        bar.setProgress(Math.max(progress, 0));
        percentView.setText(progress < 0 ? "" : progress + "%");
    }
}
