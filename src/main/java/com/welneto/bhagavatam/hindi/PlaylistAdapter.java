/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout given at construction
 * and filled with an item's title, its description and a marker shown only on the current index.
 * Tap and context-menu handlers are attached once per view holder and look up the row's position
 * when the event fires, so they stay correct after rows move.
 */
package com.welneto.bhagavatam.hindi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: title, description and a mark on the current track. A tap
 * and a long press on a row reach the screen through its listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Gets the context menu being built for a row, so the screen can add entries for the item at
     * that position.
     */
    public interface OnItemContextListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length, order and current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row layout must contain the views row_title, row_description and row_marker, which
        // onBindViewHolder looks up.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed, or the data changed before layout caught
                // up, so the event is dropped rather than sent with a stale index.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextListener.onItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Not null here: with a null playlist getItemCount is 0, so no row is bound.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
        // the row is current.
        holder.itemView.findViewById(R.id.row_marker).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
