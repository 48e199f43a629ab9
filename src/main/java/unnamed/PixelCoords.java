/*
 * Holds an int array as passed in, keeping the caller's reference, not a copy.
 */
package unnamed;

public final class PixelCoords {
	public int values[];
	
	public PixelCoords(int inValues[]) {
		values = inValues;
	}
}
