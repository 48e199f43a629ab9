/*
 * Checks how MapPin turns hemisphere letters into signed degrees and builds a person pin's age
 * text from createdAt. It also checks the trimmed text of a place pin and the case-blind match of
 * user names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mologogo.Mologogo;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A pin's hemisphere parsing, its age text and the match with my own name.
 */
public class MapPinTest {
	static Mologogo app;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
	}

	@Test
	public void parsesHemispheres() {
		MapPin pin = new MapPin(app);
		// Spaces are trimmed, S and W give a minus sign, a bare number stays as it is, and null
		// stays null.
		String latitudes[][] = {{" N 37.5 ", "37.5"}, {"S 37.5", "-37.5"}, {"12.5", "12.5"}, {null, null}};
		for (int i = 0; i < latitudes.length; i++) {
			pin.setLatitude(latitudes[i][0]);
			assertEquals(latitudes[i][1], pin.latitude);
		}
		String longitudes[][] = {{"W 122.1", "-122.1"}, {"E122.1", "122.1"}, {null, null}};
		for (int i = 0; i < longitudes.length; i++) {
			pin.setLongitude(longitudes[i][0]);
			assertEquals(longitudes[i][1], pin.longitude);
		}
	}

	@Test
	public void textIsAgeForPeople() {
		MapPin pin = new MapPin(app);
		pin.state = 1;
		assertNull(pin.getText());
		long now = System.currentTimeMillis();
		// 1565 minutes is 1440 + 120 + 5, so the text reads 1d 2h 5m; the extra second keeps the
		// age past the whole minute.
		pin.createdAt = new Date(now - 1565 * 60000L - 1000);
		assertEquals("@ 1d 2h 5m ago", pin.getText());
		// An hour count of 0 is left out of the text.
		pin.createdAt = new Date(now - (2 * 1440 + 3) * 60000L - 1000);
		assertEquals("@ 2d 3m ago", pin.getText());
		// Thirty seconds is less than a minute, so the text shows 0m.
		pin.createdAt = new Date(now - 30000);
		assertEquals("@ 0m ago", pin.getText());

		pin.state = 2;
		pin.text = "  Cafe  ";
		assertEquals("Cafe", pin.getText());
		pin.text = "   ";
		assertNull(pin.getText());
	}

	@Test
	public void matchesMyName() {
		MapPin pin = new MapPin(app);
		// The name is trimmed and matches my own name regardless of case.
		pin.setUsername(" DEMO ");
		assertEquals("DEMO", pin.username);
		assertTrue(pin.isOwn);

		MapPin friend = new MapPin(app);
		friend.setUsername("bob");
		assertFalse(friend.isOwn);
		assertTrue(friend.matchesUser("BOB"));
		// The whole name must match, so "bo" is not enough.
		assertFalse(friend.matchesUser("bo"));
	}
}
