package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track's row
 * is marked activated. A tap on a row plays its track, a long press opens its context menu.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	/** Told which track was tapped. */
	interface TrackClickListener {
		void onTrackClick(int trackIndex);
	}

	/** Fills the context menu of a track's row. */
	interface TrackContextListener {
		void onTrackContextMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextListener contextListener;
	private final int rowLayoutId;
	private Playlist playlist;

	TrackListAdapter(Context context, TrackClickListener clickListener,
			TrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/** The track at the index, null when there is none. */
	AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
