/*
 * Builds one list row per playlist item and fills it from the adapter's playlist, which can be
 * swapped at any time with setPlaylist. Each holder gets its tap and context-menu listeners once,
 * when it is created. Those listeners read the row's position only when they fire, so a recycled
 * row reports the item it shows now. Binding marks the row at the playlist's current index in
 * bold. Only that row can show the player state, which is read from the playlist's playerState.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per item of a playlist: the title, the description, and on the current row the
 * player's state. A tap plays the row; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Callers must handle -1, which a tap can deliver while the list is changing.
     */
    public interface ItemClickListener {
        /** position is the row's adapter position, -1 when it has none. */
        void onItemClick(int position);
    }

    /**
     * position has the same meaning as in ItemClickListener, so it can also be -1.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * Null means an empty list: getItemCount then returns 0, so onBindViewHolder is never asked
     * for a row.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Swaps the playlist and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are applied.
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at tap time rather than captured here, because this
                // holder is reused for other positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item.title;
        // A missing title falls back to the last segment of the uri; for example, "birds/call.mp3"
        // is shown as "call.mp3".
        if (TextUtils.isEmpty(title) && item.uri != null) {
            title = Uri.parse(item.uri).getLastPathSegment();
        }
        holder.title.setText(title);
        // This comparison with the current index decides both the bold title and whether a state
        // label may appear.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Both branches set the visibility because a recycled holder may still carry GONE or
        // VISIBLE from its previous item.
        if (TextUtils.isEmpty(item.description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // 0 means no label. Android never hands out 0 as a resource id, so it cannot clash with a
        // real string. Stopped, and any row that is not current, leaves it at 0.
        int stateText = 0;
        if (current) {
            switch (playlist.playerState) {
                case Playing:
                    stateText = R.string.row_state_playing;
                    break;
                case Paused:
                    stateText = R.string.row_state_paused;
                    break;
                case Preparing:
                    stateText = R.string.row_state_preparing;
                    break;
                default:
                    break;
            }
        }
        if (stateText == 0) {
            holder.state.setVisibility(View.GONE);
        } else {
            holder.state.setText(stateText);
            holder.state.setVisibility(View.VISIBLE);
        }
    }
}
