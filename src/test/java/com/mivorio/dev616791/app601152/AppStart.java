/*
 * Runs the app as an interactive text session under Robolectric: after starting the device and
 * binding its services it launches Dashboard, prints the screen as text, then reads one command
 * per line from standard input until "quit", end of input or the app closing. Each command acts on
 * the current activity, its showing dialog, or the context menu kept in the contextMenu field, and
 * the device then idles so posted work runs before the next print. print lists the views, showing
 * dialogs, the open context menu, intents sent to other apps and the newest toast. device.stop
 * runs in the finally block however the loop ends.
 */
package com.mivorio.dev616791.app601152;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The start: runs the app under Robolectric as a phone would. It launches the launcher, prints
 * what the screen shows, then reads commands from standard input (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final Device device = new Device();
	/**
	 * The context menu opened by "long", or null; print lists it and pick uses it before any
	 * dialog or options menu, and "menu", "back" and a pick from it clear it.
	 */
	private ContextMenu contextMenu;
	/**
	 * How many toasts have been printed so far; when several toasts show during one command, only
	 * the text of the latest is printed.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		device.start();
		device.bindServices();
		try {
			device.launch(Dashboard.class);
			print();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			// A null line means standard input has ended, which ends the session just as "quit"
			// does.
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				if (line.equals("quit")) {
					break;
				}
				System.out.println("> " + line);
				// A failed command, such as an unknown text, a missing row or a number that does
				// not parse, is printed with a "!" and the session goes on.
				try {
					command(line);
				} catch (RuntimeException e) {
					System.out.println("! " + e);
				}
				if (device.closed()) {
					System.out.println("--- the app is closed");
					break;
				}
				print();
			}
		} finally {
			device.stop();
		}
	}

	private void command(String line) throws Exception {
		// Splits at the first space only, so "tap Play all" gives the argument "Play all"; a
		// command with no space gives the argument "".
		String[] parts = line.split(" ", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		Activity activity = device.current();
		switch (parts[0]) {
		case "tap":
			// A list item is matched first, even off screen; only when no list holds the text is a
			// visible view looked up by its text or id name.
			if (!tapListRow(activity.getWindow().getDecorView(), arg)) {
				tap(find(activity, arg));
			}
			break;
		case "long":
			// The argument is a row position and throws NumberFormatException when it is not a
			// number.
			contextMenu = device.contextMenu(row(activity, Integer.parseInt(arg)));
			break;
		case "menu":
			contextMenu = null;
			break;
		case "pick":
			pick(activity, arg);
			break;
		case "up":
			shadowOf(activity).clickMenuItem(android.R.id.home);
			break;
		case "back":
			// As on a phone, Back closes the context menu or the dialog first.
			if (contextMenu != null) {
				contextMenu = null;
			} else if (showingDialog() != null) {
				showingDialog().onBackPressed();
			} else {
				device.back();
			}
			break;
		case "wait":
			// With no argument, waits 1000 ms.
			device.settle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
			break;
		case "shot":
			View root = activity.getWindow().getDecorView().getRootView();
			// The bitmap takes the root view's laid-out size and is saved as screen.png in the
			// working directory unless a file name is given.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(arg.isEmpty() ? "screen.png" : arg)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		default:
			System.out.println("commands: tap TEXT|ID, long ROW, menu, pick ENTRY, up, back, wait [MS], shot [FILE], quit");
		}
		// Runs after every command, the unknown ones too, so the menu read just below and the
		// print that follows see the settled screen.
		device.idle();
		if (parts[0].equals("menu")) {
			printMenu(options(activity));
		}
	}

	/** Picks an entry of the open context menu, else of the showing dialog, else of the options menu. */
	private void pick(Activity activity, String text) {
		if (contextMenu != null) {
			MenuItem item = item(contextMenu, text);
			contextMenu = null;
			activity.onContextItemSelected(item);
			return;
		}
		Dialog dialog = showingDialog();
		if (dialog != null) {
			tap(find(dialog.getWindow().getDecorView(), text));
			return;
		}
		Menu menu = options(activity);
		menu.performIdentifierAction(item(menu, text).getItemId(), 0);
	}

	private static MenuItem item(Menu menu, String text) {
		for (int i = 0; i < menu.size(); i++) {
			// Titles match ignoring case, and the first match wins.
			if (String.valueOf(menu.getItem(i).getTitle()).equalsIgnoreCase(text)) {
				return menu.getItem(i);
			}
		}
		throw new IllegalArgumentException("no entry " + text);
	}

	private static Menu options(Activity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// A screen whose layout has a toolbar keeps its menu there; any other screen uses the menu
		// Robolectric records for the activity.
		return toolbar != null ? toolbar.getMenu() : shadowOf(activity).getOptionsMenu();
	}

	private static View row(Activity activity, int position) {
		// Takes the first shown list, depth first; with no list on screen, neither branch below
		// matches and "no row" is thrown.
		View list = first(activity.getWindow().getDecorView(),
				view -> view instanceof RecyclerView || view instanceof AbsListView);
		ViewGroup group = (ViewGroup) list;
		if (list instanceof RecyclerView) {
			// Gives no holder for a position that is not laid out, which also ends in "no row".
			RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
			if (holder != null) {
				return holder.itemView;
			}
		} else if (list instanceof AdapterView) {
			// Only the visible rows are children, so the position is made relative: with row 3
			// first on screen, position 5 is child 2.
			return group.getChildAt(position - ((AdapterView<?>) list).getFirstVisiblePosition());
		}
		throw new IllegalArgumentException("no row " + position);
	}

	/** The dialog on top if it shows, else null. */
	private static Dialog showingDialog() {
		// Only the latest dialog is checked, so an older one still showing counts as none.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** A visible view by its text or the name of its id. */
	private static View find(Activity activity, String key) {
		// The dialog is searched first because it covers the activity; only when it holds no match
		// does the search fall back to the activity, which throws when nothing matches.
		Dialog dialog = showingDialog();
		if (dialog != null) {
			View view = findOrNull(dialog.getWindow().getDecorView(), key);
			if (view != null) {
				return view;
			}
		}
		return find(activity.getWindow().getDecorView(), key);
	}

	private static View find(View root, String key) {
		View view = findOrNull(root, key);
		if (view == null) {
			throw new IllegalArgumentException("nothing shows " + key);
		}
		return view;
	}

	private static View findOrNull(View root, String key) {
		// The id name must match exactly, while a TextView's trimmed text matches ignoring case;
		// since && binds tighter than ||, an id match counts for any kind of view.
		return first(root, view -> key.equals(idName(view)) || view instanceof TextView
				&& key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim()));
	}

	/** The first shown view in the tree, depth first, that passes the test, or null. */
	private static View first(View view, java.util.function.Predicate<View> test) {
		// A view that is not shown ends its branch, so nothing inside a hidden parent is ever
		// returned.
		if (!view.isShown()) {
			return null;
		}
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = first(group.getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row of a list whose item reads the text, scrolled into view or not. */
	private static boolean tapListRow(View root, String text) {
		// The item's string is matched rather than a row view, so rows scrolled off screen can be
		// tapped; the click is made with a null view.
		View found = first(root, view -> view instanceof AdapterView && rowOf((AdapterView<?>) view, text) >= 0);
		if (found == null) {
			return false;
		}
		AdapterView<?> list = (AdapterView<?>) found;
		int position = rowOf(list, text);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return true;
	}

	private static int rowOf(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the view: a list row through its list, else the view or its nearest clickable parent. */
	private static void tap(View view) {
		// Walks up from the view to its first ancestor that is either a list row or clickable;
		// when neither is found the tap does nothing.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
	}

	private void print() {
		Activity activity = device.current();
		System.out.println("=== " + activity.getClass().getSimpleName());
		printView(activity.getWindow().getDecorView(), "");
		// The set drops repeat entries of one dialog while keeping the order in which they were
		// shown.
		for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
			if (dialog.isShowing()) {
				System.out.println("--- dialog");
				printView(dialog.getWindow().getDecorView(), "");
			}
		}
		if (contextMenu != null) {
			System.out.println("--- context menu");
			printMenu(contextMenu);
		}
		for (android.content.Intent sent : device.sentOut) {
			System.out.println("--- sent to another app: " + sent.getAction() + " " + sent.getExtras());
		}
		// Cleared once printed, so each sent intent is reported once.
		device.sentOut.clear();
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void printMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("  * " + menu.getItem(i).getTitle());
			}
		}
	}

	private static void printView(View view, String row) {
		if (!view.isShown()) {
			return;
		}
		// A list's items are printed by their toString, off-screen ones too, and its child views
		// are skipped.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("row " + i + ": " + list.getItemAtPosition(i));
			}
			return;
		}
		if (view.getParent() instanceof RecyclerView) {
			// The row label is passed down so every text under this item is prefixed with the
			// item's adapter position.
			row = "row " + indexInList(view) + ": ";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(row + (view instanceof Button ? "[" + text + "]" : text));
			}
		} else if (view instanceof ImageView && view.isClickable()) {
			String name = idName(view);
			// A clickable image has no text, so it is labelled by its id name or, failing that,
			// its content description.
			System.out.println(row + "[" + (name.isEmpty() ? view.getContentDescription() : name) + "]");
		} else if (view instanceof SeekBar) {
			System.out.println(row + "seek " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printView(group.getChildAt(i), row);
			}
		}
	}

	private static int indexInList(View view) {
		return ((RecyclerView) view.getParent()).getChildAdapterPosition(view);
	}

	private static String idName(View view) {
		// A view without an id has no name; the lookup below also fails for ids that are not
		// resources, which likewise gives "".
		if (view.getId() == View.NO_ID) {
			return "";
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
