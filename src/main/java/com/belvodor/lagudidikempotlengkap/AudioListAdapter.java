/*
 * The adapter holds a Playlist and reads everything from it at bind time: the item's title,
 * getCurrentIndex for the activated state, and playerState with isPlayingIndex for the indicator.
 * Nothing is cached per row, so after the current track or player state changes, the owner must
 * call notifyDataSetChanged or setPlaylist before rows redraw. RowHolder wires each row's click
 * and context-menu callbacks once, when the row is created, and reads the position only when an
 * event happens.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist. A row shows its track's title, is activated when it is the playlist's
 * current track, and its indicator shows play or pause while that track is the one playing.
 * A tap plays through ItemClickListener; a long press opens the row's context menu, whose items
 * come from ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list; setPlaylist swaps it and redraws every row.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when no playlist is set.
     */
    public Object getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here, because getItemCount gives 0 without one, so nothing is
        // bound.
        AudioItem item = playlist.getItem(position);

        // A null item shows an empty title rather than leaving a recycled row's old text.
        holder.title.setText((item != null) ? item.title : "");
        // Set on every bind, so a recycled row drops the activation it had at another position.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());

        // A Stopped or unknown state shows no mark, even on the current track.
        int icon = 0;
        AudioService.PlayerState state = playlist.playerState;

        if (playlist.isPlayingIndex(position)) {
            // Preparing shows the same play mark as Playing, so a track that is still loading
            // already looks started.
            if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
                icon = R.drawable.ic_play;
            } else if (state == AudioService.PlayerState.Paused) {
                icon = R.drawable.ic_pause;
            }
        }

        if (icon != 0) {
            holder.indicator.setImageResource(icon);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned
            // whether or not a mark shows.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        RowHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.row_title);
            indicator = (ImageView)itemView.findViewById(R.id.row_indicator);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so it reflects rows that have
                    // moved since binding; it is NO_POSITION (-1) while the row is being removed.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });

            // A view with this listener is long-clickable, and a long click it does not otherwise
            // handle shows its context menu.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The listener gets the row's adapter position as it stands when the menu
                    // opens.
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
