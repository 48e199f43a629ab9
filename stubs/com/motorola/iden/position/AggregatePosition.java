package com.motorola.iden.position;

/**
 * Stand-in for a fix of the phone's GPS, a device that is not rebuilt here: the values that
 * the fix holds besides its place. A missing value is null.
 */
public class AggregatePosition {
	Integer accuracy;
	Integer heading;
	Integer speed;
	Integer altitude;
	long timeStamp;

	public boolean hasLatLonAccuracy() {
		return accuracy != null;
	}

	public int getLatLonAccuracy() {
		return accuracy.intValue();
	}

	public boolean hasTimeStamp() {
		return true;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public boolean hasTravelDirection() {
		return heading != null;
	}

	public int getTravelDirection() {
		return heading.intValue();
	}

	public boolean hasSpeed() {
		return speed != null;
	}

	public int getSpeed() {
		return speed.intValue();
	}

	public boolean hasSpeedUncertainty() {
		return false;
	}

	public int getSpeedUncertainty() {
		return -1;
	}

	public boolean hasAltitude() {
		return altitude != null;
	}

	public int getAltitude() {
		return altitude.intValue();
	}

	public boolean hasAltitudeUncertainty() {
		return false;
	}

	public int getAltitudeUncertainty() {
		return -1;
	}
}
