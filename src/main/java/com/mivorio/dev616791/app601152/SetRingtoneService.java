package com.mivorio.dev616791.app601152;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes one track the default ringtone, notification or alarm sound: copies it into the public
 * directory of that type, adds it to the MediaStore and broadcasts RINGTONE_SET, or ERROR when any
 * step fails. The user is told by a toast, since the stations' receivers do nothing.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev616791.app601152.SetRingtoneService.";
	private static final String[] SOUND_COLUMNS = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		String directory;
		String column;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		default:
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// A row left from an earlier copy to the same path is dropped, so the path is listed once.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			for (String soundColumn : SOUND_COLUMNS)
				values.put(soundColumn, soundColumn.equals(column));
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("MediaStore refused " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast("RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			broadcast("ERROR");
		}
	}

	/** The asset under the playlist folder, or the file at the item's URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		return HttpFetcher.open(item.uri, null, null, 15000, 30000).getInputStream();
	}

	/** Sends PREFIX + action locally. */
	private void broadcast(String action) {
		Intent intent = new Intent(PREFIX + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
