/*
 * Holds a message and a caller-chosen id, and reports which button was pressed along with that id,
 * so one listener can tell several dialogs apart. setMessage updates the text at once when the
 * view exists; otherwise onCreateView applies the stored text.
 */
package base.car.audio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravevel.nakamichi_application.R;

/**
 * A message with OK and Cancel; the answer goes to the listener with the message id.
 */
public class MessageDialog extends DialogFragment {

    private MessageDialogListener listener;
    /**
     * Defaults to 0 when setMessageId is never called.
     */
    private int id;
    private String message;
    private TextView messageView;

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Read only when a button is pressed, so changing it while the dialog is shown changes the id
     * reported.
     */
    public void setMessageId(int id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        messageView = view.findViewById(R.id.message_text);
        messageView.setText(message);
        view.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither button closes the dialog here, and the listener must be set before
                // either one is pressed.
                listener.onResult(id, true);
            }
        });
        view.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onResult(id, false);
            }
        });
        return view;
    }
}
