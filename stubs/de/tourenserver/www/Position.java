/*
 * Stand-in for the scheduling system's SOAP client: a place that geocoding found.
 */
package de.tourenserver.www;

public class Position {
	private double lng;
	private double lat;

	public Position(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public double getLat() {
		return lat;
	}
}
