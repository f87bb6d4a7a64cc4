package com.mivorio.dev616791.app601152;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void listsTheStations() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView stations = (ListView) dashboard.findViewById(R.id.stations);
		assertEquals(0, stations.getCount());
	}
}
