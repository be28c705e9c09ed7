/*
 * Binds a Playlist to RecyclerView rows that show each track's title, and routes taps and
 * long-press menus back through two listener interfaces. The playlist can be swapped at any time
 * or be null, in which case the list is empty. When a row's menu opens, the listener adds its own
 * entries first, then addTrackItems appends the track actions, chosen by whether a cache file
 * exists and whether the row is the current index.
 */
package com.calteto.maroc.fm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * One row per playlist item, showing its title. A tap and the row's context menu go to the
 * listeners; the menu also gets the cache and playback items (groups 11 to 19) that the screens
 * handle, with the list position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onPlaylistItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItemCount and getItem then treat the list as empty. It is held by reference,
     * so changes inside the Playlist show only after a notify call.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title rather than throwing.
        holder.title.setText(item != null ? item.title : "");
    }

    /**
     * The group id tells a screen which action was picked, and the position, passed as item id,
     * tells it which row. Example: a downloadable, non-live track with no cache file on the
     * current row gets groups 11, 12, 14, 16, 17 and 18.
     */
    void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Live streams never get the download entries, only the play and restart ones.
        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
            // A file at the cache path is a download that has landed or is under way.
            if (new File(new AudioCacheMap().generateFileName(item.uri)).exists()) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // The current row is the one the player has when it plays this list.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            // The row layout must contain a TextView with the id android.R.id.text1.
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be NO_POSITION (-1) while the layout changes, and that value
            // is passed on unchanged.
            clickListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener's entries come before the track actions. For position -1, getItem
            // returns null, so addTrackItems adds nothing.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            addTrackItems(menu, getAdapterPosition());
        }
    }
}
