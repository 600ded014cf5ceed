/*
 * Displays a playlist in a RecyclerView backed by TrackListAdapter and relays user actions to a
 * PlaylistCallbacks owner. The owner drives the display through public methods that forward to the
 * adapter or set the title and track text. Item taps and the back and refresh buttons go out
 * through callbacks. setCallbacks must be called before any tap can be handled, and onDetach
 * clears it again.
 */
package app.usb.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TrackListAdapter;
import com.bravevel.nakamichi_application.R;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private RecyclerView usbRecyclerView;
    private TrackListAdapter adapter;
    private ArrayList<String> folderNames;
    private ArrayList<Integer> trackIndexes;

    private Button backButton;
    private Button refreshButton;
    private TextView titleView;
    private TextView trackInfoView;

    private PlaylistCallbacks callbacks;

    TrackListAdapter.ItemSelectListener itemSelectListener = new TrackListAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int position) {
            // Assumes setCallbacks has been called; callbacks stays null until then and again
            // after onDetach clears it.
            callbacks.onItemSelected(position);
        }
    };

    /**
     * Shares the select listener's rule that callbacks must be set before a tap arrives.
     */
    TrackListAdapter.ItemActionListener itemActionListener = new TrackListAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int position) {
            callbacks.onItemAction(position);
        }
    };

    /**
     * Runs from onCreateView each time the view is created, so every rebuild makes a fresh adapter
     * over new empty lists, and earlier items are not carried over. It uses requireContext, so the
     * fragment must be attached.
     */
    private void bindViews(View view) {
        backButton = view.findViewById(R.id.btn_playlist_back);
        backButton.setOnClickListener(clickListener);
        titleView = view.findViewById(R.id.tv_playlist_title);
        titleView.setText(getResources().getString(R.string.folder_list));
        trackInfoView = view.findViewById(R.id.tv_track_info);
        refreshButton = view.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(clickListener);

        folderNames = new ArrayList<String>();
        trackIndexes = new ArrayList<Integer>();
        usbRecyclerView = view.findViewById(R.id.recyclerview_usb_play);
        adapter = new TrackListAdapter(requireContext(), folderNames, trackIndexes);
        usbRecyclerView.setAdapter(adapter);
        usbRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        usbRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider drawable with the playlist divider shape.
        itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.shape_playlist_divider));
        usbRecyclerView.addItemDecoration(itemDecoration);

        // Both listeners only forward the adapter position to callbacks.
        adapter.setOnItemSelectListener(itemSelectListener);
        adapter.setOnItemActionListener(itemActionListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_play, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        // Later taps reach a null callbacks until setCallbacks is called again.
        this.callbacks = null;
        super.onDetach();
    }

    /**
     * The adapter-guarded methods do nothing before onCreateView has built the adapter, so calls
     * made earlier are dropped rather than queued.
     */
    public void pauseTrack() {
        if (adapter != null) {
            adapter.pauseTrack();
        }
    }

    public void resumeTrack() {
        if (adapter != null) {
            adapter.resumeTrack();
        }
    }

    public void updateTrack(int position, int number, String title) {
        if (adapter != null) {
            adapter.updateTrack(position, number, title);
        }
    }

    public void clearItems() {
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    public void addItem(int position, String name) {
        if (adapter != null) {
            adapter.addItem(position, name);
        }
    }

    /**
     * Unlike the adapter-forwarding methods, this has no null check and needs the view to exist.
     */
    public void scrollToPosition(int pos) {
        usbRecyclerView.scrollToPosition(pos);
    }

    public void setSelectedItem(int pos) {
        if (adapter != null) {
            adapter.setSelectedItem(pos);
        }
    }

    /**
     * Also needs the view to exist; switches the adapter to the given folder and replaces the
     * folder_list heading set in bindViews with the folder's name.
     */
    public void showFolder(int folderIndex, String folderName) {
        adapter.showFolder(folderIndex);
        titleView.setText(folderName);
    }

    public void setTrackInfo(String trackInfo) {
        trackInfoView.setText(trackInfo);
    }

    public void setCallbacks(PlaylistCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * One listener serves both buttons and compares the clicked view by identity to pick the
     * callback, so callbacks must be set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                callbacks.onBackClicked();
            } else if (v == refreshButton) {
                callbacks.onRefreshClicked();
            }
        }
    };
}
