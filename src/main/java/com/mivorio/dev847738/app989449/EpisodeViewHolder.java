package com.mivorio.dev847738.app989449;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A row of EpisodeAdapter: a tap opens (or plays) the row's track, a long press shows the
 * track's context menu, both through the list screen.
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface EpisodeClickListener {
        void openEpisode(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    final TextView title;
    final TextView description;
    /** The download status, in the rows that have it (status_text). */
    final TextView status;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;

    EpisodeViewHolder(View row, EpisodeClickListener clickListener, ContextMenuListener contextMenuListener) {
        super(row);
        title = (TextView) row.findViewById(R.id.title_text);
        description = (TextView) row.findViewById(R.id.description_text);
        status = (TextView) row.findViewById(R.id.status_text);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        row.setOnClickListener(this);
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        clickListener.openEpisode(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        contextMenuListener.populateContextMenu(menu, getAdapterPosition());
    }
}
