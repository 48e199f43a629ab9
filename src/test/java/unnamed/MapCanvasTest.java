/*
 * Presses keys on a MapCanvas whose loop is switched off. It checks that panning keeps the map
 * image covering the screen, or centered when the image is smaller. It also checks that the menu
 * opened with '*' clamps its row and column, and applies nothing when another key closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mologogo.Mologogo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map screen's pan limits and the bounds of its zoom and map type menu.
 */
public class MapCanvasTest {
	static Mologogo app;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
	}

	/**
	 * Each key is sent as the canvas's own key code for the game action.
	 */
	private static void press(MapCanvas map, int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			map.keyPressed(map.getKeyCode(gameAction));
		}
	}

	@Test
	public void panStaysOnTheImage() throws Exception {
		MapCanvas map = new MapCanvas(app, Image.createImage(400, 300));
		map.running = false;
		// Thirty presses reach the edge, where the offset stops at the screen size minus the image
		// size.
		press(map, Canvas.RIGHT, 30);
		press(map, Canvas.DOWN, 30);
		assertEquals(map.getWidth() - 400, map.offsetX);
		assertEquals(map.getHeight() - 300, map.offsetY);
		press(map, Canvas.LEFT, 30);
		press(map, Canvas.UP, 30);
		assertEquals(0, map.offsetX);
		assertEquals(0, map.offsetY);

		// a map smaller than the screen stays in the middle
		map.mapImage = Image.createImage(100, 100);
		// A single press recomputes the offset for the new, smaller image.
		press(map, Canvas.LEFT, 1);
		assertEquals((map.getWidth() - 100) / 2, map.offsetX);
		assertEquals((map.getHeight() - 100) / 2, map.offsetY);
	}

	@Test
	public void menuStaysInBounds() throws Exception {
		MapCanvas map = new MapCanvas(app, null);
		map.running = false;
		map.keyPressed('*');
		assertTrue(map.menuOpen);
		// The menu opens on the row of the current zoom.
		assertEquals(app.zoom, map.menuItem);
		press(map, Canvas.UP, 20);
		assertEquals(0, map.menuItem);
		press(map, Canvas.DOWN, 20);
		// Rows run from 0 to 16, and columns from 0 to 2.
		assertEquals(16, map.menuItem);
		press(map, Canvas.LEFT, 2);
		assertEquals(0, map.menuColumn);
		press(map, Canvas.RIGHT, 5);
		assertEquals(2, map.menuColumn);
		press(map, Canvas.DOWN, 1);
		assertEquals(2, map.mapType);
		press(map, Canvas.UP, 1);
		assertEquals(1, map.mapType);

		// another key closes the menu without applying it
		int zoom = app.zoom;
		map.keyPressed(map.getKeyCode(Canvas.FIRE));
		assertFalse(map.menuOpen);
		assertEquals(zoom, app.zoom);
	}
}
