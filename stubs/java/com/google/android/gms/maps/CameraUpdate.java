// Stand-in for Google Maps' CameraUpdate: a new camera position, or bounds to centre on.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}

	CameraPosition apply(CameraPosition current) {
		if (position != null)
			return position;
		// The zoom stays as it was, where Google Maps zooms to fit the bounds.
		return new CameraPosition(bounds.getCenter(), current.zoom);
	}
}
