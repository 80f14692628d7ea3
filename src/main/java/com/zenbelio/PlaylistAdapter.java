/*
 * Binds each row of a RecyclerView to one track of the current Playlist, and builds the row's
 * context menu from that track's play and download state. The download state comes from the cache
 * map named audio_cache.dat, looked up by the track's uri both at bind time and when the menu
 * opens. Taps and long presses find their row through getAdapterPosition when they happen, not
 * through the position the row was bound with. setPlaylist swaps the list and redraws every row.
 */
package com.zenbelio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, and for the current track its playback
 * state, then the track's download state. A tap selects the row; a long press opens its context
 * menu, whose choice reaches the activity's onContextItemSelected with the row as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface PlaylistItemListener
    {
        void onItemSelected(int position);
    }

    public interface PlaylistContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list; onBindViewHolder relies on it being set whenever
     * getItemCount is above zero.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        // An empty or null title falls back to the uri.
        holder.title.setText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String status = current ? playlist.playbackState.name() : "";
        String download = downloadState(cacheItem(item));
        // Example: the current track, playing and downloading, shows "Playing · DOWNLOADING"; a
        // row that is not current shows only its download state, or nothing.
        if (download != null) status += (status.length() > 0 ? " · " : "") + download;
        holder.status.setText(status);
        holder.itemView.setActivated(current);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at tap time, since rows can shift after binding without
                // being rebound.
                itemListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                int row = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, row);
                // The activity's listener adds its entries first, and the playback and download
                // entries follow.
                addPlaybackEntries(menu, row);
            }
        });
    }

    /** Downloaded, or the state of a download under way or failed; null otherwise. */
    private static String downloadState(CacheItem cached)
    {
        // A pinned track shows DOWNLOADED whatever its state.
        if (cached.pinned) return CacheItem.CacheState.DOWNLOADED.name();
        switch (cached.state) {
        case QUEUED:
        case DOWNLOADING:
        case ERROR:
            return cached.state.name();
        default:
            return null;
        }
    }

    private static CacheItem cacheItem(AudioItem item)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Without a cache map, every track counts as not downloaded.
        return (map != null) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Groups 14 play (15 when the track streams), 16 pause and 17 stop follow the play state of
     * the row; downloadable tracks add 11 download and play, 12 download, 13 cancel, 18 start over
     * and 19 delete by their download state.
     */
    void addPlaybackEntries(ContextMenu menu, int row)
    {
        AudioItem item = getItem(row);
        // A row no longer in the list, whose position is -1 or past the end, gets no entries.
        if (item == null) return;
        CacheItem cached = cacheItem(item);
        boolean current = playlist.isCurrent(row);
        AudioService.PlaybackState state = playlist.playbackState;
        if (!current || (state != AudioService.PlaybackState.Playing)) {
            // Group 14 when the track can play without the network, because it is pinned or not
            // remote; otherwise 15.
            menu.add(cached.pinned || !item.isRemote() ? 14 : 15, row, 0, R.string.audio_context_menu_play);
        }
        if (current && (state == AudioService.PlaybackState.Playing)) {
            menu.add(16, row, 0, R.string.audio_context_menu_pause);
        }
        if (current && (state != AudioService.PlaybackState.Stopped)) {
            menu.add(17, row, 0, R.string.audio_context_menu_stop);
        }
        // Tracks that cannot be downloaded get only the play-state entries.
        if (!item.isDownloadable()) return;
        // Example: a current, paused, remote track that is neither pinned nor queued gets 15 play,
        // 17 stop, 11, 12 and 18.
        if ((cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (!cached.pinned) {
            menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, row, 0, R.string.audio_context_menu_download);
        }
        menu.add(18, row, 0, R.string.audio_context_menu_start_over);
        if (cached.pinned) {
            menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
