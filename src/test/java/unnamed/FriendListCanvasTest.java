/*
 * Checks FriendListCanvas's private buildDetailLines through reflection on a list whose running
 * flag is cleared at once. It covers a person with speed, distance and label, a place missing its
 * latitude, and a place whose long text must wrap.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.mologogo.Mologogo;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The detail lines of the friend list.
 */
public class FriendListCanvasTest {
	static Mologogo app;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
	}

	@Test
	public void detailLines() throws Exception {
		FriendListCanvas list = new FriendListCanvas(app);
		list.running = false;
		// The method is private, so it is fetched by reflection and opened with setAccessible.
		Method build = FriendListCanvas.class.getDeclaredMethod("buildDetailLines", new Class[] {MapPin.class});
		build.setAccessible(true);

		MapPin friend = new MapPin(app);
		friend.username = "bob";
		friend.state = 1;
		friend.latitude = "37.774929";
		friend.longitude = "-122";
		friend.speed = 10;
		friend.distance = "0.5";
		friend.label = "home";
		// Speed 10 comes back as 6.213 mph, the coordinates shortened as listed, and the label in
		// quotes.
		assertArrayEquals(new String[] {"bob", "37.774 lat", "-12 lon", "6.213 mph", "0.5 miles away", "\"home\""},
				(String[]) build.invoke(list, new Object[] {friend}));

		// no speed for places, and no place for a missing coordinate
		MapPin place = new MapPin(app);
		place.username = "Cafe";
		place.state = 2;
		place.text = "Mission St";
		place.longitude = "1.5";
		place.speed = 10;
		assertArrayEquals(new String[] {"Cafe", "Mission St", "no  lat", "1.5 lon"},
				(String[]) build.invoke(list, new Object[] {place}));

		// long text is wrapped at spaces to the screen width
		StringBuffer text = new StringBuffer("words");
		// Grows the text until it is at least twice the screen width, so it needs several wrapped
		// lines.
		while (list.font.stringWidth(text.toString()) < list.getWidth() * 2) {
			text.append(" more words");
		}
		place.text = text.toString();
		String lines[] = (String[]) build.invoke(list, new Object[] {place});
		StringBuffer joined = new StringBuffer(lines[1]);
		// Wrapped lines run from index 1 up to the latitude line. Each must fit in the width less
		// 12 pixels, and joined with single spaces they must rebuild the text exactly.
		for (int i = 2; lines[i].indexOf(" lat") < 0; i++) {
			assertTrue(list.font.stringWidth(lines[i]) <= list.getWidth() - 12);
			joined.append(" ").append(lines[i]);
		}
		assertTrue(joined.toString().equals(text.toString()));
	}
}
