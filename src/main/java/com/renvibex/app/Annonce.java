/*
 * Holds one reported event and, for geolocated events, builds and places its map marker. The first
 * constructor is for entries with a URL and title; it marks the location hidden and sets no
 * coordinates or marker. The second constructor stores a stop, line and coordinates, then builds a
 * marker and adds it to the shared map in BustedAffichage. The marker title carries a JSON object
 * with keys "ligne", "categorie" and "arret", which CustomInfoWindowAdapter parses back when it
 * draws the info window. getDistance measures from the shared current position held in
 * BustedAffichage.
 */
package com.renvibex.app;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class Annonce {

	private String arret;
	private String direction;
	private String commentaire;
	private Marker marker;
	private String bus;
	private boolean estDansLebus;
	private String date;
	Double longitude;
	Double latitude;

	private String categorie;
	private String tag;
	private int imgCategorieId;
	private MarkerOptions markerOption;
	private boolean isHideLocation = false;

	
	/**
	 * Latitude, longitude and marker stay null on this path.
	 */
	public Annonce(String url, String commentaire, String categorie,
			String tag, int imgCategorie, String title, String date) {
		setTag(tag);
		setUrl(url);
		estDansLebus = false;
		this.commentaire = commentaire;
		setCategorie(categorie);
		imgCategorieId = imgCategorie;
		isHideLocation = true;
		setTitle(title);
		this.date = date;
	}

	/**
	 * setMarkerOption has to run after every field is assigned, because it reads bus, direction,
	 * arret, date, categorie, imgCategorieId and both coordinates. bus and direction must be
	 * non-null, since it calls length() on them.
	 */
	public Annonce(String date, boolean isBus, String arret,
			String direction, String commentaire, String bus, Double longitude,
			Double latitude, String categorie, String tag, int imgCategorie) {
		estDansLebus = isBus;
		this.date = date;
		this.arret = arret;
		this.direction = direction;
		this.commentaire = commentaire;
		this.bus = bus;
		this.longitude = longitude;
		this.latitude = latitude;
		setCategorie(categorie);
		imgCategorieId = imgCategorie;
		this.tag = tag;
		setMarkerOption();

	}

	public int getImgCategorieId() {
		return imgCategorieId;
	}

	public MarkerOptions getMarkerOption() {
		return markerOption;
	}

	/**
	 * This rewrites the direction field itself, so getDirection returns the decorated text: "Nord"
	 * becomes "→Nord", and an empty direction becomes " (à l'arrêt)".
	 */
	private void setMarkerOption() {
		String stringElseBus;
		if (bus.length() > 0) {
			stringElseBus = "Ligne " + bus + " :";
		}

		if (direction.length() > 0) {
			direction = "→" + direction;
		} else
			direction = " (à l'arrêt)";

		JSONObject jO = new JSONObject();
		try {
			jO.put("ligne", bus);
			// A date equal to the "instant" string resource is appended as is; any other date gets
			// a "~" prefix. For example, category "Retard" with date "5 min" becomes "Retard ~5
			// min". The info window later splits on that text or on "~" to colour the two parts.
			if (BustedAffichage.mainActivity.getResources().getString(R.string.instant).equals(date))
			jO.put("categorie", categorie + " " + date);
			else
				jO.put("categorie", categorie + " ~" + date);
			jO.put("arret", arret + direction);
			
			

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The title carries the JSON text and the snippet carries the stop plus the decorated
		// direction. imgCategorieId must be a drawable resource id.
		markerOption = new MarkerOptions()
				.position(
						new LatLng(latitude, longitude)).title(jO.toString())
				.snippet(arret + direction)
				.icon(BitmapDescriptorFactory.fromResource(imgCategorieId));

		// Adding the marker to the shared map is a side effect of construction, so
		// BustedAffichage.map must already exist.
		marker = BustedAffichage.map.addMarker(markerOption);
	}

	public String getDate() {
		return date;
	}

	public Marker getMarker() {
		return marker;
	}

	public boolean isEstDansLebus() {
		return estDansLebus;
	}

	public String getArret() {
		return arret;
	}

	public String getDirection() {
		return direction;
	}

	public String getCommentaire() {
		return commentaire;
	}

	public String getBus() {
		return bus;
	}

	public String getCategorie() {
		return categorie;
	}

	/**
	 * An empty category is stored as "Error category".
	 */
	public void setCategorie(String categorie) {
		if (categorie.length() > 0)
			this.categorie = categorie;
		else
			this.categorie = "Error category";
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Uses the haversine formula with an Earth radius of 6371 km to measure from the current
	 * position in BustedAffichage. Under 0.5 km the result is "< 500 m". Under 1 km it is whole
	 * metres, truncated, so 0.8234 km gives "823 m". From 1 km up it is kilometres to two
	 * decimals, so 3.14159 gives "3.14 km".
	 */
	public String getDistance() {
		String distance;

		double R = 6371;
		double dLat = Math.toRadians(latitude - BustedAffichage.latitude);
		double dLon = Math.toRadians(longitude - BustedAffichage.longitude);
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(BustedAffichage.latitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2)
				* Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		Double dist = R * c;

		if (dist < 0.5)
			distance = "< 500 m";
		else if (dist < 1) {
			dist *= 1000;
			distance = dist.intValue() + " m";
		} else
			distance = round(dist, 2).toString() + " km";
		return distance;

	}

	/**
	 * Scales by 10^places, rounds half up with Math.round, then scales back: with 2 places,
	 * 3.14159 becomes 314.159, then 314, then 3.14. Negative places are rejected.
	 */
	public static Double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private String url;

	public boolean isHideLocation() {
		return isHideLocation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String title;
}
