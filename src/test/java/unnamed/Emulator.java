package unnamed;

import com.mologogo.Mologogo;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host with the project's JAD, as the README's
 * start command does, with a GPS fix in the system properties. Each test class runs in a JVM
 * of its own (pom.xml), so each gets a freshly started MIDlet.
 */
public final class Emulator {

	public static Mologogo start() throws Exception {
		System.setProperty("gps.latitude", "N 37.7749");
		System.setProperty("gps.longitude", "W 122.4194");
		System.setProperty("gps.cell.latitude", "N 37.7700");
		System.setProperty("gps.cell.longitude", "W 122.4100");
		System.setProperty("gps.speed", "12");
		System.setProperty("gps.heading", "90");
		System.setProperty("gps.altitude", "15");
		System.setProperty("gps.accuracy", "8");
		Headless.main(new String[] {"com.mologogo.Mologogo", "--propertiesjad", "src/main/jad/map.jad", "--appclassloader", "system"});

		long end = deadline(20);
		while (MIDletBridge.getCurrentMIDlet() == null && waiting(end)) {
		}
		Mologogo app = (Mologogo) MIDletBridge.getCurrentMIDlet();
		while (app.mapUpdater == null && waiting(end)) {
		}
		return app;
	}

	public static long deadline(int seconds) {
		return System.currentTimeMillis() + seconds * 1000L;
	}

	// sleeps a moment; false once the deadline has passed
	public static boolean waiting(long deadline) throws InterruptedException {
		Thread.sleep(10);
		return System.currentTimeMillis() < deadline;
	}

	// a record as the server sends it; a null label leaves the eighth field out
	public static String record(int rank, String type, String lon, String lat, long seconds, String name, String text, String label) {
		String line = "\"" + rank + "\",\"" + type + "\",\"" + lon + "\",\"" + lat + "\",\"" + seconds + "\",\"" + name + "\",\"" + text + "\"";
		if (label != null) {
			line = line + ",\"" + label + "\"";
		}
		return line;
	}

	// the colour of one painted pixel, without alpha
	public static int pixel(Image image, int x, int y) {
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
