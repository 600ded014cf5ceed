package base.car.audio.dialog;

/**
 * Result of {@link MessageDialog}: its id and whether OK was pressed.
 */
public interface MessageDialogListener {
    void onResult(int id, boolean ok);
}
