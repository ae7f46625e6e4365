/*
 * Holds one dataset's values, which the constructor sets once and the getters hand back unchanged;
 * nothing here parses or checks them.
 */
package com.renvibex.app;

/**
 * One city's dataset as listed by the server: where its stops database, alerts and categories
 * are, its version and its centre.
 */
public class Datasets {

	private String city;
	private String urlSQLite;
	private String urlAlert;
	private String version;
	private String id;
	/**
	 * Latitude and longitude stay as the text they were given; nothing here turns them into
	 * numbers.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Boxed Double, so it may be null; getDistance returns it as it is.
	 */
	private Double distance;
	private String categorieUrl;

	/**
	 * Each argument is stored in the field of its name, latitude before longitude, and a swapped
	 * pair would go unnoticed because both are strings.
	 */
	public Datasets(String name, String city, String urlSQLite, String urlAlert,
			String version, String id, String latitude, String longitude,
			Double distance, String categorieUrl) {
		this.city = city;
		this.urlSQLite = urlSQLite;
		this.urlAlert = urlAlert;
		this.version = version;
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.categorieUrl = categorieUrl;
	}

	public String getCity() {
		return city;
	}

	public Double getDistance() {
		return distance;
	}

	public String geturlSQLite() {
		return urlSQLite;
	}

	public String getVersion() {
		return version;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getUrlAlert() {
		return urlAlert;
	}

	public String getId() {
		return id;
	}

	public String getCategorieUrl() {
		return categorieUrl;
	}
}
