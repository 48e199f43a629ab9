package org.microemu.cldc.mposition;

import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.Position2D;
import com.motorola.iden.position.PositionConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's GPS: MicroEmulator's handler of "mposition:" URLs. Each request
 * reads a new fix and the status code (property gps.status, 0 when unset) from the system
 * properties.
 */
public class Connection implements ClosedConnection, PositionConnection {
	private int status;

	public javax.microedition.io.Connection open(String name) {
		return this;
	}

	public AggregatePosition getPosition() {
		status = Integer.parseInt(System.getProperty("gps.status", "0").trim());
		return new Position2D();
	}

	public AggregatePosition getPosition(String criteria) {
		return getPosition();
	}

	public int getStatus() {
		return status;
	}

	public void close() {
	}
}
