package com.mivorio.dev616791.app601152;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor, the current index (-1 when none). One instance is
 * shared by a station activity and the AudioService. Made only by PlaylistExpander.build() and
 * PlaylistLoader.getPlaylist(Context).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the cursor moves on: the user's tap, or the end of the track playing. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** Where a list comes from. */
	public enum PlaylistSource { AUTOMATIC }

	private static final Random random = new Random();

	/** The owning activity's class name. */
	public final String id;
	/** The asset folder that asset uris are relative to; may be null or empty. */
	public final String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Copied from the service; not saved, never null. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/** Station details that the managers carry from a seed to the list it expands into; none is saved. */
	public String description, author, link, imageUrl, artworkUrl, downloadFolder, category, language, artist,
			artwork, album, genre, baseUrl, pathPrefix, cacheDir, extension, properties, metadata, settings,
			options, defaultArtist, defaultAlbum, defaultImage, defaultGenre, defaultAlbumArt,
			defaultTrackArtType, creator, image, info, annotation, location;
	public String[] files, titles, descriptions, trackTypes, sourceFiles, sourceTitles, sourceDescriptions,
			sourceTrackTypes, fileSource, titleSource, descriptionSource, typeSource;
	public long startTime, position;
	public int bitrateCap;
	public boolean expandFolders, continuousPlay, shuffle, autoPlay;
	int currentIndex = -1;
	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String folder) {
		this.id = id;
		this.folder = folder;
	}

	/** True when the station's track types name a playlist file, which its manager must fetch. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length; i++) {
			if (TrackType.of(types[i]) == TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Run before a service playlist is merged; a Playlist keeps no static state, so it does nothing. */
	public static void prepare() {
	}

	/** The item at index, null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The current item, null when none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The uri, which is the cache key, of the item at a valid index. */
	public String getUri(int index) {
		return items.get(index).uri;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Moves the cursor on. From no current track it goes to the first; past the last it wraps to
	 * the first with ALL_TRACKS and otherwise goes to -1, so the player stops. With ONE_TRACK an
	 * AUTOMATIC advance stays on the track and a MANUAL one moves on. With SHUFFLE it goes to a
	 * random other track and the list has no end.
	 */
	public void advance(AdvanceMode mode) {
		int size = items.size();
		if (size == 0 || mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			int next = random.nextInt(currentIndex == -1 ? size : size - 1);
			currentIndex = currentIndex == -1 || next < currentIndex ? next : next + 1;
		} else if (currentIndex + 1 < size) {
			currentIndex++;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
	}

	/**
	 * Moves the cursor back in list order, also with SHUFFLE. From no current track it goes to the
	 * last; from the first it wraps to the last with ALL_TRACKS and otherwise stays.
	 */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		}
	}

	/** The index of the first item that matches item, -1 if none. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this uri, -1 if none. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: equal id and folder, so a reloaded copy counts. False for null. */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
	}

	/** This very object, or a playlist that isSameAs this one with matching items in the same order. */
	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist) || !isSameAs((Playlist) object) || ((Playlist) object).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(((Playlist) object).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a Playlist: at once from resource arrays (withTracks) in an activity, or in a
	 * manager's worker from string arrays (expand), which fetches each playlist entry and puts its
	 * streams in its place. cancel() may come from another thread.
	 */
	public static class PlaylistExpander {

		private static final int TIMEOUT_MS = 15000;

		/** The folder key, which becomes Playlist.folder. */
		public String path;
		/** Where the list comes from; build() does not use it. */
		public PlaylistSource source;
		public String id;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Station details that the managers carry from a seed to the list it expands into. */
		public String description, author, link, imageUrl, artworkUrl, downloadFolder, category, language, artist,
						artwork, album, genre, baseUrl, pathPrefix, cacheDir, extension, properties, metadata, settings,
						options, defaultArtist, defaultAlbum, defaultImage, defaultGenre, defaultAlbumArt,
						defaultTrackArtType, creator, image, info, annotation, location;
		public String[] files, titles, descriptions, trackTypes, sourceFiles, sourceTitles, sourceDescriptions,
						sourceTrackTypes, fileSource, titleSource, descriptionSource, typeSource;
		public long startTime, position;
		public int bitrateCap;
		public boolean expandFolders, continuousPlay, shuffle, autoPlay;
		public int currentIndex = -1;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled;

		/** For an activity; the context is not kept, withTracks takes its own. */
		public PlaylistExpander(Context context) {
		}

		/** For a manager: the seed playlist's id and folder. */
		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.path = folder;
		}

		/** Adds a track per row of four parallel string-array resources, as they are. */
		public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] fileRows = resources.getStringArray(files);
			String[] titleRows = resources.getStringArray(titles);
			String[] descriptionRows = resources.getStringArray(descriptions);
			String[] typeRows = resources.getStringArray(types);
			for (int i = 0; i < fileRows.length; i++) {
				add(fileRows[i], titleRows[i], descriptionRows[i], TrackType.of(typeRows[i]));
			}
			return this;
		}

		/**
		 * Adds a track per row; each playlist entry is fetched over HTTP and its streams go in its
		 * place as live tracks. Stops between rows once cancelled. A failed fetch ends the
		 * expansion, and build() then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					TrackType type = TrackType.of(trackTypes[i]);
					if (type == TrackType.PLAYLIST) {
						addStreams(files[i], titles[i], descriptions[i]);
					} else {
						add(files[i], titles[i], descriptions[i], type);
					}
				}
				state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException e) {
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		private void add(String uri, String title, String description, TrackType type) {
			items.add(new AudioItem(uri, title, description, null, null, null, type));
		}

		/** Adds the streams of a .pls or .m3u file, titled by the .pls Title lines when given. */
		private void addStreams(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Keyed by entry number, FileN=/TitleN= in a .pls; an .m3u lists one stream a line.
			Map<String, String> streams = new LinkedHashMap<>();
			Map<String, String> names = new HashMap<>();
			boolean pls = false;
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					int equals = line.indexOf('=');
					String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls && key.startsWith("file")) {
						streams.put(key.substring(4), line.substring(equals + 1).trim());
					} else if (pls && key.startsWith("title")) {
						names.put(key.substring(5), line.substring(equals + 1).trim());
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						streams.put(String.valueOf(streams.size()), line);
					}
				}
			} finally {
				connection.disconnect();
			}
			for (Map.Entry<String, String> stream : streams.entrySet()) {
				String name = names.get(stream.getKey());
				add(stream.getValue(), TextUtils.isEmpty(name) ? title : name, description, TrackType.LIVE);
			}
		}

		/** The playlist, with no current track; null when the expansion failed. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(id, path);
			playlist.items.addAll(items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.description = description; playlist.author = author; playlist.link = link;
			playlist.imageUrl = imageUrl; playlist.artworkUrl = artworkUrl; playlist.downloadFolder = downloadFolder;
			playlist.category = category; playlist.language = language; playlist.artist = artist;
			playlist.artwork = artwork; playlist.album = album; playlist.genre = genre; playlist.baseUrl = baseUrl;
			playlist.pathPrefix = pathPrefix; playlist.cacheDir = cacheDir; playlist.extension = extension;
			playlist.properties = properties; playlist.metadata = metadata; playlist.settings = settings;
			playlist.options = options; playlist.defaultArtist = defaultArtist; playlist.defaultAlbum = defaultAlbum;
			playlist.defaultImage = defaultImage; playlist.defaultGenre = defaultGenre;
			playlist.defaultAlbumArt = defaultAlbumArt; playlist.defaultTrackArtType = defaultTrackArtType;
			playlist.creator = creator; playlist.image = image; playlist.info = info; playlist.annotation = annotation;
			playlist.location = location; playlist.files = files; playlist.titles = titles;
			playlist.descriptions = descriptions; playlist.trackTypes = trackTypes; playlist.sourceFiles = sourceFiles;
			playlist.sourceTitles = sourceTitles; playlist.sourceDescriptions = sourceDescriptions;
			playlist.sourceTrackTypes = sourceTrackTypes; playlist.fileSource = fileSource;
			playlist.titleSource = titleSource; playlist.descriptionSource = descriptionSource;
			playlist.typeSource = typeSource; playlist.startTime = startTime; playlist.position = position;
			playlist.bitrateCap = bitrateCap; playlist.expandFolders = expandFolders;
			playlist.continuousPlay = continuousPlay; playlist.shuffle = shuffle; playlist.autoPlay = autoPlay;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not yet expanding. */
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Loads or saves a playlist in a private file: a first line with the save time in ms, then a
	 * JSON object. load reads only the time, so a stale file is never parsed; getPlaylist parses
	 * the rest. A manager cancels it by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The save time in ms since the epoch, set by load and by save. */
		public long timestamp;
		private Playlist playlist;
		private String filename;

		/** For load. */
		public PlaylistLoader() {
		}

		/** For save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens the file and reads its save time. A missing file throws FileNotFoundException.
		 * Afterwards the loader is PENDING until getPlaylist.
		 */
		public void load(Context context, String filename) throws IOException {
			this.filename = filename;
			setState(LoaderState.RUNNING);
			LoaderState result = LoaderState.FAILED;
			try (BufferedReader reader = open(context)) {
				timestamp = Long.parseLong(reader.readLine());
				result = LoaderState.PENDING;
			} catch (NumberFormatException e) {
				throw new IOException("No save time in " + filename, e);
			} finally {
				setState(result);
			}
		}

		/** Parses the file that load opened; the playlist's player state is Stopped. */
		public Playlist getPlaylist(Context context) throws IOException {
			setState(LoaderState.RUNNING);
			LoaderState result = LoaderState.FAILED;
			try (BufferedReader reader = open(context)) {
				reader.readLine();
				StringBuilder text = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("folder", null));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					loaded.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
							item.optString("description", null), item.optString("album", null),
							item.optString("artist", null), item.optString("year", null),
							TrackType.valueOf(item.getString("type"))));
				}
				loaded.currentIndex = json.getInt("currentIndex");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result = LoaderState.DONE;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				setState(result);
			}
		}

		/** Writes the playlist with the time of now. */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			long now = System.currentTimeMillis();
			try {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("type", item.type.name()));
				}
				String text = now + "\n" + new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
						.put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("items", items);
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
						StandardCharsets.UTF_8)) {
					writer.write(text);
				}
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			timestamp = now;
			setState(LoaderState.DONE);
		}

		private BufferedReader open(Context context) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
		}

		/** A cancel from another thread is kept. */
		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** Ended: saved, parsed, failed or cancelled. False after load, which leaves the parse to come. */
		public boolean isFinished() {
			return state == LoaderState.DONE || state == LoaderState.FAILED || state == LoaderState.CANCELLED;
		}
	}
}
