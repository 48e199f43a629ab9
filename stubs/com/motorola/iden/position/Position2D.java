package com.motorola.iden.position;

/**
 * Stand-in for a fix of the phone's GPS, a device that is not rebuilt here: latitude and
 * longitude as the phone gives them ("N 37.7749", "W 122.4194"), and the serving cell's.
 */
public class Position2D extends AggregatePosition {
	String latitude;
	String longitude;
	String cellLatitude;
	String cellLongitude;

	/**
	 * Reads the fix from the system properties named in the README; with no latitude set
	 * there is no fix.
	 */
	public Position2D() {
		latitude = System.getProperty("gps.latitude");
		longitude = System.getProperty("gps.longitude");
		cellLatitude = System.getProperty("gps.cell.latitude");
		cellLongitude = System.getProperty("gps.cell.longitude");
		accuracy = number("gps.accuracy");
		heading = number("gps.heading");
		speed = number("gps.speed");
		altitude = number("gps.altitude");
		timeStamp = System.currentTimeMillis();
	}

	private static Integer number(String name) {
		String value = System.getProperty(name);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	public boolean hasLatLon() {
		return latitude != null && longitude != null;
	}

	// the format argument is ignored: the value is returned as the phone gives it
	public String getLatitude(int format) {
		return latitude;
	}

	public String getLongitude(int format) {
		return longitude;
	}

	public boolean hasServingCellLatLon() {
		return cellLatitude != null && cellLongitude != null;
	}

	public String getServingCellLatitude(int format) {
		return cellLatitude;
	}

	public String getServingCellLongitude(int format) {
		return cellLongitude;
	}
}
