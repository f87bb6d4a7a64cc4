/*
 * Binds a station's Playlist to RecyclerView rows. Each row shows the track title, a play-state
 * marker on the current row, and either a saving percentage or a saved label. While attached to a
 * RecyclerView, the adapter listens on the local broadcast bus for download and cache events,
 * keeps a percent per uri in downloads, and redraws every row on each event. Cache state is read
 * from the shared AudioCacheService map both when a row is bound and when its menu opens. On a
 * long-press the station adds its own entries first, then the standard ones whose group ids it
 * must handle.
 */
package com.mivorio.dev616791.app601152;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.LayoutRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a station's playlist: a row a track with its title, whether it is the current track and
 * playing or paused, and its cache state. A tap and the row's context menu go to the station.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Told of a tap on a row. */
	public interface ItemClickListener {
		/**
		 * position comes from getAdapterPosition(), so it can be RecyclerView.NO_POSITION (-1) for
		 * a row that is being removed.
		 */
		void onItemClick(int position);
	}

	/** Adds the station's entries to a row's context menu. */
	public interface TrackMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	// Context menu groups that every station handles; the item id is the row's position.
	private static final int PLAY_AND_SAVE = 11, SAVE = 12, CANCEL_SAVING = 13, PLAY = 14, PLAY_SAVED = 15,
			PAUSE = 16, STOP = 17, RESET = 18, DELETE = 19;
	/** The cache file that the stations share. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Action and extra names are built from this prefix, so they must match the strings the
	 * broadcasters use.
	 */
	private static final String PREFIX = "com.mivorio.dev616791.app601152.";

	private final Context context;
	private final ItemClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	/** Percent done of each running download, by uri. */
	private final Map<String, Integer> downloads = new HashMap<>();

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if ((PREFIX + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
				long total = intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0);
				long done = intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0);
				// Multiplying in long before dividing keeps small fractions: done 1,000,000 of
				// total 4,000,000 gives 100*1,000,000/4,000,000 = 25. An unknown total of 0 shows
				// 0% instead of dividing by zero.
				downloads.put(uri, total > 0 ? (int) (100 * done / total) : 0);
			} else if (uri != null) {
				// Any other action that names a uri ends that row's saving label. A status change
				// without a uri only triggers the redraw.
				downloads.remove(uri);
			}
			// Every row is redrawn because the receiver does not map a uri to a row position.
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, @LayoutRes int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of the row, or null for a position without a row. */
	public AudioItem getItem(int position) {
		// With no playlist set, every position gives null.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
		filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
		filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on attach and unregistered on detach, so events are only handled while the
		// list is shown. The two calls must stay paired.
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		String state = "";
		// playlist is used without a null check here. Rows are only bound when getItemCount() is
		// above 0, which needs a non-null playlist.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playerState) {
			case Playing:
			case Preparing:
				state = context.getString(R.string.row_playing);
				break;
			case Paused:
				state = context.getString(R.string.row_paused);
				break;
			default:
				// A current row whose player is Stopped shows only a bullet.
				state = "•";
			}
		}
		holder.state.setText(state);
		Integer percent = item != null ? downloads.get(item.uri) : null;
		CacheItem cacheItem = cacheItem(item);
		// A running download's percent takes precedence over the saved label.
		holder.cache.setText(percent != null ? context.getString(R.string.saving, percent)
				: cacheItem.cached ? context.getString(R.string.saved) : "");
	}

	private CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// A missing cache map or a null item falls back to an empty entry, so callers can read
		// cached, state and progress without null checks.
		return cache != null && item != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	/** Adds the playback and cache entries that apply to the row. */
	private void addEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		CacheItem cacheItem = cacheItem(item);
		// A download counts as saving whether it is tracked from broadcasts or marked QUEUED or
		// DOWNLOADING in the cache.
		boolean saving = downloads.containsKey(item.uri) || cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING;
		// For example, a live stream, a cached track, or a track already saving gets neither save
		// entry.
		boolean saveable = item.isDownloadable() && !item.type.isLive() && !cacheItem.cached && !saving;
		boolean current = playlist.isCurrentIndex(position);
		AudioService.PlayerState playerState = playlist.playerState;
		add(menu, saveable, PLAY_AND_SAVE, position, R.string.audio_context_menu_play_and_save);
		add(menu, saveable, SAVE, position, R.string.audio_context_menu_save);
		add(menu, saving, CANCEL_SAVING, position, R.string.audio_context_menu_cancel_saving);
		// PLAY and PLAY_SAVED depend on opposite values of cached, so exactly one of them is
		// added.
		add(menu, !cacheItem.cached, PLAY, position, R.string.audio_context_menu_play);
		add(menu, cacheItem.cached, PLAY_SAVED, position, R.string.audio_context_menu_play_saved);
		add(menu, current && playerState == AudioService.PlayerState.Playing, PAUSE, position,
				R.string.audio_context_menu_pause);
		add(menu, current && playerState != AudioService.PlayerState.Stopped, STOP, position,
				R.string.audio_context_menu_stop);
		// Reset is offered when a resume position is stored or when the row is the current track.
		add(menu, cacheItem.progress > 0 || current, RESET, position, R.string.audio_context_menu_reset);
		add(menu, cacheItem.cached, DELETE, position, R.string.audio_context_menu_delete);
	}

	private static void add(ContextMenu menu, boolean applies, int group, int position, int title) {
		if (applies) {
			// The group tells the station which action was chosen and the item id tells it which
			// row.
			menu.add(group, position, 0, title);
		}
	}

	/** A row: taps and long-presses go to the station. */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView state;
		final TextView cache;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
			cache = (TextView) row.findViewById(R.id.row_cache);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is passed on unchecked, including NO_POSITION.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The station's own entries go in before the standard ones.
			menuListener.onCreateContextMenu(menu, position);
			addEntries(menu, position);
		}
	}
}
