package com.mivorio.dev616791.app601152;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone's part that Robolectric leaves out: it runs the app's started and bound services,
 * starts the activities the app starts, finishes the ones it finishes, and lets the decoder
 * open every data source. Used by the tests and the start.
 */
public class Device {

	/** How long the decoder reports each track to be. */
	public static final int TRACK_MILLIS = 60000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Intents the app sent to other apps, such as a share. */
	public final List<Intent> sentOut = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private final java.util.Set<String> bound = new java.util.HashSet<>();
	private int startId;
	private RadioServer server;

	public Device() {
		// Each test is a fresh start of the app's process: its statics begin empty.
		clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		clearStatic(AudioService.class, "instance");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
	}

	/** Starts the stand-in radio server on its configured port. */
	public void start() throws java.io.IOException {
		server = RadioServer.start(RadioServer.port());
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Has the decoder report these tags for the URL, or with a null URL for every file opened by
	 * descriptor (the app's assets).
	 */
	public void tags(String url, String title, String artist, String album, String year) {
		if (url == null) {
			url = "asset";
			org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		}
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(url,
				android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(url,
				android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(url,
				android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(url,
				android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Ends the services that are still running, as the phone does when the app goes away. */
	public void destroy() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/** Long-presses the view and returns the context menu it raises. */
	public android.view.ContextMenu contextMenu(android.view.View view) {
		com.android.internal.view.menu.ContextMenuBuilder menu =
				new com.android.internal.view.menu.ContextMenuBuilder(current());
		view.createContextMenu(menu);
		return menu;
	}

	/** Starts the activity as the launcher would, and settles. */
	public <T extends Activity> T launch(Class<T> activityClass) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		activities.add(controller);
		idle();
		return controller.get();
	}

	/** The activity on top. */
	public Activity current() {
		return activities.get(activities.size() - 1).get();
	}

	/** Whether the last activity has finished: the app is closed. */
	public boolean closed() {
		return activities.isEmpty();
	}

	/** Lets bindService with this intent reach the service, created now if it isn't running. */
	public <T extends Service> T bindable(Class<T> serviceClass, Intent intent) {
		T service = service(serviceClass);
		bound.add(serviceClass.getName());
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), binder);
		return service;
	}

	/** Lets the screens bind the player, and the player bind the cache service, as they ask to. */
	public void bindServices() {
		String prefix = "com.mivorio.dev616791.app601152.";
		bindable(AudioCacheService.class, new Intent(prefix + "AudioCache.action.START", null, app,
				AudioCacheService.class));
		bindable(AudioService.class, new Intent(prefix + "audio.action.START", null, app, AudioService.class));
	}

	/** The running instance of the service, created if it isn't running. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Runs the main looper and the services and activities the app started until all is quiet. */
	public void idle() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startServices() | followActivities();
		}
	}

	/** Lets the given time pass, on the app's clock and for its worker threads. */
	public void settle(long millis) {
		for (long passed = 0; passed < millis; passed += 20) {
			idle();
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		idle();
	}

	/** Idles until the condition holds, or fails after the timeout. */
	public void waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(20);
			idle();
		}
	}

	/** Presses Back on the activity on top. */
	public void back() {
		current().onBackPressed();
		idle();
	}

	private boolean startServices() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started = true;
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(serviceClass);
				lastStartIds.put(serviceClass.getName(), ++startId);
				services.get(serviceClass.getName()).withIntent(intent).startCommand(0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (String name : new ArrayList<>(services.keySet())) {
			ServiceController<? extends Service> controller = services.get(name);
			Integer last = lastStartIds.get(name);
			// stopSelf(startId) ends the service only when no later start has come in.
			int stopId = shadowOf(controller.get()).getStopSelfId();
			if (!bound.contains(name) && shadowOf(controller.get()).isStoppedBySelf()
					&& (stopId == 0 || last != null && stopId == last)) {
				services.remove(name);
				controller.destroy();
			}
		}
		return started;
	}

	private boolean followActivities() {
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			changed = true;
			if (next.getComponent() == null) {
				sentOut.add(next);
				continue;
			}
			String name = next.getComponent().getClassName();
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(name) >= 0) {
				while (activities.size() > indexOf(name) + 1) {
					activities.remove(activities.size() - 1).pause().stop().destroy();
				}
				activities.get(activities.size() - 1).restart().resume();
				continue;
			}
			try {
				Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
				activities.get(activities.size() - 1).pause().stop();
				activities.add(Robolectric.buildActivity(activityClass, next).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				changed = true;
				activities.remove(i);
				boolean top = i == activities.size();
				if (top) {
					controller.pause();
				}
				controller.stop().destroy();
				if (top && i > 0) {
					activities.get(i - 1).restart().resume();
				}
			}
		}
		return changed;
	}

	private int indexOf(String activityClassName) {
		for (int i = 0; i < activities.size(); i++) {
			if (activities.get(i).get().getClass().getName().equals(activityClassName)) {
				return i;
			}
		}
		return -1;
	}

	private static void clearStatic(Class<?> type, String field) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
