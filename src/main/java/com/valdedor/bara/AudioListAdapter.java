/*
 * RecyclerView adapter over a Playlist that may be null, in which case it shows no rows. Each
 * RowHolder keeps the row's original background, so a row can be restored once it is no longer
 * current, and it passes taps and context menu requests, with its adapter position, to the two
 * callbacks given to the constructor. setPlaylist redraws all rows. The row colour reads
 * playlist.playbackState only while a row is bound, so a change of playback state shows only after
 * the row is bound again.
 */
package com.valdedor.bara;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each (title and description); the current row is
 * coloured by the playlist's playback state. A tap goes to the
 * OnTrackClickListener, a long press opens a context menu filled by the ContextMenuCreator.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told which row was tapped. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuCreator {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Layout resource id for one row; the layout needs views with the ids track_title and
     * track_description.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Replaces the playlist shown and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /** The item at a position, or null if there is none. */
    public AudioItem getItem(int position) {
        // Checks for both a null playlist and an out-of-range index, so callers get null rather
        // than an exception for a stale position.
        return (this.playlist != null && this.playlist.isValidIndex(position)
            ? this.playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null ? this.playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // A missing item still binds, with a null title and no description.
        String description = (item != null ? item.description : null);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(description);
        // An empty or missing description hides the view with GONE, so the row shrinks to the
        // title alone.
        holder.description.setVisibility(description != null && description.length() > 0
            ? View.VISIBLE : View.GONE);
        if (this.playlist != null && this.playlist.isCurrentIndex(position)) {
            // Playing gives row_playing, Paused gives row_paused, and any other state (Stopped or
            // Preparing) gives row_stopped.
            AudioService.PlaybackState state = this.playlist.playbackState;
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                state == AudioService.PlaybackState.Playing ? R.color.row_playing
                    : state == AudioService.PlaybackState.Paused ? R.color.row_paused : R.color.row_stopped));
        } else {
            // Rows are recycled, so a row that is not current must get its plain background back
            // or it would keep the colour from its last binding.
            holder.itemView.setBackground(holder.plainBackground);
        }
    }

    /** One row: its title and description views, with the tap and context menu hooks. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final Drawable plainBackground;

        RowHolder(View view) {
            super(view);
            // Saved before any binding changes the background, so it is the layout's own drawable.
            this.plainBackground = view.getBackground();
            this.title = (TextView) view.findViewById(R.id.track_title);
            this.description = (TextView) view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
            // it is passed on unchanged.
            AudioListAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The same position value as in onClick, NO_POSITION included.
            AudioListAdapter.this.menuCreator.populateTrackMenu(menu, this.getAdapterPosition());
        }
    }
}
