/*
 * Launches the dashboard and checks that its station list has one row per entry of station_classes
 * and that the first row shows the first station's title. Tapping that row must start the activity
 * named by the first entry.
 */
package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void listsTheStationsByTitleAndATapOpensOne() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView stations = (ListView) dashboard.findViewById(R.id.stations);
		String[] classes = dashboard.getResources().getStringArray(R.array.station_classes);
		assertEquals(classes.length, stations.getCount());
		assertEquals(dashboard.getString(R.string.Radio169871_activity_title), stations.getItemAtPosition(0));
		// The tap is recorded by the shadow rather than started, so the next started activity can
		// be read back.
		stations.performItemClick(null, 0, 0);
		assertEquals(classes[0], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}
}
