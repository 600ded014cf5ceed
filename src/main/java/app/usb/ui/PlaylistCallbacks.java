package app.usb.ui;

/**
 * Events of PlaylistFragment: a row selected or touched, the back and refresh buttons.
 */
public interface PlaylistCallbacks {
    void onItemSelected(int position);

    void onItemAction(int position);

    void onBackClicked();

    void onRefreshClicked();
}
