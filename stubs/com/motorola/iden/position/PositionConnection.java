package com.motorola.iden.position;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's GPS connection, a device that is not rebuilt here. Connector.open
 * ("mposition:...") gives one; org.microemu.cldc.mposition.Connection implements it.
 */
public interface PositionConnection extends Connection {

	public AggregatePosition getPosition();

	public AggregatePosition getPosition(String criteria);

	// 0 when the last request went through; -2, -4 and -5 are failures
	public int getStatus();
}
