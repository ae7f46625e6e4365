// Stand-in for Google Maps' SupportMapFragment (the map is a renderer backed by Google Play
// services on a device, which no package serves here): its view is a blank map area, in which
// the stand-in GoogleMap shows a marker's info window.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public GoogleMap getMap() {
		// This is never null here, where Google Maps gave null before the fragment's view existed.
		if (map == null)
			map = new GoogleMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout area = new FrameLayout(getActivity());
		area.setBackgroundColor(0xFFE8EFE0);
		getMap().area = area;
		return area;
	}

	@Override
	public void onResume() {
		super.onResume();
		getMap().resume();
	}
}
