// Stand-in for Google Maps' UiSettings: the stand-in map has no gestures or buttons to set.
package com.google.android.gms.maps;

public class UiSettings {

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
