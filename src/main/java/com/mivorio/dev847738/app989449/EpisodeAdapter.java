package com.mivorio.dev847738.app989449;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a playlist's tracks in a list screen's RecyclerView, one row (rowLayout, with the views
 * title_text and description_text, and status_text for a cache status) per track; the list's
 * current track is the activated row.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {

    /** Marks a screen whose rows this adapter shows. */
    public interface AdapterItemListener {
    }

    /** Marks a screen that takes this adapter's row callbacks (EpisodeViewHolder's listeners). */
    public interface AdapterCallbacks {
    }

    private final Context context;
    private final EpisodeViewHolder.EpisodeClickListener clickListener;
    private final EpisodeViewHolder.ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    public EpisodeAdapter(Context context, EpisodeViewHolder.EpisodeClickListener clickListener,
            EpisodeViewHolder.ContextMenuListener contextMenuListener, Playlist playlist,
            AudioCacheControl cacheControl, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose download status the podcasts' rows show; null for none. */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    /** The AudioItem at this position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new EpisodeViewHolder(row, clickListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        if (holder.status != null) {
            boolean cached = cacheControl != null && item.isRemote() && !item.type.isLiveStream();
            holder.status.setText(cached ? cacheControl.getItemStatus(item.uri).getLabel(context) : "");
        }
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
