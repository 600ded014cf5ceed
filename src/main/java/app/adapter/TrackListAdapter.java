/*
 * Feeds a RecyclerView from two row sets, folder names or track titles paired with track numbers,
 * and level decides which set getItemCount and onBindViewHolder read. The put helper pads a list
 * with null so rows can be written at any position, and every mutator calls notifyDataSetChanged
 * so all rows rebind. Each Holder sends a click to the select listener and the first press of a
 * touch to the action listener, both with its adapter position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravevel.nakamichi_application.R;

import java.util.ArrayList;

/**
 * Rows of PlaylistFragment: folder names (level 0) or numbered tracks (level 1), each keyed by its
 * position. The highlighted row shows whether its track plays or is paused.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    public interface ItemActionListener {
        void onItemAction(int position);
    }

    private final Context context;
    /**
     * Passed in by the caller; clearItems empties it and trackIndexes in place, so the caller's
     * lists are emptied too.
     */
    private final ArrayList<String> folderNames;
    /**
     * Needs an entry for every track row, because binding reads it at the same position as
     * trackNames.
     */
    private final ArrayList<Integer> trackIndexes;
    private final ArrayList<String> trackNames = new ArrayList<>();
    private ItemSelectListener selectListener;
    private ItemActionListener actionListener;
    /**
     * Zero shows folders; any other value shows tracks.
     */
    private int level;
    private int selectedPosition = -1;
    private boolean paused;

    public TrackListAdapter(Context context, ArrayList<String> folderNames, ArrayList<Integer> trackIndexes) {
        this.context = context;
        this.folderNames = folderNames;
        this.trackIndexes = trackIndexes;
    }

    public void setOnItemSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }

    public void setOnItemActionListener(ItemActionListener listener) {
        actionListener = listener;
    }

    /** Puts folder row position, growing the list. */
    public void addItem(int position, String name) {
        put(folderNames, position, name);
        notifyDataSetChanged();
    }

    /** Puts track row position, shown as "number+1. title". */
    public void updateTrack(int position, int number, String title) {
        put(trackIndexes, position, number);
        put(trackNames, position, title);
        notifyDataSetChanged();
    }

    public void clearItems() {
        folderNames.clear();
        trackIndexes.clear();
        trackNames.clear();
        notifyDataSetChanged();
    }

    /** Highlights row position; -1 for none. */
    public void setSelectedItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** Shows the folder rows (0) or the track rows (1). */
    public void showFolder(int level) {
        this.level = level;
        notifyDataSetChanged();
    }

    public void pauseTrack() {
        paused = true;
        notifyDataSetChanged();
    }

    public void resumeTrack() {
        paused = false;
        notifyDataSetChanged();
    }

    private static <T> void put(ArrayList<T> list, int index, T value) {
        // On a list of size 2, put at 5 adds four nulls (indexes 2 to 5), then sets index 5.
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    @Override
    public int getItemCount() {
        return level == 0 ? folderNames.size() : trackNames.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the item_track layout must be a TextView, or this cast throws.
        return new Holder((TextView) LayoutInflater.from(context).inflate(R.layout.item_track, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        String name = level == 0 ? folderNames.get(position) : trackNames.get(position);
        // Track number 2 named Song binds as "3. Song"; a null name left by padding binds as empty
        // text with no number.
        String text = name == null ? "" : level == 0 ? name : (trackIndexes.get(position) + 1) + ". " + name;
        boolean highlighted = position == selectedPosition;
        // Highlighted and paused, that row reads "|| 3. Song"; paused on its own changes no row.
        holder.text.setText(highlighted ? (paused ? "|| " : "> ") + text : text);
        // Zero is transparent, which clears the highlight from a recycled view that last showed
        // the selected row.
        holder.text.setBackgroundColor(highlighted ? ContextCompat.getColor(context, R.color.music_selected) : 0);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
        final TextView text;

        Holder(TextView view) {
            super(view);
            text = view;
            view.setOnClickListener(this);
            view.setOnTouchListener(this);
        }

        @Override
        public void onClick(View view) {
            // May pass RecyclerView.NO_POSITION (-1) if the holder is no longer bound; both
            // listeners must be set before any row can be tapped.
            selectListener.onItemSelected(getBindingAdapterPosition());
        }

        /** Reports the touch and returns false, so the click still happens. */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                actionListener.onItemAction(getBindingAdapterPosition());
            }
            return false;
        }
    }
}
