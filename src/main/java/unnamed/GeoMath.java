/*
 * Converts geographic coordinates into map values using the com.mot.iden.math Float decimal type,
 * where every intermediate value is a library Float built from a string. pixelPosition applies a
 * Mercator projection to latitude and longitude strings and uses powersOfTwo and splitTile to
 * return tile and in-tile pixel positions. greatCircleDistance gives a spherical distance,
 * percentOf a rounded percentage, and kmToMiles a scaled value. Float.setPrecision is static state
 * shared by all these methods: three set it to 12, while kmToMiles uses whatever was last set.
 */
package unnamed;

public abstract class GeoMath
{
	/**
	 * Index n holds 2 to the power n for n from 0 to 17; pixelPosition reads it to size the map
	 * for a zoom level.
	 */
	public static int [] powersOfTwo = new int[18];
	static {
		powersOfTwo[0] = 1;
		powersOfTwo[1] = 2;
		powersOfTwo[2] = 4;
		powersOfTwo[3] = 8;
		powersOfTwo[4] = 16;
		powersOfTwo[5] = 32;
		powersOfTwo[6] = 64;
		powersOfTwo[7] = 128;
		powersOfTwo[8] = 256;
		powersOfTwo[9] = 512;
		powersOfTwo[10] = 1024;
		powersOfTwo[11] = 2048;
		powersOfTwo[12] = 4096;
		powersOfTwo[13] = 8192;
		powersOfTwo[14] = 16384;
		powersOfTwo[15] = 32768;
		powersOfTwo[16] = 65536;
		powersOfTwo[17] = 131072;
	}
	
	public static final String kmToMiles(int km) {
		// Returns the unrounded product as a decimal string, computed at whatever precision
		// Float.setPrecision last set, since this method does not set it.
		com.mot.iden.math.Float multiplier = new com.mot.iden.math.Float("0.621371192");
		com.mot.iden.math.Float kmFlt = new com.mot.iden.math.Float(""+km);
		return com.mot.iden.math.Math.multiply(kmFlt, multiplier).toString();
	}
	
	public static final int[] pixelPosition(String lat, String lon, int zoomLevel) {
		System.out.println("findMotPointin MTMath gets "+lat+" and "+lon+" and zoom "+zoomLevel);
		com.mot.iden.math.Float.setPrecision(12);
		com.mot.iden.math.Float latFloat = new com.mot.iden.math.Float(lat);
		com.mot.iden.math.Float lonFloat = new com.mot.iden.math.Float(lon);
		int mapWidth, mapHeight;
		// zoomLevel must lie in 0..17 or the array lookup throws; zoom 17 gives a 256-pixel square
		// map and each lower level doubles it, so zoom 0 is 256*131072 pixels.
		int mapXSize = 256 * powersOfTwo[17-zoomLevel];
		mapHeight = mapWidth = mapXSize;
		com.mot.iden.math.Float pi = new com.mot.iden.math.Float("3.14159265358979323846");
		// Computes y = H/2 - ln(tan(lat/2 + pi/4)) * H/(2*pi) with lat in radians; for lat 0 the
		// tangent is 1 and the log 0, so y is H/2, which is 128 at zoom 17.
		com.mot.iden.math.Float i = com.mot.iden.math.Math.divide(com.mot.iden.math.Math.multiply(latFloat, pi), new com.mot.iden.math.Float("180.0"));
		i = com.mot.iden.math.Math.divide(i, new com.mot.iden.math.Float("2.0"));
		i = com.mot.iden.math.Math.add(i, com.mot.iden.math.Math.divide(pi, new com.mot.iden.math.Float("4.0")));
		i = com.mot.iden.math.Math.tan(i);
		i = com.mot.iden.math.Math.log(i);
		com.mot.iden.math.Float ii = com.mot.iden.math.Math.divide(new com.mot.iden.math.Float(mapHeight+""), new com.mot.iden.math.Float("2"));
		ii = com.mot.iden.math.Math.subtract(ii, com.mot.iden.math.Math.multiply(com.mot.iden.math.Math.multiply(i, new com.mot.iden.math.Float(mapHeight+"")), com.mot.iden.math.Math.divide(new com.mot.iden.math.Float("1.0"), com.mot.iden.math.Math.multiply(new com.mot.iden.math.Float("2"), pi))));
		System.out.println(lat+", y "+ii.toString());
		
		String yDec=ii.toString();
		// Truncates at the decimal point instead of rounding, so 127.9 becomes 127; Long.parseLong
		// would throw on the fractional form.
		if (yDec.indexOf(".")>-1) {
			yDec=yDec.substring(0,yDec.indexOf("."));
		}
		int[] pyXY=splitTile(Long.parseLong(yDec));
		
		System.out.println("tileY "+pyXY[0]+", pixY "+pyXY[1]);
		// converting longitude to x coordinate
		com.mot.iden.math.Float x = com.mot.iden.math.Math.add(com.mot.iden.math.Math.divide(new com.mot.iden.math.Float(mapWidth+""), new com.mot.iden.math.Float("2")), com.mot.iden.math.Math.multiply(com.mot.iden.math.Math.multiply(lonFloat, com.mot.iden.math.Math.divide(pi, new com.mot.iden.math.Float("180.0"))), com.mot.iden.math.Math.divide(new com.mot.iden.math.Float(mapWidth+""), com.mot.iden.math.Math.multiply(new com.mot.iden.math.Float("2"), pi))));
		// x above is W/2 + lon_radians * W/(2*pi): at zoom 17, lon 0 gives 128 and lon 180 gives
		// 256, which splitTile turns into tile 1, pixel 0.
		int[] pxXY=null;
		String xDec=x.toString();
		if (xDec.indexOf(".")>-1) {
			xDec=xDec.substring(0,xDec.indexOf("."));
		}
		pxXY=splitTile(Long.parseLong(xDec));
				
		System.out.println("tileX "+pxXY[0]+", pixX "+pxXY[1]);
		
		System.out.println(lon+" pix x "+x.toString());

		
		// Result order is tile X, tile Y, pixel X within its tile, pixel Y within its tile.
		int[] ints = new int[4];
		ints[0] = pxXY[0];
		ints[1] = pyXY[0];
		ints[2] = pxXY[1];
		ints[3] = pyXY[1];
		System.out.println(ints);
		return ints;
	}

	// Splits a pixel coordinate into the tile index and the offset within that tile.
	private static int[] splitTile(long pixel) {
		// The long is narrowed to int first; 600 gives tile 2 and offset 88, while values below
		// 256, negatives included, keep tile 0 and pass through unchanged.
		int rx=(int)pixel;
		int ret=0;
		if (rx>=256) {
			ret=rx/256;
			rx=rx%256;
		}
		
		int[] pc=new int[]{ret,rx};
		return pc;
	}
	
	public static final int percentOf(int part, int whole) {
		int ret=0;
		com.mot.iden.math.Float.setPrecision(12);
		com.mot.iden.math.Float partFloat=new com.mot.iden.math.Float(part+"");
		com.mot.iden.math.Float wholeFloat=new com.mot.iden.math.Float(whole+"");
		com.mot.iden.math.Float hund=new com.mot.iden.math.Float("100.0");
		// This computes part / whole * 100, so part 50 and whole 200 give 25.
		com.mot.iden.math.Float multResult=com.mot.iden.math.Float.divide(partFloat,wholeFloat);
		multResult=com.mot.iden.math.Float.multiply(multResult, hund);
		// Any failure while rounding or parsing the rounded string is printed and reported as -1.
		try {
			String roundStr = com.mot.iden.math.Math.round(multResult).toString();
			ret=Integer.parseInt(roundStr);
		} catch (Exception e) {
			e.printStackTrace();
			ret=-1;
		}
		
		return ret;
	}

	public static final String greatCircleDistance(String fpLatitude, String fpLongitude, String sLatitude, String sLongitude) {
		com.mot.iden.math.Float.setPrecision(12);
		com.mot.iden.math.Float fLat=new com.mot.iden.math.Float(fpLatitude);
		com.mot.iden.math.Float sLat=new com.mot.iden.math.Float(sLatitude);
		com.mot.iden.math.Float fLon=new com.mot.iden.math.Float(fpLongitude);
		com.mot.iden.math.Float sLon=new com.mot.iden.math.Float(sLongitude);
		String retDist=null;
		try {
			com.mot.iden.math.Float pi=new com.mot.iden.math.Float("3.14159265358979323846");
			// conversionFactor turns radians into degrees; piOver180 turns degrees into radians
			// for both latitudes and the absolute longitude difference.
			com.mot.iden.math.Float conversionFactor=com.mot.iden.math.Math.divide(new com.mot.iden.math.Float("180.0"), pi);
			com.mot.iden.math.Float piOver180=com.mot.iden.math.Math.divide(pi, new com.mot.iden.math.Float("180.0"));
			fLat=com.mot.iden.math.Math.multiply(piOver180,fLat);
			sLat=com.mot.iden.math.Math.multiply(piOver180, sLat);
			com.mot.iden.math.Float sub=com.mot.iden.math.Math.subtract(fLon, sLon);
			sub=com.mot.iden.math.Math.abs(sub);
			com.mot.iden.math.Float sinProduct=com.mot.iden.math.Float.multiply(com.mot.iden.math.Math.sin(fLat), com.mot.iden.math.Math.sin(sLat));
			com.mot.iden.math.Float cosFLat=com.mot.iden.math.Math.cos(fLat);
			com.mot.iden.math.Float cosSLat=com.mot.iden.math.Math.cos(sLat);
			com.mot.iden.math.Float cosLonDiff=com.mot.iden.math.Math.cos(com.mot.iden.math.Math.multiply(piOver180,sub));
			// Spherical law of cosines: acos(sin f*sin s + cos f*cos s*cos dLon) gives the central
			// angle in radians, which is then scaled by 69.11 and by 180/pi.
			com.mot.iden.math.Float sum=com.mot.iden.math.Math.add(sinProduct, com.mot.iden.math.Math.multiply(com.mot.iden.math.Math.multiply(cosFLat, cosSLat), cosLonDiff));
			com.mot.iden.math.Float distance=com.mot.iden.math.Math.acos(sum);
			distance=com.mot.iden.math.Math.multiply(distance, new com.mot.iden.math.Float("69.11"));
			distance=com.mot.iden.math.Math.multiply(conversionFactor, distance);
			retDist=distance.toString();
		} catch (Exception e) {
			System.out.println("Excep in MTMath getDistance");
			e.printStackTrace();
			retDist=null;
		}
		System.out.println("full distance is "+retDist);
		int i;
		// Keeps at most one digit after the point by truncation: "123.456" has its point at index
		// 3 and length 7, so it becomes "123.4"; strings without a point are returned as they are.
		if (retDist!=null && (i=retDist.indexOf("."))>-1) {
			if ((retDist.length()-i)>2) {
				retDist=retDist.substring(0,i+2);
			}
		}
		return retDist;
	}
}
