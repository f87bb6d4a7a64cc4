/*
 * Fills a list with the station titles from resources and opens, on a tap, the activity whose
 * class name has the same position in the station_classes array.
 */
package com.mivorio.dev616791.app601152;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the stations by title, in number order; a tap opens the station.
 */
public class Dashboard extends MivorioActivity implements AdapterView.OnItemClickListener {

	private String[] stationClasses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// Kept so that a tap's list position can be turned into a class name; the two string
		// arrays must list their stations in the same order.
		stationClasses = getResources().getStringArray(R.array.station_classes);
		ListView stations = (ListView) findViewById(R.id.stations);
		stations.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.station_titles)));
		stations.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A titles array longer than station_classes would throw here for the extra rows.
		startActivity(new Intent().setClassName(this, stationClasses[position]));
	}
}
