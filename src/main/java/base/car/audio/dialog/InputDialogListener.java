package base.car.audio.dialog;

/**
 * Events of {@link InputDialog}; onShow is where the caller sets the title and items.
 */
public interface InputDialogListener {
    void onShow();

    void onItemSelected(int row);
}
