/*
 * Holds one marker on the map: coordinates as signed decimal strings, a username, RGB colour,
 * pixel position and a display text. The constructor leaves state at -1 and pixels at -1.
 * loadUsername marks the pin as the user's own and sets state 1, which makes getText show the
 * pin's age. AddressLookup builds a search pin with state 2 and the search text instead.
 * setLatitude and setLongitude turn a leading compass letter into a sign.
 */
package unnamed;

import com.mologogo.Mologogo;

import java.util.Date;

// **************************************************************************
// **************************************************************************
// IMPLEMENTATION OF A "MAP PIN"
// **************************************************************************
// **************************************************************************

public final class MapPin {
	// lat/lon coordinates
	public String latitude;

	public String longitude;

	public int accuracy;

	public int altitude;

	public int altitudeUncertainty;

	public int heading;

	public int speed;

	public int speedUncertainty;

	// date when this pin was created
	public Date createdAt;

	/**
	 * Compared without regard to case by setUsername and matchesUser.
	 */
	public String username;

	// distance from me
	public String distance;

	public String label;

	// this pin belongs to the current user
	public boolean isOwn;

	public boolean visible;

	public boolean resolved;

	// pixel coordinates, -1 until set
	public int pixelX;

	public int pixelY;

	public int rank;

	// -1 = uncalculated
	public int state;

	// either the search text or the age of the pin
	public String text;

	/**
	 * Red, green and blue components, in that order.
	 */
	public int color[];

	public int locationType;

	public Mologogo app;

	public MapPin(Mologogo app) {
		this.app = app;
		// State 1 comes from loadUsername, and the address search uses 2; getText treats only 1
		// specially.
		this.state = -1;
		this.locationType = 0;

		this.resolved = false;
		visible = false;
		isOwn	  = false;

		this.color = new int[3];

		this.color[0]	= 255;
		this.color[1]	= 0;
		this.color[2]	= 0;

		// -1 on both axes means no screen position has been worked out yet.
		this.pixelX = -1;
		this.pixelY = -1;
	}

	public void setColor(int color[]) {
		System.out.println(this.username + " sets color " + color[0] + ":" + color[1] + ":" + color[2]);
		this.color = color;
	}

	public void loadUsername() {
		// State 1 switches getText from stored text to the age computed by formatAge.
		this.state 	= 1;
		this.username	= app.getUsername();
		this.isOwn	= true;
	}

	// **************************************************************************
	// get the text for this pin, if there is none, return null
	// **************************************************************************
	public String getText() {
		// For state 1 the text is rebuilt on every call, so the age stays current.
		if (this.state == 1) {
			this.text = formatAge();
		}
		else {
			if (this.text != null) {
				this.text = this.text.trim();
			}
			else {
				if (this.text == null) {
					this.text = "";
				}
			}
		}

		// Empty text, including an own pin without createdAt, is reported as null.
		if (this.text.length() == 0) {
			return null;
		}
		else {
			return this.text;
		}
	}

	public void setDistance(String distance) {
		System.out.println("setDistance gets " + distance);
		
		this.distance = distance;
	}

	// **************************************************************************
	// pretty print the age of this marker
	// **************************************************************************
	private String formatAge() {
		if (this.createdAt != null) {
			StringBuffer buf = new StringBuffer("@ ");

			Date now 	= new Date();
			 
			// Age in whole minutes. For a pin made 1565 minutes ago: minutes 5, hours 26, days 1,
			// houroffset 2, giving "@ 1d 2h 5m ago".
			long age	= (now.getTime() - this.createdAt.getTime()) / 1000 / 60;
			long minutes	= (age % 60);
			long hours	= (age / 60);
			long days 	= (hours / 24); 
			long houroffset	= (hours % 24);

			// A zero day or hour part is left out, but minutes always appear; three minutes gives
			// "@ 3m ago".
			if (days > 0L) {
				buf.append(days);
				buf.append("d ");
			}

			if (houroffset > 0L) {
				buf.append(houroffset);
				buf.append("h ");
			}

			buf.append(minutes);
			buf.append("m ago");

			return buf.toString();
		}
		else {
			return "";
		}
	}

	// **************************************************************************
	// set the username
	// **************************************************************************
	public void setUsername(String username) {
		this.username = username;

		// A null name leaves isOwn as it was.
		if (this.username != null) {
			this.username = this.username.trim();

			String username2 = this.username.toLowerCase();
			String appUsername = app.getUsername();

			if (appUsername != null) {
				appUsername = appUsername.trim();

				// Matching ignores case and surrounding spaces on both names. isOwn is only ever
				// raised here, never cleared.
				if (username2.equals(appUsername.toLowerCase())) {
					this.isOwn = true;
				}
			}
		}
	}

	// **************************************************************************
	// pixel coordinates as an integer array
	// **************************************************************************
	public int[] getPosition() {
		// A new array is returned on each call.
		int coord[] = {pixelX, pixelY};

		return coord;
	}

	// **************************************************************************
	// compare the username
	// **************************************************************************
	public boolean matchesUser(String user) {
		// Case-insensitive only; unlike setUsername, neither side is trimmed.
		user = user.toLowerCase();

		String username2 = this.username.toLowerCase();

		if (username2.equals(user)) {
			return true;
		}

		return false;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;

		try {
			this.latitude = this.latitude.trim();

			// "N 12.5" becomes "12.5" and "S 12.5" becomes "-12.5"; any other text is kept after
			// trimming.
			if (this.latitude.startsWith("N")) {
			
				this.latitude = this.latitude.substring(1, this.latitude.length());
				this.latitude = this.latitude.trim();
			}
			else if (this.latitude.startsWith("S")) {
		
				this.latitude = this.latitude.substring(1, this.latitude.length());
				this.latitude = this.latitude.trim();
				this.latitude = "-" + this.latitude;
			}
		}
		catch (Exception error) {
			// A null argument makes trim throw, so the field ends up null.
			this.latitude = null;
		}
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
		
		try {
			this.longitude = this.longitude.trim();

			// "W 3.2" becomes "-3.2" and "E 3.2" becomes "3.2".
			if (this.longitude.startsWith("W")) {
					this.longitude = this.longitude.substring(1, this.longitude.length());
					this.longitude = this.longitude.trim();
					this.longitude = "-" + this.longitude;
			}
			else if (this.longitude.startsWith("E")) {
				this.longitude = this.longitude.substring(1, this.longitude.length());
				this.longitude = this.longitude.trim();
			}
		}
		catch (Exception error) {
			this.longitude = null;
		}
	}
}
