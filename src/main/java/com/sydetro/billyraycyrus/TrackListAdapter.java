/*
 * Binds a Playlist to RecyclerView rows, inflating rowLayout once per holder and filling it in
 * onBindViewHolder. The click and context-menu listeners are attached once, when the holder is
 * created. They report the holder's current adapter position, so the screen looks the track up
 * again with getItem. setPlaylist swaps or refreshes the data and redraws every row, which moves
 * the current-track mark.
 */
package com.sydetro.billyraycyrus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, with the current track marked. A tap
 * and a long press (the row's context menu) go to the screen by position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * The layout resource id inflated for every row.
     */
    private final int rowLayout;
    /**
     * May be null, which shows an empty list; it is replaced only through setPlaylist.
     */
    private Playlist playlist;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        /** Fills the long-pressed row's context menu; its choice reaches onContextItemSelected. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View currentTrackMark;

        ViewHolder(View row) {
            super(row);
            // The row layout must hold these ids, with title and description as TextViews, for the
            // casts and the later setText calls.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            currentTrackMark = row.findViewById(R.id.current_track_mark);
        }
    }

    /** rowLayout holds the views title, description and current_track_mark. */
    public TrackListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // The position is one that a listener reported, looked up in the playlist shown now.
        return playlist.getItem(position);
    }

    /** Shows another playlist, or the same one after its current track moved. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the adapter cannot tell which rows
        // changed; this is also what moves the current-track mark.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list instead of failing.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row itself while the parent's layout
        // params still apply.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        // The listeners read the holder's position when they fire, since a row is reused for
        // other tracks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting the listener also makes the row long-clickable, so a long press opens the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not a
        // row is current.
        holder.currentTrackMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
