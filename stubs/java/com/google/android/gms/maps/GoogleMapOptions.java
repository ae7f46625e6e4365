// Stand-in for Google Maps' GoogleMapOptions: a builder that the stand-in map does not read.
package com.google.android.gms.maps;

public class GoogleMapOptions {

	public GoogleMapOptions mapType(int mapType) {
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		return this;
	}

	public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
		return this;
	}
}
