/*
 * Feeds server text through loadData on a fresh LocationCache over the shared emulated app and
 * checks the pins it keeps: parsed fields, skipped duplicates and login messages. After
 * sortLocations it checks the order, colors, visibility, distances and find list, then the
 * highlights after refresh and the keypad lookup of names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.record;

import com.mologogo.Mologogo;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind loading friends: parsing the server's records, sorting, and the find list.
 */
public class LocationCacheTest {
	static Mologogo app;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
	}

	private static LocationCache load(String data) throws Exception {
		LocationCache cache = new LocationCache(app);
		cache.loadData(data);
		return cache;
	}

	@Test
	public void parsesRecords() throws Exception {
		// The leading "|" and the "||" leave empty pieces that give no pin; the hand-written last
		// record has an unknown type and the time "later".
		String data = "|" + record(1, "person", "-122.4", "37.7", 1200000000L, " Bob ", "at^ home\tnow", "work") + "||"
				+ record(1, "place", "W 3", "S 4", 5, "Home", "", null) + "|"
				+ record(1, "person", "0", "0", 6, "Eve", "", null) + "|"
				+ "\"2\",\"bus\",\"1\",\"2\",\"later\",\"Ann\",\"t\"";
		LocationCache cache = load(data);
		// Four records but three pins: Eve repeats Bob's rank 1 and type person, so she is
		// skipped.
		assertEquals(3, cache.size());

		MapPin bob = (MapPin) cache.elementAt(0);
		assertEquals(1, bob.rank);
		assertEquals(1, bob.state);
		assertEquals("-122.4", bob.longitude);
		assertEquals("37.7", bob.latitude);
		// The time is read as seconds and kept as milliseconds, so 1200000000 becomes
		// 1200000000000.
		assertEquals(1200000000000L, bob.createdAt.getTime());
		assertEquals("Bob", bob.username);
		assertEquals("at, home now", bob.text);
		assertEquals("work", bob.label);

		// the same rank with another type is another record
		MapPin home = (MapPin) cache.elementAt(1);
		assertEquals(2, home.state);
		assertEquals("-3", home.longitude);
		assertEquals("-4", home.latitude);
		assertNull(home.label);

		// an unknown type and an unreadable time
		MapPin ann = (MapPin) cache.elementAt(2);
		assertEquals(-1, ann.state);
		assertNull(ann.createdAt);

		// records already held are skipped on the next load too
		cache.loadData(data);
		assertEquals(3, cache.size());
	}

	@Test
	public void systemMessages() throws Exception {
		assertEquals(1, load("welcome back|" + record(1, "person", "1", "2", 3, "Bob", "", null)).size());
		try {
			// A reply of only the quoted word failed throws rather than giving an empty cache.
			load("\"failed\"");
			fail("a failed login must throw");
		}
		catch (Exception e) {
			assertEquals("Login failed", e.getMessage());
		}
	}

	@Test
	public void sortsNewestFirst() throws Exception {
		LocationCache cache = load(record(1, "person", "0", "0", 100, "demo", "", null) + "|"
				+ record(2, "person", "0", "1", 200, "ann", "", null) + "|"
				+ record(3, "person", "0", "0", 300, "demo", "", null) + "|"
				+ record(4, "person", "0", "2", 400, "ann", "", null) + "|"
				+ record(5, "place", "0", "3", 50, "Cafe", "", null) + "|"
				+ "\"6\",\"person\",\"0\",\"4\",\"never\",\"zed\",\"\"");
		cache.sortLocations();
		// Dated people come newest first, 400 down to 100, then the place Cafe although its time
		// 50 is the oldest, then zed, whose time "never" can't be read.
		int ranks[] = {4, 3, 2, 1, 5, 6};
		for (int i = 0; i < ranks.length; i++) {
			assertEquals(ranks[i], ((MapPin) cache.elementAt(i)).rank);
		}

		MapPin ann = (MapPin) cache.elementAt(0);
		MapPin own = (MapPin) cache.elementAt(1);
		MapPin olderAnn = (MapPin) cache.elementAt(2);
		MapPin olderOwn = (MapPin) cache.elementAt(3);
		MapPin zed = (MapPin) cache.elementAt(5);
		// Colors go by user, not by pin: both of ann's pins share colors[1], and both of mine take
		// colors[0].
		assertSame(cache.colors[1], ann.color);
		assertSame(cache.colors[0], own.color);
		assertSame(cache.colors[0], olderOwn.color);
		assertSame(cache.colors[3], zed.color);
		assertSame(ann.color, olderAnn.color);
		// Only each user's newest pin is visible, and of ann's pins only the newest is resolved.
		assertTrue(ann.visible && ann.resolved && own.visible && zed.visible);
		assertFalse(olderAnn.visible || olderAnn.resolved || olderOwn.visible);

		// distances from my newest pin, one degree of latitude is 69.11 miles
		assertNull(own.distance);
		// Measured from my newest pin at latitude 0, latitude 1 gives 69.11, shown as "69.1", and
		// latitude 2 gives 138.22, shown as "138.2".
		assertEquals("69.1", olderAnn.distance);
		assertEquals("138.2", ann.distance);

		// me, then people, then places
		assertEquals(5, cache.foundNames.length);
		assertEquals("me", cache.foundNames[0]);
		assertEquals("Cafe", cache.foundNames[4]);
	}

	@Test
	public void highlightsFollowTheSelectedPin() throws Exception {
		// my pin is selected; the first pin shown is an older pin of ann, whose newest is not shown
		LocationCache cache = load(record(1, "person", "0", "0", 400, "ann", "", null) + "|"
				+ record(2, "person", "0", "0", 350, "ann", "", null) + "|"
				+ record(3, "person", "0", "0", 300, "demo", "", null));
		cache.sortLocations();
		// Ann's newest pin gets -1 on both axes, her older pin 10 and my pin 20.
		int pixels[] = {-1, 10, 20};
		for (int i = 0; i < pixels.length; i++) {
			((MapPin) cache.elementAt(i)).pixelX = pixels[i];
			((MapPin) cache.elementAt(i)).pixelY = pixels[i];
		}
		cache.refresh();
		MapPin own = (MapPin) cache.elementAt(2);
		assertSame(own, cache.showingLocations[0]);
		// There is one index only, and it points at my pin: with my pin selected, neither of ann's
		// pins is highlighted.
		assertEquals(1, cache.highlightedIndices.length);
		assertSame(own, cache.showingLocations[cache.highlightedIndices[0]]);
	}

	@Test
	public void findsNamesByKeypadCode() throws Exception {
		LocationCache cache = load(record(1, "person", "0", "0", 1, "Al B", "", null) + "|"
				+ record(2, "person", "0", "0", 2, "Lou", "", null) + "|"
				+ record(3, "person", "0", "0", 3, "o'neil", "", null) + "|"
				+ record(4, "place", "0", "0", 4, "7 Eleven", "", null));
		cache.sortLocations();
		// Codes are keypad digits with a space as 0: "Al B" is 2, 5, 0, 2, and "7 Eleven" keeps
		// its 7, then 0, E as 3 and l as 5.
		assertEquals("Al B", cache.findName("2502"));
		assertEquals("Lou", cache.findName("56"));
		assertEquals("o'neil", cache.findName("616"));
		assertEquals("7 Eleven", cache.findName("7035"));
		// "6" fits both "me" and "o'neil", and "me" comes back; no name starts with w, x, y, z or
		// 9, so "9" gives null.
		assertEquals("me", cache.findName("6"));
		assertNull(cache.findName("9"));
	}
}
