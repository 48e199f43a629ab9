package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Emulator.deadline;
import static unnamed.Emulator.pixel;
import static unnamed.Emulator.record;
import static unnamed.Emulator.waiting;

import com.mologogo.Mologogo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/jobs.md, in that order, on one MIDlet started as the program starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Seconds since the epoch; each record's age below is NOW minus a fixed number of seconds.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;

	// what the server would send: four people (one twice, one far away), a place and traffic
	static final String RECORDS =
			record(1, "person", "-122.4194", "37.7749", NOW - 60, "alice", "", null) + "|" +
			record(2, "person", "-122.4180", "37.7760", NOW - 120, "bob", "walking", "home soon") + "|" +
			record(3, "person", "-122.4190", "37.7745", NOW - 3600, "alice", "", null) + "|" +
			record(4, "place", "-122.4200", "37.7740", NOW - 7200, "Cafe", "Cafe^ Mission St", "coffee") + "|" +
			record(5, "traffic", "-122.4190", "37.7755", NOW - 300, "Accident", "two lanes closed", null) + "|" +
			record(6, "person", "-122.4185", "37.7752", NOW - 30, "demo", "", null) + "|" +
			record(7, "person", "-74.0060", "40.7128", NOW - 90, "carol", "", null);

	static Mologogo app;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
	}

	private static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/**
	 * Calls keyPressed directly on the test thread, one key after another, bypassing the
	 * emulator's event queue.
	 */
	private static void press(MapCanvas map, int keys[]) {
		for (int i = 0; i < keys.length; i++) {
			map.keyPressed(keys[i]);
		}
	}

	private static void press(SplashCanvas splash, int keys[]) {
		for (int i = 0; i < keys.length; i++) {
			splash.keyPressed(keys[i]);
		}
	}

	// screens change on the emulator's event thread
	private static void waitForScreen(Displayable screen) throws Exception {
		// Polls for up to five seconds, then asserts, so a timeout fails showing the screen that
		// was current.
		long end = deadline(5);
		while (current() != screen && waiting(end)) {
		}
		assertSame(screen, current());
	}

	// waits until the map loader has placed the pins and shown the map
	private static void waitForMap() throws Exception {
		// All four conditions must clear: no refresh queued, loader idle, map built and map shown.
		// Anything still pending after 20 seconds makes the assert fail.
		long end = deadline(20);
		while ((app.mapUpdater.refreshPending || app.mapUpdater.running || app.mapScreen == null || current() != app.mapScreen) && waiting(end)) {
		}
		assertSame(app.mapScreen, current());
	}

	// paints the map into an image while another screen is shown, so that only this paint runs
	private static Image paintMap() throws Exception {
		Display.getDisplay(app).setCurrent(app.splashScreen);
		Thread.sleep(300);
		app.mapScreen.needsRedraw = true;
		app.mapScreen.blanked = false;
		// Sets needsRedraw and clears blanked, then paints once into an off-screen image the size
		// of the canvas.
		Image image = Image.createImage(app.mapScreen.getWidth(), app.mapScreen.getHeight());
		app.mapScreen.paint(image.getGraphics());
		return image;
	}

	@Test
	public void job01Start() throws Exception {
		// Checks what startApp built. The splash's second message is the build line from
		// MIDlet-Version, and the third is the memory line.
		SplashCanvas splash = app.splashScreen;
		waitForScreen(splash);
		assertNotNull(app.getLocationService());
		assertNotNull(app.locationManager);
		assertNotNull(app.mapUpdater);
		assertTrue(app.externalClock.running);
		assertEquals("beta build 1.0.0", splash.messages[1]);
		assertTrue(splash.messages[2].startsWith("memory "));

		// the five messages take 20 frames each, then the status text shows
		Image image = Image.createImage(splash.getWidth(), splash.getHeight());
		int offset = splash.mapOffset;
		// 101 paints: 5 x 20 = 100 frames for the messages and one more to reach messageIndex -1.
		// The map offset moves during the paints.
		for (int i = 0; i < 101; i++) {
			splash.paint(image.getGraphics());
		}
		assertEquals(-1, splash.messageIndex);
		assertTrue(splash.mapOffset != offset);
	}

	@Test
	public void job02SplashKeys() throws Exception {
		SplashCanvas splash = app.splashScreen;
		// #3 turns the network info on, and a second #3 turns it off.
		press(splash, new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM3});
		assertTrue(splash.showNetInfo);
		press(splash, new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM3});
		assertFalse(splash.showNetInfo);

		// a key between breaks the pair
		press(splash, new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_NUM3});
		assertFalse(splash.showNetInfo);

		// #0 sets skipSleep on the location thread class and reports it on the splash.
		press(splash, new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM0});
		assertTrue(LocationThread.skipSleep);
		assertEquals("do GPS now!", app.splashMessage);
	}

	@Test
	public void job03OwnPosition() throws Exception {
		// Waits up to 30 seconds for the fix message, then for a counted fix. The values come from
		// the gps properties set by Emulator.start, with locationType 0, unlike the 1 of the pin
		// set by hand in job10.
		long end = deadline(30);
		while (!"Got GPS fix!".equals(app.splashMessage) && waiting(end)) {
		}
		assertEquals("Got GPS fix!", app.splashMessage);
		LocationThread location = app.locationManager;
		while (location.consecutiveFixes == 0 && waiting(end)) {
		}
		// Here latitude and longitude keep their hemisphere letters; the cached point in job04
		// holds them as signed decimals.
		assertEquals("N 37.7749", location.latitude);
		assertEquals("W 122.4194", location.longitude);
		assertEquals(0, location.locationType);
		assertEquals(12, location.speed);
		assertEquals(90, location.heading);
		assertEquals(15, location.altitude);
		assertEquals(8, location.accuracy);
	}

	@Test
	public void job04UploadFails() throws Exception {
		LocationThread location = app.locationManager;
		long end = deadline(20);
		// The upload fails, so the point stays queued in cachedPoints and network error is
		// recorded.
		while (location.cachedPoints.isEmpty() && waiting(end)) {
		}
		MapPin point = (MapPin) location.cachedPoints.peek();
		assertEquals("37.7749", point.latitude);
		assertEquals("-122.4194", point.longitude);
		assertEquals("demo", point.username);
		assertEquals("network error", location.errorMessage);
	}

	@Test
	public void job05LoadFriends() throws Exception {
		long end = deadline(20);
		// The server load fails, after which the test fills the cache itself from RECORDS.
		while (!"problem loading data".equals(app.splashMessage) && waiting(end)) {
		}
		assertEquals("problem loading data", app.splashMessage);

		LocationCache cache = app.getLocationService();
		cache.loadData(RECORDS);
		cache.sortLocations();
		// Seven records give seven pins. After sorting, the own user demo is first with the first
		// colour, alice's newer pin is second and her hour-old pin is sixth.
		assertEquals(7, cache.size());
		MapPin own = (MapPin) cache.elementAt(0);
		MapPin alice = (MapPin) cache.elementAt(1);
		MapPin olderAlice = (MapPin) cache.elementAt(5);
		assertEquals("demo", own.username);
		assertSame(cache.colors[0], own.color);
		assertEquals("alice", alice.username);
		assertEquals(NOW - 3600, olderAlice.createdAt.getTime() / 1000);
		// Only a person's newest pin is visible, and both of alice's pins share one colour. Her
		// distance is 0.0 because she is at the GPS fix's coordinates.
		assertTrue(alice.visible);
		assertFalse(olderAlice.visible);
		assertSame(alice.color, olderAlice.color);
		assertEquals("0.0", alice.distance);
		// Seven names, the first of them me.
		assertEquals("me", cache.foundNames[0]);
		assertEquals(7, cache.foundNames.length);
	}

	@Test
	public void job06LoadTraffic() throws Exception {
		// loadTraffic is private, so it is called by reflection, and its IOException arrives
		// wrapped in InvocationTargetException.
		Method loadTraffic = LocationThread.class.getDeclaredMethod("loadTraffic", new Class[0]);
		loadTraffic.setAccessible(true);
		// The socket flag is set beforehand, showing that the failing load clears it again.
		Mologogo.setSocketInUse(true);
		try {
			loadTraffic.invoke(app.locationManager, new Object[0]);
			fail("the traffic request cannot succeed");
		}
		catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		assertEquals("loading traffic", app.splashMessage);
		assertFalse(Mologogo.socketInUse());

		// switched off, no request is made
		Mologogo.showTraffic = false;
		app.setSplashScreenMessage("idle");
		loadTraffic.invoke(app.locationManager, new Object[0]);
		assertEquals("idle", app.splashMessage);
		Mologogo.showTraffic = true;

		// with no pin for the selected name, no request is made and nothing fails
		app.followFriend("nobody");
		// Waits for the loader to finish with nobody before calling loadTraffic.
		long end = deadline(10);
		while ((app.mapUpdater.refreshPending || app.mapUpdater.running) && waiting(end)) {
		}
		loadTraffic.invoke(app.locationManager, new Object[0]);
		assertEquals("loading traffic", app.splashMessage);
	}

	@Test
	public void job07Map() throws Exception {
		// Following alice puts her at the centre pixel 128,128. Carol in New York is off the tile,
		// so her pixelX is -1, and bob, east and north of alice, lands right of and above the
		// centre.
		app.followFriend("alice");
		waitForMap();
		LocationCache cache = app.getLocationService();
		MapPin alice = cache.getLatestLocation("alice");
		assertEquals(128, alice.pixelX);
		assertEquals(128, alice.pixelY);
		assertEquals(-1, cache.getLatestLocation("carol").pixelX);
		MapPin bob = cache.getLatestLocation("bob");
		assertTrue(bob.pixelX > 128 && bob.pixelX <= 256 && bob.pixelY < 128 && bob.pixelY >= 0);
		// Six active pins, all but carol, and the followed pin is shown first.
		assertEquals(6, cache.activeCount);
		assertSame(alice, cache.showingLocations[0]);
		// the hidden older pin of alice shows, but is not highlighted
		assertEquals(5, cache.highlightedIndices.length);

		// the bubble of the highlighted pin, white, above it in the middle of the screen
		MapCanvas map = app.mapScreen;
		// Cycling is stopped and spot 0 chosen so that alice's bubble is the one drawn.
		map.autoCycle = false;
		map.spotIndex = 0;
		Image image = paintMap();
		// pinTop takes the pin to reach 14 pixels above its point; more than 10 white pixels in
		// the middle column above that count as the bubble.
		int pinTop = map.offsetY + alice.pixelY - 14;
		int white = 0;
		for (int y = 0; y < pinTop; y++) {
			if (pixel(image, map.getWidth() / 2, y) == 0xffffff) {
				white++;
			}
		}
		assertTrue(white > 10);
		// A pixel of the pin's grey body, 3 right of and 2 above its point.
		assertEquals(0x5a5a5a, pixel(image, map.offsetX + alice.pixelX + 3, map.offsetY + alice.pixelY - 2));
		Display.getDisplay(app).setCurrent(map);

		// a move inside the tile moves the pin from the centre, on every pass
		int from[] = GeoMath.pixelPosition(alice.latitude, alice.longitude, app.zoom);
		// -122.4190 stays in the same tile, since to[0] equals from[0], so only the pixel within
		// the tile changes.
		alice.longitude = "-122.4190";
		int to[] = GeoMath.pixelPosition(alice.latitude, alice.longitude, app.zoom);
		assertEquals(from[0], to[0]);
		// Two passes check that pixelX = 128 plus the change within the tile holds on a repeat
		// refresh too.
		for (int i = 0; i < 2; i++) {
			app.notifyNewLocation();
			waitForMap();
			assertEquals(128 + to[2] - from[2], alice.pixelX);
		}

		// a pass while paused loads no map, so the next pass for that tile does
		app.paused = true;
		app.followFriend("carol");
		waitForMap();
		app.paused = false;
		// The paused pass keeps the old image, so the unpaused pass must load a new image object.
		Image paused = app.mapUpdater.mapImage;
		app.notifyNewLocation();
		waitForMap();
		assertNotSame(paused, app.mapUpdater.mapImage);
		// Follows alice again for the later jobs.
		app.followFriend("alice");
		waitForMap();
	}

	@Test
	public void job08MapKeys() throws Exception {
		MapCanvas map = app.mapScreen;
		// centerMap puts offsetX at -40. With the last key reset, LEFT steps grow from 2 to 4, and
		// three more presses end at 0.
		map.centerMap();
		map.lastKey = 0;
		map.lastKeyFrame = map.frameCount - 10;
		int left = map.getKeyCode(Canvas.LEFT);
		assertEquals(-40, map.offsetX);
		map.keyPressed(left);
		assertEquals(-38, map.offsetX);
		map.keyPressed(left);
		assertEquals(-34, map.offsetX);
		press(map, new int[] {left, left, left});
		assertEquals(0, map.offsetX);

		int spot = map.spotIndex;
		// FIRE moves to the next spot and stops auto cycling.
		map.keyPressed(map.getKeyCode(Canvas.FIRE));
		assertEquals(spot + 1, map.spotIndex);
		assertFalse(map.autoCycle);

		// * opens the menu on item 4. DOWN and * again pick the next item, which raises zoom from
		// 4 to 5, and the map reloads at that zoom.
		map.keyPressed('*');
		assertTrue(map.menuOpen);
		assertEquals(4, map.menuItem);
		map.keyPressed(map.getKeyCode(Canvas.DOWN));
		map.keyPressed('*');
		assertFalse(map.menuOpen);
		assertEquals(5, app.zoom);
		waitForMap();
		assertEquals(5, app.mapUpdater.zoom);
	}

	@Test
	public void job09FindOnMap() throws Exception {
		MapCanvas map = app.mapScreen;
		map.lastKey = 0;
		// Keys 2 and 6 stand for the first letters of bob, and searchTerm is read after a paint.
		press(map, new int[] {'2', '6'});
		paintMap();
		assertEquals("bob", map.searchTerm);
		// * deletes the last digit; 6 and # then select bob, who becomes the followed name and the
		// first shown pin.
		map.keyPressed('*');
		assertEquals("2", map.keypadBuffer.toString());
		press(map, new int[] {'6', '#'});
		assertEquals("bob", app.getSelectedName());
		waitForMap();
		assertSame(app.getLocationService().getLatestLocation("bob"), app.getLocationService().showingLocations[0]);
	}

	@Test
	public void job10MapKeyPairs() throws Exception {
		MapCanvas map = app.mapScreen;
		map.lastKey = 0;
		// # then a key forms a command pair: 3 debug, 7 stealth on and off, 8 clock, 2 auto cycle
		// (which also clears the keypad buffer) and 6 a map refresh.
		press(map, new int[] {'#', '3'});
		assertTrue(map.showDebug);
		press(map, new int[] {'#', '7'});
		assertTrue(Mologogo.STEALTHMODE);
		press(map, new int[] {'#', '7'});
		assertFalse(Mologogo.STEALTHMODE);
		press(map, new int[] {'#', '8'});
		assertTrue(map.showClock);
		boolean cycling = map.autoCycle;
		press(map, new int[] {'#', '2'});
		assertEquals(!cycling, map.autoCycle);
		assertEquals(0, map.keypadBuffer.length());
		press(map, new int[] {'#', '6'});
		assertTrue(app.mapUpdater.refreshPending || app.mapUpdater.running);
		waitForMap();

		// GPS now wakes the sleeping location thread
		LocationThread location = app.locationManager;
		// Waits until the location thread's debug status shows it sleeping, then #0 must wake it
		// for exactly one more cycle.
		long end = deadline(20);
		while (location.debugStatus.indexOf("secs of") < 0 && waiting(end)) {
		}
		int cycles = location.cycleCount;
		press(map, new int[] {'#', '0'});
		end = deadline(5);
		while (location.cycleCount == cycles && waiting(end)) {
		}
		assertEquals(cycles + 1, location.cycleCount);

		// with no location thread, it is started
		app.locationManager = null;
		press(map, new int[] {'#', '0'});
		assertNotNull(app.locationManager);
		assertNotSame(location, app.locationManager);
		// The new thread is stopped and the original put back for the later jobs.
		app.locationManager.running = false;
		app.locationManager = location;

		// the highlighted pin offered as my location
		press(map, new int[] {'#', '#'});
		end = deadline(10);
		while (!(current() instanceof Alert) && waiting(end)) {
		}
		MapPin offered = app.offeredPin;
		app.commandAction(app.yesCommand, current());
		waitForScreen(map);
		end = deadline(40);
		MapPin sent = null;
		while (sent == null && waiting(end)) {
			for (int i = 0; i < location.cachedPoints.size(); i++) {
				MapPin point = (MapPin) location.cachedPoints.elementAt(i);
				if (point.locationType == 1) {
					sent = point;
				}
			}
		}
		assertEquals(offered.latitude, sent.latitude);
		assertEquals(offered.longitude, sent.longitude);
		assertEquals("demo", sent.username);
		waitForMap();
		// Afterwards the map follows demo, the own user, again.
		assertEquals("demo", app.getSelectedName());
	}

	@Test
	public void job11FriendList() throws Exception {
		// Friends from the map opens a new list whose friends fill in later, so the test polls for
		// them.
		app.commandAction(app.friendsCommand, app.mapScreen);
		FriendListCanvas list = app.friendList;
		waitForScreen(list);
		long end = deadline(5);
		while (list.friends == null && waiting(end)) {
		}
		// the newest pin of each person, the place and the traffic
		assertEquals(6, list.friends.length);

		// Each row's icon colour at pixel (2, row top + 2) follows its state: 1 person, 2 place,
		// anything else traffic.
		Image image = Image.createImage(list.getWidth(), list.getHeight());
		list.paint(image.getGraphics());
		for (int i = 0; i < list.friends.length; i++) {
			int state = list.friends[i].state;
			int icon = state == 1 ? 0x5078c8 : state == 2 ? 0xa06e3c : 0xe63c00;
			assertEquals(icon, pixel(image, 2, i * list.rowHeight + 2));
		}

		// DOWN selects row 1, RIGHT slides to its details, whose first line is the name, and LEFT
		// slides back to state 0.
		list.keyPressed(list.getKeyCode(Canvas.DOWN));
		assertEquals(1, list.selected);
		list.keyPressed(list.getKeyCode(Canvas.RIGHT));
		end = deadline(5);
		while ((list.state != 1 || list.detailLines == null) && waiting(end)) {
		}
		assertEquals(list.friends[1].username, list.detailLines[0]);
		list.keyPressed(list.getKeyCode(Canvas.LEFT));
		end = deadline(5);
		while (list.state != 0 && waiting(end)) {
		}
		assertEquals(0, list.state);

		// Show follows the selected friend.
		app.commandAction(app.showCommand, list);
		assertEquals(list.friends[1].username, app.getSelectedName());
		waitForMap();

		// in an empty list, RIGHT as the first key slides to no details
		FriendListCanvas empty = new FriendListCanvas(app);
		empty.running = false;
		end = deadline(5);
		while (empty.friends == null && waiting(end)) {
		}
		// Emptied only after its own load has filled friends.
		empty.friends = new MapPin[0];
		empty.keyPressed(empty.getKeyCode(Canvas.RIGHT));
		empty.paint(image.getGraphics());
		assertEquals(0, empty.state);
	}

	@Test
	public void job12FindAddress() throws Exception {
		// A real address and an empty one both end in the not-found alert, because every lookup
		// fails.
		String addresses[] = {"1 Main St", ""};
		for (int i = 0; i < addresses.length; i++) {
			app.commandAction(app.findCommand, app.mapScreen);
			waitForScreen(app.addressBox);
			app.addressBox.setString(addresses[i]);
			app.commandAction(app.searchCommand, app.addressBox);
			String expected = addresses[i] + " cannot be found!";
			long end = deadline(10);
			// Polls for an alert with exactly this text, since other alerts may be current first.
			while (!(current() instanceof Alert && expected.equals(((Alert) current()).getString())) && waiting(end)) {
			}
			assertEquals(expected, ((Alert) current()).getString());
			// The alert is replaced by the map before the next round.
			Display.getDisplay(app).setCurrent(app.mapScreen);
		}
	}

	@Test
	public void job13ExternalDisplay() throws Exception {
		ExternalClockCanvas clock = app.externalClock;
		// While running, the clock must tick within three seconds; then it is stopped, and the 1.1
		// s sleep lets its loop end before the test paints.
		int tick = clock.tick;
		long end = deadline(3);
		while (clock.tick == tick && waiting(end)) {
		}
		assertTrue(clock.tick > tick);
		clock.running = false;
		Thread.sleep(1100);

		// the square at the top right blinks with the seconds
		Image image = Image.createImage(clock.getWidth(), clock.getHeight());
		// The square sits half a bold-font height from the right edge and the top. Tick 0 paints
		// it black and tick 1 paints it white.
		int square = clock.getWidth() - clock.boldFont.getHeight() / 2;
		int middle = clock.boldFont.getHeight() / 2;
		clock.tick = 0;
		clock.paint(image.getGraphics());
		assertEquals(0x000000, pixel(image, square, middle));
		clock.tick = 1;
		clock.paint(image.getGraphics());
		assertEquals(0xffffff, pixel(image, square, middle));

		// nothing at all in stealth mode
		Graphics g = image.getGraphics();
		// The image is filled red first; a pixel still red after the stealth paint shows nothing
		// was drawn there.
		g.setColor(0xff0000);
		g.fillRect(0, 0, clock.getWidth(), clock.getHeight());
		app.toggleStealth();
		clock.paint(image.getGraphics());
		app.toggleStealth();
		assertEquals(0xff0000, pixel(image, 1, clock.getHeight() - 1));
	}

	@Test
	public void job14StealthAndSleep() throws Exception {
		MapCanvas map = app.mapScreen;
		int middleX = map.getWidth() / 2;
		int middleY = map.getHeight() / 2;
		// In stealth, the map paint leaves both the centre and the bottom-left corner black.
		app.toggleStealth();
		Image image = paintMap();
		app.toggleStealth();
		assertEquals(0x000000, pixel(image, middleX, middleY - 3));
		assertEquals(0x000000, pixel(image, 1, map.getHeight() - 1));

		// With 301 frames since the last key, the map paints its idle look: dark blue at the
		// centre and a black corner.
		map.lastKeyFrame = map.frameCount - 301;
		image = paintMap();
		assertEquals(0x3c3c78, pixel(image, middleX, middleY - 3));
		assertEquals(0x000000, pixel(image, 1, map.getHeight() - 1));

		// FIRE counts as a key, so the next paint shows the normal map, beige at the corner.
		map.keyPressed(map.getKeyCode(Canvas.FIRE));
		image = paintMap();
		assertEquals(0xece8dc, pixel(image, 1, map.getHeight() - 1));
	}
}
