/*
 * Checks the Up button of the app's base screen. A screen whose parent is reachable starts that
 * parent with CLEAR_TOP and finishes. A screen with no reachable parent only finishes.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	/** A screen whose parent is the first class of its array that the app has. */
	public static class Child extends MivorioActivity {
		@Override
		public String[] getParentClassNamesArray() {
			return new String[] { Dashboard.class.getName() };
		}

		@Override
		protected boolean isParentReachable() {
			// Reachability is left to ParentChecker, the same check the second test runs directly
			// on the dashboard.
			return new ParentChecker().isReachable(this, "material");
		}
	}

	@Test
	public void upLeadsToTheParentAndFinishes() {
		Child child = Robolectric.buildActivity(Child.class).setup().get();
		shadowOf(child).clickMenuItem(android.R.id.home);
		Intent next = shadowOf(child).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP brings back an existing parent instead of stacking a new one, as Device's
		// activity handling does.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(child.isFinishing());
	}

	@Test
	public void upWithoutAParentInTheAppOnlyFinishes() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// The dashboard has no parent the checker can reach, so Up must start nothing.
		assertFalse(new MivorioActivity.ParentChecker().isReachable(dashboard, "material"));
		shadowOf(dashboard).clickMenuItem(android.R.id.home);
		assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
		assertTrue(dashboard.isFinishing());
	}
}
