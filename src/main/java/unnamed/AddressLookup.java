package unnamed;

import com.mologogo.Mologogo;

import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//**************************************************************************
//**************************************************************************
//* AddressLookup.java - look up the coordinates of an address
//**************************************************************************
//**************************************************************************

public final class AddressLookup implements Runnable {
	// the application
	public Mologogo app;

	// the search text, with '+' for each space
	public String query;

	// our internal thread
	public Thread thread;

	// are we still running
	public boolean running;

	// are we still loading results from the web server
	public boolean lookupActive;

	// instance of the http connection
	public HttpConnection connection;

	// input from the remote host
	public DataInputStream input;

	// number of searches
	public int searchCount;

	/**
	 * Spaces become '+' for the query; with no search string no thread starts and lookupActive
	 * stays false.
	 */
	public AddressLookup(Mologogo app) {
		this.app = app;
		this.lookupActive = false;

		this.searchCount = 0;

		this.query = app.searchString;

		this.running = true;

		if (this.query != null) {
			this.query = this.query.trim();
			this.query = this.query.replace(' ', '+');

			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public void run() {
		try {
			String baseUrl = null;

			int codes[] = {
					76711, 77363, 76851, 77615, 77561, 77294, 76910, 77494, 76470, 76598,
					76653, 77222, 77361, 77600, 76725, 77096, 77619, 77496, 76972, 77614,
					76717, 77098, 77604, 77112, 76653, 77346, 76590, 77612, 77294, 76966,
					76593, 76960, 77621, 76840, 77619, 77368, 77294, 77100, 76462, 77485,
					76714, 77348, 76472, 77166, 77240, 76576, 77223, 76846, 77486, 76588,
					76832, 76719, 77234, 76702, 77355, 76718, 77486, 76970, 76852, 76463,
					77549, 76841, 77362, 77231, 76926, 77088, 77347, 77308 
			};

			baseUrl = this.app.decodeString(codes);

			// The search text is appended to the decoded base, percent-encoded.
			String encodedUrl = baseUrl + encodeQuery(this.query); 
			
			System.out.println(encodedUrl);

			String returnString = null;

			byte returnStringBytes[] = null;

			this.lookupActive = true;

			// Polls every 3 seconds until the shared socket flag clears; this thread clears it
			// again on success and on failure.
			while (Mologogo.socketInUse()) {
				Thread.sleep(3000);
				System.out.println("address thread waiting for sockets to clear");
			}

			Mologogo.setSocketInUse(true);

			this.connection = (HttpConnection) Connector.open(encodedUrl);

			this.input = new DataInputStream(connection.openInputStream());

			int i = 0;
			int x = 1;
			// number of bytes read so far
			int count = 0;

			while ((i = this.input.read()) > -1 && this.running) {
				// grow the buffer in 1024 byte blocks
				if (count % 1024 == 0) {
					byte temp[] = returnStringBytes;

					returnStringBytes = new byte[1024 * x];

					if (temp != null) {
						System.arraycopy(temp, 0, returnStringBytes, 0, 1024 * (x - 1));
					}

					temp = null;

					x++;
				}

				returnStringBytes[count] = (byte) i;
				count++;
			}

			byte temp[] = returnStringBytes;
			returnStringBytes = new byte[count];
			System.arraycopy(temp, 0, returnStringBytes, 0, count);

			temp = null;

			this.input.close();

			this.connection.close();

			Mologogo.setSocketInUse(false);

			this.connection = null;
			this.input 	= null;

			System.gc();

			System.out.println("address string byte array is " + returnStringBytes.length);

			returnString = new String(returnStringBytes);

			returnStringBytes = null;

			System.out.println(returnString);

			returnString = returnString.trim();

			// Replies starting with NO, 0 or null go to the catch block and are shown as not
			// found.
			if (returnString.startsWith("NO") || returnString.startsWith("0") || returnString.startsWith("null")) {
				throw new Exception("No address");
			}
			else {
				// the reply has the form lat|lon
				int separator = returnString.indexOf("|");

				// A reply without '|' makes substring throw, which is also reported as not found.
				String lat = returnString.substring(0, separator);
				String lon = returnString.substring(separator + 1, returnString.length());

				this.searchCount++;

				MapPin pin = new MapPin(this.app);

				// Searches are numbered per lookup object, and followFriend gets the same name the
				// pin was added under.
				String user = "Search " + this.searchCount;

				pin.setUsername(user);
				pin.text = this.query.replace('+', ' ');

				pin.setLatitude(lat);
				pin.setLongitude(lon);

				pin.resolved = true;

				pin.createdAt = new Date();
				// State 2 keeps getText returning the search text rather than an age.
				pin.state = 2;

				app.getLocationService().addLocation(pin);

				app.followFriend(user);
			}
		}
		catch (Exception error) {
			// the connection is closed on a failed read too
			try {
				if (this.input != null) {
					this.input.close();
				}
				if (this.connection != null) {
					this.connection.close();
				}
			}
			catch (Exception closeError) {
				closeError.printStackTrace();
			}
			// Clearing the flag here lets other threads waiting for the socket go on after a
			// failed lookup.
			Mologogo.setSocketInUse(false);
			error.printStackTrace();

			app.showAlert(app.searchString + " cannot be found!");
		}

		this.lookupActive = false;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of the search text, except letters, digits, "-_.*" and the
	 * '+' that stands for a space.
	 */
	private static String encodeQuery(String text) throws Exception {
		byte bytes[] = text.getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "+-_.*".indexOf(b) > -1) {
				out.append((char) b);
			}
			else {
				out.append('%');
				out.append(Integer.toHexString(0x100 + b).substring(1).toUpperCase());
			}
		}
		return out.toString();
	}
}
