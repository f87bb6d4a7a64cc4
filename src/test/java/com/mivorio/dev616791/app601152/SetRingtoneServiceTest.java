/*
 * Runs SetRingtoneService once with an asset track and the notification type, then checks three
 * results: the default notification uri, the row inserted into the media provider, and the
 * broadcast the service sends. onHandleIntent is called directly, so the work finishes on the test
 * thread. The main looper is then idled so the queued local broadcast reaches the receiver before
 * the assertions run.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of the service's action and extra names, so each key is this string plus a suffix
	 * such as RINGTONE_SET.
	 */
	private static final String P = "com.mivorio.dev616791.app601152.SetRingtoneService.";

	/** The device's media provider: keeps inserted rows and answers their MIME type, without which RingtoneManager ignores the uri. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Inserted values in insert order; a row's id is its position plus one.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the count after adding, so the first insert gives id 1 and the second
			// gives id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Maps the id back to its row, so id 2 reads the MIME type of rows.get(1).
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setsAnAssetAsNotificationSound() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Registering under the media authority makes MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
		// resolve to this provider.
		MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
		List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);

		Intent intent = new Intent(ctx, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem("chime.mp3", "Chime", null, null, null, null, TrackType.ASSET))
				.putExtra(P + "AUDIO_FOLDER", "Radio169872/radio_playlist_601152_616791_169872")
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// received list would still be empty.
		shadowOf(Looper.getMainLooper()).idle();

		// The single insert got id 1, so the new default must be that row's uri.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
		ContentValues row = media.rows.get(0);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The DATA column must name a file that the service wrote bytes into.
		assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
		assertEquals(1, received.size());
	}
}
