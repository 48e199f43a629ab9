/*
 * Checks GeoMath's tile-and-pixel positions, great-circle distance, kilometre-to-mile conversion
 * and integer percent against values worked out by hand or with doubles.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Map positions, distances, miles and percent, against their comments and plain doubles.
 */
public class GeoMathTest {

	@Test
	public void pixelPositions() {
		// At zoom 16 the point 0,0 sits at the corner of tile 1,1, and at 17 in the middle,
		// 128,128, of tile 0,0, so zoom 17 is one tile across and each step down doubles it.
		assertArrayEquals(new int[] {1, 1, 0, 0}, GeoMath.pixelPosition("0", "0", 16));
		assertArrayEquals(new int[] {0, 0, 128, 128}, GeoMath.pixelPosition("0", "0", 17));

		// Zoom 4 is 2^(17-4) = 2^13 tiles of 256 pixels; tile*256 + pixel must equal the truncated
		// Mercator x and y.
		double size = 256 * Math.pow(2, 13);
		double x = size / 2 + -122.4194 * size / 360;
		double y = size / 2 - Math.log(Math.tan(Math.toRadians(37.7749) / 2 + Math.PI / 4)) * size / (2 * Math.PI);
		int position[] = GeoMath.pixelPosition("37.7749", "-122.4194", 4);
		assertEquals((long) x, 256L * position[0] + position[2]);
		assertEquals((long) y, 256L * position[1] + position[3]);
	}

	@Test
	public void distanceMilesAndPercent() {
		// San Francisco to Los Angeles, cut to one decimal
		assertEquals("347.5", GeoMath.greatCircleDistance("37.7749", "-122.4194", "34.0522", "-118.2437"));
		assertEquals("6.21371192", GeoMath.kmToMiles(10));
		// Percentages are rounded to nearest: 1 of 3 is 33 and 2 of 3 is 67.
		assertEquals(25, GeoMath.percentOf(50, 200));
		assertEquals(33, GeoMath.percentOf(1, 3));
		assertEquals(67, GeoMath.percentOf(2, 3));
	}
}
