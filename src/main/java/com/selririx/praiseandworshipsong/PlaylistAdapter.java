/*
 * Binds each row to the track at the same index in the track list, not in the play order. The
 * current track is shown bold and its row is marked activated. Taps and long presses reach the two
 * listener interfaces through RowHolder, together with the holder's adapter position. setPlaylist
 * swaps the list and redraws every row; with no playlist the list shows nothing.
 */
package com.selririx.praiseandworshipsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given: the row's title and description text
 * views, with the current track in bold. A tap on a row reports its position; a long press opens
 * the row's context menu, which the listener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// row_description may be missing from the row layout, which is why onBindViewHolder
			// checks it for null.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION while a row is being removed,
			// and the listener receives that value unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null. */
	Object getItem(int position) {
		// Bounds-checked, so a position outside the list gives null instead of an exception.
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = (AudioItem) getItem(position);
		// playlist is never null here, because getItemCount is 0 without one. With no current
		// track (-1), no row is bold.
		boolean current = playlist.getCurrentIndex() == position;
		holder.title.setText(item != null ? item.title : null);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (holder.description != null) {
			String description = item != null ? item.description : null;
			holder.description.setText(description);
			// An empty or missing description is hidden with GONE, so the row shrinks to its
			// title.
			holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Also sets the activated state, which the row's drawables can use to mark the current
		// track.
		holder.itemView.setActivated(current);
	}
}
