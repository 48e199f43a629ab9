/*
 * Runs a background loop that on each cycle checks signal and battery, gets a location either from
 * the device position connection or from a pin handed in through requestUpdate, and uploads it
 * over HTTP. It may then download friend and traffic data into the midlet's location cache and
 * wait for the configured refresh period. Progress goes to the midlet's splash message and to
 * debugStatus. Uploads that throw are pushed onto cachedPoints and retried, up to five per cycle,
 * after a later upload succeeds. Every request passes through loadPage, which waits on the
 * midlet's socket-in-use flag before marking it taken.
 */
package unnamed;

import com.mologogo.Mologogo;
import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.Position2D;
import com.motorola.iden.position.PositionConnection;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The position fields below hold the latest fix written by storePosition, and buildLocation copies
 * them into each outgoing MapPin.
 */
public final class LocationThread implements Runnable {

	public boolean	running;
	/**
	 * Set from another thread through requestUpdate and polled both at the top of each cycle and
	 * inside the refresh wait, so a request cuts the wait short.
	 */
	public volatile boolean	refreshRequested;
	public int		cycleCount;
	public Thread	thread;
	public LocationCache dataCache;
	public long		lastLoadTime;
	/**
	 * Points whose upload threw an exception; as a stack, the most recently saved point is retried
	 * first.
	 */
	public Stack	cachedPoints;
	public String	errorMessage;
	public String	debugStatus;
	
	public String	latitude;
	public String	longitude;
	/**
	 * 0 for a GPS fix and 3 for a serving-cell fix, both set in storePosition; buildLocation sets
	 * 1 for a pin passed to requestUpdate.
	 */
	public int		locationType;
	public boolean	searching;
	public int		accuracy;
	public Date		fixTime;
	public int		heading;
	public int		speed;
	public int		speedUncertainty;
	public int		altitude;
	public int		altitudeUncertainty;	
	public MapPin	pendingLocation;
	/**
	 * Counts fix attempts without a position, including connection resets; a GPS fix or a
	 * cell-tower fallback sets it back to 0.
	 */
	public int failedFixes;
	/**
	 * Counts GPS fixes in a row; any failure or reset sets it to 0.
	 */
	public int consecutiveFixes;
	/**
	 * Setting this true ends the current refresh wait early; the loop clears it again after every
	 * wait.
	 */
	public static boolean	 skipSleep;
	public Mologogo	midlet;
	
	/**
	 * Static, so one connection is kept across cycles; null means the next attempt opens a fresh
	 * one with different request options.
	 */
	private static PositionConnection	pcon;
	
	/**
	 * The thread starts at the end of construction, so initialize must run first for run to see
	 * the cache and counters set.
	 */
	public LocationThread(Mologogo ggoMap)
	{
		midlet = ggoMap;
		initialize();
		thread = new Thread(this);
		thread.start();
	}
	
	private void initialize()
	{
		running = true;
		cycleCount = 0;
		skipSleep = false;
		searching = false;
		failedFixes = 0;
		consecutiveFixes=0;
		lastLoadTime=0L;
		errorMessage = null;
		refreshRequested = false;
		dataCache = midlet.getLocationService();
		cachedPoints = new Stack();
		debugStatus = "";
	}
	
	
	public final void run () 
    {
		String err;
		MapPin locData=null;
		boolean res=false;
		boolean loadData;
		try
		{
			// Waits 7 seconds before the first cycle.
			Thread.sleep(7000);
						
			while (running)
			{
				locData = null;
			
				// check strength of signal
				debugStatus = "start cycle";
				checkSignal();								
				if (refreshRequested)
				{
					// A pin from requestUpdate carries no fix data, so these fields are zeroed
					// before buildLocation copies them into it.
					altitudeUncertainty=speed=accuracy=speedUncertainty=altitude=heading=0;

					locData = buildLocation(pendingLocation);
					midlet.followFriend(locData.username);
					refreshRequested = false;
				}
				else
				{
					// get new GPS fix
					try
					{
						searching=true;
						midlet.setSplashScreenMessage("finding satellites");
						Thread.sleep(2000);
						debugStatus= "to satellites";
						
						getViaPositionConnection();
						debugStatus= "done satellites";
						locData = buildLocation(null);
						
					}
					catch (Exception e)
					{
						searching=false;
						err = e.toString();
						locData = null;
						// Drops the exception class prefix: "java.lang.Exception: Almanac out of
						// date" becomes " Almanac out of date", leading space kept.
						if (err.indexOf(":") > -1) err = err.substring(err.indexOf(":")+1,err.length());
						midlet.setSplashScreenMessage(err);
						debugStatus = err;
					}	
				}
				
				if (locData != null)
				{
					try
					{
						res = uploadLocation(locData);
						debugStatus = "login " + res;
				
						if (!res) 
						{
							// "no points" comes from uploadLocation when coordinates are missing;
							// a bare "0" reply is shown as a login problem and IOException text as
							// a network error.
							if (errorMessage.equals("no points"))
							{
								midlet.setSplashScreenMessage("null points");
							}
							else
							{
								if (errorMessage.equals("0"))
								{
									errorMessage= "user/password error.  go to prefs to check.";
								}		
								else if (errorMessage.indexOf("IOException") > -1)
								{								
									errorMessage = "network error";
								}			
								midlet.setSplashScreenMessage(errorMessage);
							}
						}
						else
						{
							// Saved points are resent only right after a live upload has
							// succeeded.
							sendCachedPoints();
						}
					}
					catch (Exception e)
					{
						midlet.setSplashScreenMessage("problem saving location");
						debugStatus = "excep sending point to server";
						e.printStackTrace();
						Thread.sleep(5000);
					}
				}
				
				loadData = false;
				// Both counters zero (nothing counted this cycle, or a cell-tower fallback just
				// reset them) loads data; a GPS fix makes consecutiveFixes positive and also
				// loads. After failures it loads only when the fail limit is -1 or lower and at
				// least 3 failures have built up, e.g. limit -1 and failedFixes 3 loads and sets
				// the counter to 0.
				if ((consecutiveFixes ==0) && (failedFixes ==0)) 
				{
					loadData =true;					
				}
				else if (failedFixes > 0)
				{
					// just failed
					if ((midlet.getGpsFailLimit() <= -1) && (failedFixes >= 3))
					{
						loadData = true;
						failedFixes=0;	
					}
				}
				else if (consecutiveFixes > 0)
				{
					// always get data right afterfix.  based on regular refresh rate.
					loadData = true;
				}
				debugStatus = "loadData " + loadData;
				
				if (loadData)
				{
					try
					{
						// locData is null when no location was obtained this cycle; loadFriends
						// then sets flag bit 1 in its request.
						loadFriends(locData);
						midlet.setSplashScreenMessage("processing data");		
						dataCache.addLocation(locData);
						debugStatus = "load traffic";
	
						loadTraffic();
					}
					catch (Exception e)
					{
						midlet.setSplashScreenMessage("problem loading data");
						debugStatus = "problem loading data";
						Thread.sleep(5000);
						e.printStackTrace();
					}

					// Waits in one-second steps, e.g. refreshMinutes 2 gives up to 120 steps,
					// leaving early on skipSleep or a refresh request. When loadData is false
					// there is no wait and the next cycle starts at once.
					int sleepCounter = this.midlet.refreshMinutes * 60;
					int sleepCount = 0;
					skipSleep=false;
					while ((sleepCount < sleepCounter) && (!skipSleep) && (!refreshRequested))
					{
						System.out.println("sleep " + sleepCount + " of " + sleepCounter);
						Thread.sleep(1000);
						debugStatus = sleepCount + "secs of " + sleepCounter;
						sleepCount++;
					}
				}
				debugStatus = "finish cycle";
				skipSleep = false;
				System.gc();
				cycleCount++;
			} //while
			
		}
		catch (Exception e) 
		{
			// Any exception reaching here, including an interrupted sleep, ends the loop for good:
			// running goes false and the thread reference is dropped.
			debugStatus = e.toString();
			running = false;
			thread = null;
			System.out.println(e);
			e.printStackTrace();
			System.gc();
		}
	}


	/**
	 * The first call opens the connection with low delay and takes a default request; later calls
	 * reuse it and ask for "delay=high;fix=extended". Status codes -4, -5 and -2 reset the
	 * connection and throw, which run catches and shows. A position with lat/lon is stored as a
	 * GPS fix; without it a failure is counted and, when cell tower use is on, the serving-cell
	 * position may be stored instead.
	 */
	private void getViaPositionConnection() throws Exception
	{
		AggregatePosition pos = null;
		String criteria;
		int connStatus;
		System.out.println("getViaPositionConnection");
		if (pcon == null)
		{
			criteria = "mposition:delay=low";
			pcon = (PositionConnection) Connector.open(criteria);
	        pos = pcon.getPosition();
		}
		else
		{
	        pos = pcon.getPosition("delay=high;fix=extended");
		}
        
        // status codes reported by the position connection
        connStatus = pcon.getStatus();
		if (connStatus == -4) 
		{
			resetConnection();
			throw new Exception("Security not approved");
		}
		else if (connStatus == -5) 
		{
			resetConnection();
			throw new Exception("Almanac out of date");
		}
		else if (connStatus == -2) 
		{
			resetConnection();
			throw new Exception("No response from phone");
		}
		searching=false;

		if (pos != null)
		{
			Position2D pos2d = (Position2D) pos;	
			if (pos2d.hasLatLon())
			{
				midlet.setSplashScreenMessage("Got GPS fix!");
				debugStatus = "got fix";
				Thread.sleep(1000);
				storePosition(false, pos);
				consecutiveFixes +=1;
				failedFixes=0;
			}
			else
			{
				failedFixes+=1;
				debugStatus = "no fix:" + failedFixes + " of " + midlet.getGpsFailLimit();
				Thread.sleep(2000);
				consecutiveFixes=0;
				
				// E.g. with a fail limit of 3, the third failed attempt in a row stores the
				// serving-cell position and resets the count to 0.
				if ((midlet.useCellTower) && (failedFixes >= midlet.getGpsFailLimit()))
				{
					midlet.setSplashScreenMessage("use Cell Tower Fix");
					debugStatus = "use celltowerfix";
					Thread.sleep(1000);
					storePosition(true, pos);
					failedFixes=0;
				}
			}
		}
		else
		{
			resetConnection();
			throw new Exception("No Aggregate Position");
		}
	}
	
	/**
	 * With cellTower true and no serving-cell position, latitude and longitude become null while
	 * locationType keeps its old value; uploadLocation then refuses to send. Missing optional
	 * values get markers: -1 for accuracy, heading, speed and speed uncertainty, -999999 for both
	 * altitude values, and the current time when there is no timestamp.
	 */
	private void storePosition(boolean cellTower, AggregatePosition pos)
	{	
		if (cellTower)
		{
			Position2D pos2d = (Position2D) pos;
			if (pos2d.hasServingCellLatLon())
			{
				latitude = pos2d.getServingCellLatitude(1);
				longitude = pos2d.getServingCellLongitude(1);
				locationType = 3;
			}
			else
			{
				latitude = null;
				longitude = null;
			}
		}
		else
		{
			// gps
			Position2D pos2d = (Position2D) pos;
			latitude = pos2d.getLatitude(1);
			longitude = pos2d.getLongitude(1);
			locationType = 0;
		}	
		if (pos.hasLatLonAccuracy()) accuracy = pos.getLatLonAccuracy();
		else accuracy = -1;
		if (pos.hasTimeStamp())
		{
			fixTime = new Date(pos.getTimeStamp());
		}
		else
		{
			fixTime = new Date();
		}
		if (pos.hasTravelDirection())  heading = pos.getTravelDirection();
		else heading=-1;
		if (pos.hasSpeed()) speed = pos.getSpeed();
		else speed = -1;
		if (pos.hasSpeedUncertainty()) speedUncertainty = pos.getSpeedUncertainty();
		else speedUncertainty=-1;
		if (pos.hasAltitude()) altitude = pos.getAltitude();
		else altitude = -999999;
		if (pos.hasAltitudeUncertainty()) altitudeUncertainty = pos.getAltitudeUncertainty();
		else altitudeUncertainty=-999999;
	}
	
	/**
	 * A null pin yields a new MapPin from the stored fix; a given pin is changed in place, stamped
	 * with the current time and type 1. Both then receive the stored optional values and load
	 * their username.
	 */
	private MapPin buildLocation(MapPin pin)
	{
		MapPin locData=null;
		
		if (pin == null)
		{
			locData = new MapPin(midlet);
			locData.setLatitude(latitude);
			locData.setLongitude(longitude);		
			locData.createdAt = fixTime;
			locData.locationType = locationType;
		}
		else
		{
			locData = pin;
			locData.createdAt = new Date();
			locData.locationType =	1;		
		}
		
		locData.altitude = altitude;
		locData.altitudeUncertainty = altitudeUncertainty;
		locData.heading = heading;
		locData.accuracy = accuracy;
		locData.speed = speed;
		locData.speedUncertainty = speedUncertainty;
		locData.loadUsername();
	
		return locData;
		
	}
	
	/**
	 * Status values 1 or 2 show low-signal messages for about 3.5 seconds, 0 shows "no cell
	 * signal!" for 5 seconds, and a device status below 2 adds a battery warning. Exceptions are
	 * printed and swallowed so the cycle goes on.
	 */
	private void checkSignal()
	{
		try
		{
			
			if ((Mologogo.getUserStatus() < 3) && (Mologogo.getUserStatus() > 0) )
			{
				midlet.setSplashScreenMessage("low signal:");
				Thread.sleep(1500);
				midlet.setSplashScreenMessage("antenna please");
				Thread.sleep(2000);
			}
			else
			{
				if (Mologogo.getUserStatus() == 0)
				{
					midlet.setSplashScreenMessage("no cell signal!");
					Thread.sleep(5000);
				}
			}		
			
			if (Mologogo.getDeviceStatus() < 2)
			{
				midlet.setSplashScreenMessage("low battery!");
				Thread.sleep(2500);
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	
	/**
	 * Dropping the static connection makes the next attempt reopen it; each reset counts as one
	 * failed fix.
	 */
	private void resetConnection()
	{
		debugStatus = "reset from fail";
		pcon = null;
		consecutiveFixes=0;
		searching=false;
		failedFixes+=1;	
	}
	
	/**
	 * Returns true only when the trimmed reply starts with "1". The query interleaves strings
	 * decoded by the midlet with the point's fields, the username, a SHA-1 of the password, the
	 * creation time in milliseconds and the location type, ends with "&", and gets a decoded
	 * prefix. On failure errorMessage holds the reply text, or the exception text when one was
	 * thrown.
	 */
	private boolean uploadLocation(MapPin locData) throws Exception
	{	
		Date createdAt;
		int[] s0 = { 76971, 77088, 76979, 76924 };
		int[] s1 = { 77157, 77483, 77230, 76461, 77564 };
		int[] s2 = { 77541, 76576, 76578, 76706, 77492, 77361, 77600, 76450, 76600, 76540 };
		int[] s3 = { 76901, 76579, 76968, 76721, 77476, 77090, 76595, 77608, 77230, 77613, 77052 };
		int[] s4 = { 76389, 76850, 77359, 76452, 77604, 77219, 76412 };
		int[] s5 = { 76517, 76722, 77103, 76452, 76452, 77091, 76948, 77357, 77602, 76580, 76593, 77363, 77088, 76456, 76973, 76723, 77112, 76540 };
		int[] s6 = { 77541, 77600, 76843, 77363, 76968, 76595, 76980, 76963, 77220, 76540 };
		int[] s7 = { 77413, 77216, 76971, 76979, 76840, 76851, 76468, 77091, 77092, 76948, 77485, 76706, 77604, 77361, 76595, 76448, 76968, 77101, 76851, 77624, 77052 };
		int[] s8 = { 77157, 77620, 77490, 77476, 76593, 76973, 76576, 76460, 77092, 76796 };
		int[] s9 = { 76901, 77615, 77472, 76722, 76850, 77238, 77230, 77233, 76835, 77180 };
		int[] s10= { 76901, 77619, 76840, 76844, 77092, 76850, 77235, 76832, 76844, 77231, 77564 };
		int[] s11= { 76389, 76591, 76462, 76840, 77357, 76467, 77107, 76472, 77103, 77604, 77436 };
		String req;
		String req2;
		String ret;

		try
		{
			createdAt = locData.createdAt;
			// A point without a creation time is sent with the current time.
			if (createdAt == null) createdAt = new Date();

			boolean nullPoints = false;
			if ((locData.latitude != null) && (locData.longitude != null))
			{
				if ((locData.latitude.equals("null")) || (locData.longitude.equals("null"))) nullPoints = true;
			}
			else
			{
				nullPoints = true;
			}

			// Null coordinates or the text "null" send nothing; the socket flag is cleared and the
			// point is not cached.
			if (nullPoints)
			{
				Mologogo.setSocketInUse(false);		
				locData = null;
				errorMessage = "no points";
				return false;
			}
			
			req = midlet.decodeString(s0) + locData.latitude + midlet.decodeString(s1) + locData.longitude + midlet.decodeString(s2) + locData.accuracy + midlet.decodeString(s3) + locData.heading + midlet.decodeString(s4) + locData.speed + midlet.decodeString(s5) + locData.speedUncertainty + midlet.decodeString(s6) + locData.altitude + midlet.decodeString(s7) + locData.altitudeUncertainty + midlet.decodeString(s8) +  midlet.getUsername() + midlet.decodeString(s9) + Sha1.sha1(midlet.getPassword()) + midlet.decodeString(s10) + createdAt.getTime() + midlet.decodeString(s11) + locData.locationType + "&";
				
			int[] s12 = { 77479, 76595, 76595, 77231, 76409, 76398, 76526, 76598, 76854, 77366, 76525, 76972, 76462, 76843, 76974, 76454, 77614, 77478, 77358, 77549, 77602, 76974, 77612, 76654, 77110, 77472, 76856, 76719, 76846, 77352, 77101, 77363, 77362, 77038, 76962, 76593, 76964, 76704, 76723, 76708, 77566 };
			req2 = midlet.decodeString(s12) + req;
			// Spaces become '+' so values stay valid in the URL query.
			req2 = req2.replace(' ','+');
			System.out.println(req2);
			ret = loadPage(req2);
			ret = ret.trim();

			if (ret.startsWith("1"))
			{
				// success
				return true;
			}
			else
			{
				// Keeps the text after the first quote without its closing quote: a reply of 0
				// "bad login" gives bad login. With no quote, indexOf gives -1, so the whole reply
				// is kept.
				errorMessage = ret.substring(ret.indexOf("\"") + 1, ret.length());
				if (errorMessage.endsWith("\"")) errorMessage = errorMessage.substring(0, errorMessage.length() -1);
				System.out.println(errorMessage);
				return false;
			}
		}
		catch (Exception e)
		{
			Mologogo.setSocketInUse(false);		
			//store point
			if (locData != null) cachedPoints.push(locData);
			System.out.println("excep in sendToServer:");
			errorMessage = e.toString();
			System.out.println(e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Flag bit 1 tells the request that no location was obtained this cycle. lastLoadTime is sent
	 * as the previous load time in seconds, 0 on the first call, and advances only after the page
	 * is read. Errors clear the socket flag and are rethrown so run shows "problem loading data".
	 */
	private void loadFriends(MapPin locData) throws Exception
	{
		String req;
		String req2;
		String ret;
		midlet.setSplashScreenMessage("loading friends");
		int flags = 0;
		if (locData == null) flags = flags | 1;
		
		try
		{
			int[] s1 = { 77492, 77362, 77604, 76593, 76461, 77088, 76844, 77604, 77564 };
			int[] s2 = { 76773, 77103, 77472, 76594, 77234, 77494, 77230, 76593, 77091, 76796 };
			int[] s3 = { 76901, 77611, 76448, 77618, 77491, 76847, 76596, 76971, 76971, 76580, 76835, 77564 };
			int[] s4 = { 76517, 76977, 77476, 76851, 76724, 77105, 76589, 76588, 76600, 77483, 76448, 77234, 76467, 76463, 76462, 77096, 77229, 76467, 76412 };

			req = midlet.decodeString(s1) + midlet.getUsername() + midlet.decodeString(s2) + Sha1.sha1(midlet.getPassword()) + midlet.decodeString(s3) + lastLoadTime + midlet.decodeString(s4) + flags + "&";
			
			int[] s5 = { 76711, 76979, 76851, 76719, 77305, 76782, 77550, 77494, 76726, 76982, 76397, 77484, 76846, 77099, 77230, 77222, 76846, 77222, 77230, 76653, 77602, 77486, 76460, 77038, 76854, 77344, 77240, 76719, 76974, 76712, 77357, 76467, 76850, 76782, 76965, 76849, 76840, 76580, 77485, 77347, 77362, 76542 };
			req2 = midlet.decodeString(s5) + req;
			req2 = req2.replace(' ','+');		
			System.out.println(req2);
			ret = loadPage(req2);
			// Milliseconds divided by 1000 gives seconds since the epoch.
			lastLoadTime = new Date().getTime() / 1000L;
			
			LocationCache cache = midlet.getLocationService();
			if (cache != null) cache.loadData(ret);
			System.out.println("cache setData returns complete");
		}
		catch (Exception e)
		{
			Mologogo.setSocketInUse(false);		
			System.out.println("excep in loadFriends:");
			System.out.println(e.toString());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Does nothing unless traffic display is on. The location cache is sorted first so
	 * getLatestLocation can pick the newest pin for the selected name. The request URL has no
	 * space replacement, and the reply goes into the same cache as the friend data.
	 */
	private void loadTraffic() throws Exception
	{
		String req2;
		String ret;
		
		try
		{
			if (Mologogo.showTraffic)
			{
				midlet.setSplashScreenMessage("loading traffic");
				LocationCache cache = midlet.getLocationService();
				cache.sortLocations();
				System.out.println("load traffic " + midlet.getSelectedName());
				MapPin latestPin;
				latestPin =  cache.getLatestLocation(midlet.getSelectedName());
				if (latestPin == null) 
				{
					// with no place to ask about, no traffic is requested
					System.out.println("load traffic locationdata is NULL");
					return;
				}
				else
				{
					System.out.println("load traffic at " + latestPin.latitude + " and " + latestPin.longitude);
				}
				int[] s1 = { 76711, 77619, 77235, 76847, 76921, 77294, 76654, 76854, 77622, 76598, 76653, 76454, 77105, 77472, 76853, 76840, 77235, 76728, 76716, 76974, 77101, 77354, 77092, 76472, 76397, 76834, 76846, 76588, 76654, 77606, 76593, 76832, 77493, 76840, 77619, 76856, 77166, 77484, 77358, 76717, 76970, 77220, 77624, 76782, 77240, 77344, 76839, 76846, 77486, 76595, 76465, 77600, 77349, 77349, 76712, 76450, 77549, 77353, 77618, 76591, 76798, 76715, 77344, 77363, 76924 };
				int[] s2 = { 77157, 76715, 76462, 76845, 76412 };

				
				req2 = midlet.decodeString(s1) + latestPin.latitude + midlet.decodeString(s2) + latestPin.longitude;
			
				System.out.println("get data from " + req2);
				
				ret = loadPage(req2);
				if (cache != null) cache.loadData(ret);
			}
		}
		catch (Exception e)
		{
			Mologogo.setSocketInUse(false);		
			System.out.println("excep in loadTraffic");
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Polls every 3 seconds while the midlet reports the socket in use, then marks it in use for
	 * this request. Each byte read is appended as one char, so multi-byte text is not decoded. The
	 * flag is cleared here only on success; when opening or reading throws, the calling methods
	 * clear it in their catch blocks.
	 */
	private String loadPage(String req) throws Exception
	{
		HttpConnection c = null;
		DataInputStream input = null;
		int ch;
		StringBuffer sb;
		
		sb = new StringBuffer();
		System.out.println("loadPage gets request to grab from " + req);
		// only one request may use the socket at a time
		while (Mologogo.socketInUse())
		{
			System.out.println("LocationThread loadpage waits for free socket");
			Thread.sleep(3000);
		}
		Mologogo.setSocketInUse(true);
			
		c = (HttpConnection)Connector.open(req);
		if (c != null) 
		{
			try
			{
				input = new DataInputStream(c.openInputStream());
				while ((ch = input.read()) > -1) 
				{
					sb.append((char) ch);
				}
			}
			finally
			{
				// closed on a failed read too
				c.close();
				if (input != null) input.close();
			}
		}
       	Mologogo.setSocketInUse(false);		
    	return sb.toString();
	}
	

	/**
	 * Tries at most five points per call: with 8 cached, 5 are popped and 3 remain. On the first
	 * failure the point is pushed back unless uploadLocation already re-cached it, and setting i
	 * to 999 ends the loop.
	 */
	private void sendCachedPoints()
	{
		int i, numitems;
		try
		{
			numitems = cachedPoints.size();
			if (numitems > 5)
			{
				numitems = 5;
			}
			for (i=0; i < numitems; i++)
			{
				debugStatus = "sending cached points: " + i;
				midlet.setSplashScreenMessage("sending saved point " + (i+1));
				System.out.println("uploading points that were cached " + i + " of " + numitems);			
				MapPin point = (MapPin) cachedPoints.pop();
				boolean res = uploadLocation(point);
				if (!res)
				{
					// keep the point, unless the failed upload has stored it again already
					if (!cachedPoints.contains(point)) cachedPoints.push(point);
					// stop trying to send points until sucessful
					i = 999;
				}
			}
		}
		catch (Exception e)
		{
			debugStatus = e.toString();
			midlet.setSplashScreenMessage("error uploading cached points");
			e.printStackTrace();
		}
	}

	/**
	 * Called from another thread; the loop handles the pin at its next cycle or ends a refresh
	 * wait early to do so.
	 */
	public final void requestUpdate(MapPin mapPin)
	{
		// the pin is set first, so the thread never sees the flag without it
		pendingLocation = mapPin;
		refreshRequested = true;
	}	
}
