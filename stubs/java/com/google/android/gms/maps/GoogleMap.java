// Stand-in for Google Maps' GoogleMap (a renderer backed by Google Play services on a device):
// it keeps its markers until clear, keeps the camera position, activates the location source
// once my-location is enabled and the map is shown, and shows a marker's info window in the
// map's area. It draws no tiles.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindowAdapter infoWindowAdapter;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean resumed;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	FrameLayout area;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		if (area != null)
			area.removeAllViews();
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
		activateLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		activateLocation();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void animateCamera(CameraUpdate update) {
		// This moves at once, where Google Maps animates over time.
		camera = update.apply(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Called by a marker: the adapter's window, else its contents, fills the map's area. */
	public void showInfoWindow(Marker marker) {
		// Without an adapter nothing shows here, where Google Maps shows a default window with the
		// title and snippet.
		if (infoWindowAdapter == null || area == null)
			return;
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null)
			window = infoWindowAdapter.getInfoContents(marker);
		area.removeAllViews();
		// If both return null the area stays empty, where Google Maps falls back to its default
		// window.
		if (window != null)
			area.addView(window);
	}

	void resume() {
		resumed = true;
		activateLocation();
	}

	private void activateLocation() {
		if (resumed && myLocationEnabled && locationSource != null)
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				public void onLocationChanged(Location location) {
					// The stand-in draws no my-location dot.
				}
			});
	}
}
