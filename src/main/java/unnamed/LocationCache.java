/*
 * Holds the cached map pins as a Vector and fills it from the server's pipe-separated record list:
 * loadData hands the text to parseData, which splits records and quoted comma fields and skips any
 * record whose rank and type are already cached. sortLocations reorders the pins newest first,
 * computes distances from the user's own latest pin, gives each person one color from the colors
 * table, shows only each person's newest pin, and rebuilds foundNames for findName. After
 * positions are assigned, refresh counts the placed pins and fillShowingLocations copies them into
 * showingLocations with the selected pin in slot 0, keeping highlightedIndices in step.
 * resetPositions, run by sortLocations, clears every position, so pixel positions must be set
 * between sortLocations and refresh.
 */
package unnamed;

import com.mologogo.Mologogo;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Store, sort, find and parse location data
 */
public final class LocationCache extends Vector
{
    /**
     * Supplies the user name, the selected name and the new-location callback used by the methods
     * below.
     */
    public Mologogo midlet;
    /**
     * Number of pins whose two getPosition values are both at least 0, set by refresh; it sizes
     * the array in fillShowingLocations, so refresh must compute it first.
     */
    public int activeCount;
    
    /**
     * Color table of 13 rows with three components each; row 0 is used for own pins and rows 1 to
     * 12 are cycled for everyone else in sortLocations.
     */
    public int colors[][];
    
    public LocationCache( Mologogo midlet )
    {
      this.midlet = midlet;
      // Every component below lies between 0 and 255, and a whole row is handed to PixelCoords and
      // then to setColor.
      colors = new int[13][3];

      colors[0][0] = 100;
      colors[0][1] = 100;
      colors[0][2] = 255;
      
      colors[1][0] = 255;
      colors[1][1] = 0;
      colors[1][2] = 0;
      
      colors[2][0] = 0;
      colors[2][1] = 143;
      colors[2][2] = 91;
      
      
      colors[3][0] = 112;
      colors[3][1] = 54;
      colors[3][2] = 150;
      
      colors[4][0] = 255;
      colors[4][1] = 144;
      colors[4][2] = 0; 
      
      colors[5][0] = 1;
      colors[5][1] = 152;
      colors[5][2] = 186;
      
      colors[6][0] = 255;
      colors[6][1] = 98;
      colors[6][2] = 0;
      
      colors[7][0] = 140;
      colors[7][1] = 200;
      colors[7][2] = 0;
      
      colors[8][0] = 198;
      colors[8][1] = 0;
      colors[8][2] = 125;
      
      
      colors[9][0] = 255;
      colors[9][1] = 200;
      colors[9][2] = 0;
      
      colors[10][0] = 68;
      colors[10][1] = 77;
      colors[10][2] = 160;
      
      colors[11][0] = 140;
      colors[11][1] = 200;
      colors[11][2] = 0;
      
      colors[12][0] = 198;
      colors[12][1] = 0;
      colors[12][2] = 125;
      
    }

    /**
     * A null pin is not stored, but the midlet is notified either way.
     */
    public final void addLocation( MapPin location )
    {
      if ( location != null )
      {
        this.addElement( location );
      }
      this.midlet.notifyNewLocation();
    }
    
    /**
     * Puts every pin back into an unplaced state: pixel -99,-99, no distance, not resolved.
     */
    private void resetPositions()
    {
    	
      for ( int q = 0; q < this.size(); q++ )
      {
      	MapPin entry = (MapPin)this.elementAt(q);
      	entry.pixelX = -99;
      	entry.pixelY = -99;
      	entry.setDistance( null );
      	entry.resolved = false;
      }
    	
    }
    
    /**
     * Returns the first foundNames entry whose keypad encoding starts with searchName, so
     * searchName is compared as digits: "436" matches "gem" because g, e and m encode to 4, 3 and
     * 6. foundNames is only set by sortLocations, so this needs a sort first.
     */
    public final String findName( String searchName )
    {
    	for (int q = 0; q < foundNames.length; q++ )
    	{
    		String another = encodeName( foundNames[q] );
    		if ( another.startsWith( searchName )) return foundNames[q];
    	}
    	
    	return null;
    	
    }
    
    /**
     * Maps each character of the trimmed, lower-cased name to one keypad digit: letters to their
     * key, digits 2 to 9 to themselves, space and 0 to 0, and anything else, 1 included, to 1.
     * Example: "Al B" gives 2, 5, 0, 2, so "2502".
     */
    private String encodeName( String foundName )
    {
    	foundName = foundName.trim().toLowerCase();
  		char names[] = foundName.toCharArray();

  		StringBuffer encoding = new StringBuffer();
  		// code the name to numbers
  		for ( int q = 0; q < names.length; q++ )
  		{
  			if ( names[q] == 'a' || names[q] == 'b' || names[q]=='c' || names[q]=='2' ) encoding.append( 2 );
  			else if ( names[q] == 'd' || names[q] == 'e' || names[q]=='f' || names[q]=='3' ) encoding.append( 3 );
  			else if ( names[q] == 'g' || names[q] == 'h' || names[q]=='i' || names[q]=='4' ) encoding.append( 4 );
  			else if ( names[q] == 'j' || names[q] == 'k' || names[q]=='l' || names[q]=='5' ) encoding.append( 5 );
  			else if ( names[q] == 'm' || names[q] == 'n' || names[q]=='o' || names[q]=='6' ) encoding.append( 6 );
  			else if ( names[q] == 'p' || names[q] == 'q' || names[q]=='r' || names[q]=='s' || names[q]=='7' ) encoding.append( 7 );
  			else if ( names[q] == 't' || names[q] == 'u' || names[q]=='v' || names[q]=='8' ) encoding.append( 8 );
  			else if ( names[q] == 'w' || names[q] == 'x' || names[q]=='y' || names[q]=='z' || names[q]=='9' ) encoding.append( 9 );
  			else if ( names[q] ==' ' || names[q] == '0' ) encoding.append(  0 );
  			else encoding.append( 1 );
  		}

  		return encoding.toString();
    	
    }
    
    

    
    /**
     * Names in display order: "me" first, then persons, then places and traffic; rebuilt on each
     * sortLocations that completes.
     */
    public String [] foundNames;
    public final void sortLocations()
    {
    	try
    	{
    		// clear pixel pos, distance, etc
    		this.resetPositions();
    		// The bubble sort below works on a copy in ascending creation time; pins without
    		// createdAt count as time 0 and so sort as oldest.
    		MapPin sorted[] = new MapPin[this.size()];
    		this.copyInto( sorted );
        
        
        // sort array for time
        for (int i = 0; i < sorted.length - 1; i++ ) 
        {
           for (int j = 0; j < sorted.length - 1 - i; j++) 
           {
              MapPin a1 = sorted[j];
              long time1 = 0;
              if ( a1.createdAt != null ) time1 = a1.createdAt.getTime();

              MapPin a2 = sorted[j+1];
              long time2 = 0;
              if ( a2.createdAt != null ) time2 = a2.createdAt.getTime();

              // The strict comparison leaves pins with equal times in their existing relative
              // order.
              if ( time1 > time2 )
              {
                 sorted[j+1] = a1;
                 sorted[j] = a2;
              }
           }
        }
        // put back into order, newest at the beginning of the list
        int insert = 0;
        // Writing the ascending array back in reverse puts the newest pin at index 0, which the
        // first-seen coloring below relies on.
        for ( int q=sorted.length-1; q>-1; q-- )
        {
        	this.setElementAt( sorted[q], insert );
        	insert++;
        }
        
        // print out for show
        for ( int q=0; q < this.size(); q++ )
        {
        	MapPin entry = (MapPin)this.elementAt( q );
            long time = 0;
            if ( entry.createdAt != null ) time = entry.createdAt.getTime();
            System.out.println( "" + q + ":" + time );
        }
        
        
        // set color and flag for each name
        
        MapPin self = this.getLatestLocation( this.midlet.getUsername() );
        String lat1 = null;
        String lng1 = null;
        // Without an own pin, lat1 and lng1 stay null, and the distance step below is skipped
        // because it also needs self.
        if ( self != null )
        {
        	lat1 = self.latitude;
            lng1 = self.longitude;
        }
        
        // colorsByName keeps the first, so newest, pin seen per user, while foundLocations ends up
        // holding the last, so oldest, one; only its keys and state are read later.
        Hashtable colorsByName = new Hashtable();
        Hashtable foundLocations = new Hashtable();
        
        // Starts at 1 because row 0 is kept for own pins; it advances for every newly seen person,
        // own ones included, and wraps from 12 back to 1.
        int colorIndex = 1;
        
        for ( int x = 0; x < this.size(); x++ )
        {
        	MapPin entry = (MapPin)this.elementAt( x );
        	foundLocations.put( entry.username, entry );
        	System.out.println( "sort " + x + " " + entry.toString() );
   
        	// calculate distances
        	if ( self != null && ! entry.equals( self ) )
        	{
        		// Only pins other than the own newest one get a distance; that one keeps the null
        		// set by resetPositions.
        		String distance = GeoMath.greatCircleDistance( lat1, lng1, entry.latitude, entry.longitude );
        		entry.setDistance(distance);
        	}
        	
        	// only persons (state 1) get colors
        	if ( entry.state != 1 ) continue;
        	
        	String key = entry.username;
        	System.out.println( "" + x + ":" + key );
        	// After the newest-first sort, the first pin for a user name is its newest and becomes
        	// resolved and visible; later, older pins of that user get the same color but are
        	// hidden and unresolved.
        	if ( ! colorsByName.containsKey( key ) )
        	{
        		PixelCoords coords = null;
        		if ( entry.isOwn )
        		{
        			coords = new PixelCoords( colors[0] );
        		}
        		else
        		{
        			System.out.println( "" + x + " is newest of " + key + " " + colors[colorIndex][0] );
        			
        			coords = new PixelCoords(colors[colorIndex]);
        		}

            	colorsByName.put( key, coords );
            	entry.resolved = true;
            	entry.visible = true;
            	
            	entry.setColor(coords.values);
            	colorIndex++;
            	if ( colorIndex >= colors.length ) colorIndex = 1;
        	}
        	else
        	{
        		PixelCoords coords = (PixelCoords)colorsByName.get(key);
        		entry.setColor(coords.values);
        		entry.resolved = false;
        		entry.visible = false;
        	}
        	
        }
        
        // store the list of names, persons first, then places and traffic
        Vector output = new Vector();
        
        // use enumeration to get key
        Enumeration e = foundLocations.keys();
        
        System.out.println( "found name begins");
       

        
        // Hashtable key order is not defined, so persons are put in front in reverse of the order
        // met, places and traffic are appended, and pins of any other state are left out.
        while(e.hasMoreElements())
        {
        	String key = (String)e.nextElement();
        	System.out.println( "found name as " + key );
            MapPin entry = (MapPin)foundLocations.get( key );
            if ( entry.state == 1 )
            {
            	output.insertElementAt( key, 0 );
            }
            else if ( entry.state == 2 || entry.state == 3 )
            {
            	output.addElement(key);
            }
        }
        // add me to the output
        output.insertElementAt( "me", 0 );
        System.out.println( "found name done");
        
        foundNames = new String[output.size()];
        output.copyInto( foundNames );
        
        
    	}
    	catch (Exception e )
    	{
    		// On any failure foundNames keeps its previous value, while the pins may already be
    		// reordered or recolored.
    		System.out.println("error in LocationCache at sort");
    		e.printStackTrace();
    		
    	}
        System.out.println("out of LocationCache sort OK");
        System.gc();
        
        
    }
    
    /*
     * use the last effective createdAt data value to  
     * determine locations
     */
    public final MapPin getLatestLocation( String searchUser )
    {
    	System.out.println("in getLatestSelf " +
    			" looking for " + searchUser );
    	// A matching pin without createdAt is taken when met and can replace a dated one, but a
    	// later dated match wins only above the best time so far; null comes back when no pin
    	// matches.
    	MapPin location = null;
    	long whenLatest = 0;
    	for ( int q=0; q<this.size(); q++ )
    	{
    		
    		MapPin candidate = (MapPin)this.elementAt(q);
    		System.out.println( "" + q + " of " + this.size() + " is " + candidate.username );
    		if ( ! candidate.matchesUser( searchUser ) ) continue;
    		Date when = candidate.createdAt;
    		if ( when == null ) 
    		{
    			location = candidate;
    			continue;
    		}
    		long millis = when.getTime();
    		System.out.println( "get comparison for getLatestSelf " + millis + " > " + whenLatest );
    		if ( millis > whenLatest )
    		{
    			whenLatest = millis;
    			location = candidate;
    		}
    	}
    	return location;
    }

    /**
     * Any exception from parsing, including a failed login, reaches the caller.
     */
    public final void loadData( String listData ) throws Exception
    {
    	System.out.println( "Location Cache gets " + listData );
  		parseData( listData  );
     
    }
    
    private void parseData( String input ) throws Exception
    {
    	// keep the data as strings until you loop through
    	// the items so you can check against rank and type for 
    	// duplicates
    	try{
			// Null input leaves the cache unchanged.
			if ( input == null ) return;
			
    	// cut leading and trailing pipes (|)   
    	input = input.trim();
         
        // leading |
        if ( input.startsWith( "|" ))
        {
          input.substring( 1, input.length() );
        }
        
        // trailing |
        if ( ! input.endsWith( "|" ))
        {
          // input must end with a pipeline
          input = input + "|";
        }
    	
        // split apart 
        
        int theStart = 0;
        // Records are the texts between pipes and empty ones are dropped, so "a||b|" yields "a"
        // and "b".
        int pipePos = input.indexOf("|", theStart );
        
        Vector output = new Vector();
        
        while ( pipePos > -1 )
        {
        	String theString = input.substring(theStart,pipePos);
        	if ( theString.length() > 0 )
        	{
        	System.out.println( theString );
        	output.addElement( theString );
        	}

        	theStart = pipePos + 1;
        	pipePos = input.indexOf("|",theStart );
        }
        if ( theStart < input.length() )
        {
        	output.addElement( input.substring(theStart,input.length()));
        }

        // output is now a vector of records
        
        for ( int q=0; q < output.size(); q++ )
        {
        	String line = (String)output.elementAt(q);
        	System.out.println( "" + q + ":" + line );
        	
        	theStart = 0;
        	
        	// Fields end at each quote-comma pair, and the text after the last pair is the final
        	// field; values keep their quotes here, and the unquote calls below strip them.
        	int quoteComma = line.indexOf( "\",", theStart );
        	String[] values = new String[8];
        	// Counts the separators found, which equals the index of the last field stored.
        	int which = 0;
        	while ( quoteComma > -1 )
        	{
        		String value = line.substring(theStart,quoteComma+1);
        		System.out.println( "    " + value );
        		values[which] = this.trimQuotes( value );
        		theStart = quoteComma + 2;
        		quoteComma = line.indexOf( "\",", theStart );
        		which++;
        	}
        	// get the last value
        	if ( theStart < line.length() )
        	{
        		String last = line.substring(theStart,line.length());
        		values[which] = last;
        		System.out.println( " >   " + last );
        	}
        	
        	// another record read into data structure
        	// test for uniqueness on rank and 
        	// location type
        	boolean same = false;
        	// A first record with no separator is a status message, not a pin: "failed" throws,
        	// and any other text is skipped.
        	if ( q==0 && which==0 )
        	{
        		System.out.println( "********SYSTEM MESSAGE ******************");
        		System.out.println( values[0] );
        		if ( unquote(values[0]).equals( "failed" ))
        		{
        			throw new Exception( "Login failed" );
        		}
        		else same = true;
        	}
        	else
        	{
        		// Duplicates are judged by rank and type against all cached pins, including those
        		// added earlier in this same call.
        		same = this.containsLocation( parseIntField(values[0]), parseType(this.unquote(values[1])) );
        	}
        	
        	if ( ! same )
        	{
        		MapPin p = new MapPin( this.midlet);
        		
        		p.rank = parseIntField( values[0] );
        		p.state = parseType( this.unquote( values[1] ) );
        		
        		// longitude and latitude get unquoted
        		p.setLongitude( this.unquote( values[2] ));
            	p.setLatitude( this.unquote( values[3]) );
        		
            	// The timestamp is in seconds and is scaled to milliseconds for Date; a value that
            	// fails to parse gives -1 and leaves createdAt unset.
            	long timestamp = parseTimestamp( values[4] );
            	if ( timestamp > -1 )
            	{
        			Date when = new Date( timestamp * 1000 ); 
        			p.createdAt = when;
            	}
        		
            	
            	p.setUsername( this.decodeText( values[5] ) );
            	// Only the pin carrying the current user name runs loadUsername.
            	if ( p.username.equals(this.midlet.getUsername()) )
            	{
            		p.loadUsername();
            	}
           
        		// text is placed on display in the map
        		p.text = this.decodeText( values[6] );
        		
        		// The label is an optional eighth field, and decodeText needs non-null input.
        		if ( values[7] != null )
        		{
        			p.label = this.decodeText( values[7]);
        		}
        		
        		this.addElement( p );
        		
        	}
        	
        
        }
			}
			catch ( Exception e )
			{
				System.out.println( "Excp in parseData in LocationCache" );
				e.printStackTrace();
				// Logged, then rethrown so that loadData's caller sees the failure.
				throw e;
			}
			
    	

    }
    
    /**
     * Checks whether a location with this rank and state is already cached
     */
    private boolean containsLocation( int rank, int state )
    {
    	// Linear scan; true on the first pin with both rank and state equal.
    	for ( int q=0; q < this.size(); q++ )
    	{
    		MapPin another = (MapPin)this.elementAt(q);
    		if ( another.rank == rank && another.state == state )
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns -1 for null or non-numeric text, because Long.parseLong throws NumberFormatException
     * on both.
     */
    private long parseTimestamp( String value )
    {
    	// quotes MIGHT be around value...
    	
    	try
    	{
    		return Long.parseLong( this.unquote( value ) );
    	}
    	catch ( Exception e )
    	{
    		System.out.println( "parse long gets " + value );
    		e.printStackTrace();
    		return -1;
    	}
    	
    }
    
    /**
     * Same as parseTimestamp: any parse failure, null included, yields -1.
     */
    private int parseIntField( String value )
    {
    	// quotes MIGHT be around value...
    	
    	try
    	{
    		return Integer.parseInt( this.unquote( value ) );
    	}
    	catch ( Exception e )
    	{
    		System.out.println( "parseInt gets " + value );
    		e.printStackTrace();
    		return -1;
    	}
    	
    }
    
    /**
     * Trims, then removes at most one quote at each end: " \"abc\" " becomes abc, and a lone quote
     * becomes an empty string.
     */
    private String unquote( String in )
    {
    	if ( in == null ) return in;
    	in = in.trim();
    	if ( in.startsWith( "\"" ) )
    	{
    		in = in.substring( 1, in.length() );
    	}
    	if ( in.endsWith( "\"" ) )
    	{
    		in = in.substring( 0, in.length() - 1 );
    	}
    	return in;
    }
    
    /**
     * Turns ^ into a comma and every character below 32 into a space after unquoting, so
     * "a^<tab>b" becomes "a, b".
     */
    private String decodeText( String in )
    {
    	String unquoted = this.unquote( in );

    	String text = unquoted.replace( '^', ',' );
    	if ( text != null )
    	{
    		char chars[] = text.toCharArray();
    		for ( int q = 0; q < chars.length; q++ )
    		{
    			int c = chars[q];
    			if ( c < 32 ) chars[q] = 32;
    		}
    		text = new String( chars );
    	}
    	
    	return text;
    	
    }
    
    private String trimQuotes( String in )
    {
    	if ( in == null ) return in;
    	in = in.trim();
    	if ( in.startsWith( "\"" ) )
    	{
    		in.substring( 1, in.length() );
    	}
    	if ( in.endsWith( "\"" ) )
    	{
    		in.substring( 0, in.length() - 1 );
    	}
    	return in;
    }
    
    /**
     * Positions in showingLocations to highlight: resolved persons and every place or traffic pin.
     */
    public int[] highlightedIndices;
    /**
     * Placed pins in list order, with the selected pin moved to slot 0.
     */
    public MapPin showingLocations[];
    /*
     * Use this method to decide which pins to 
     * show
     */
    public final void refresh()
    {
    	
    	// Reset so that repeated refresh calls recount from scratch.
    	this.activeCount = 0;
    	System.out.println( "********************");
    	for ( int q = 0; q < this.size(); q++ )
    	{
    		MapPin another = (MapPin)this.elementAt(q);
    		int p[] = another.getPosition();
    		StringBuffer readBack = new StringBuffer();
    		readBack.append(another.username );
    		readBack.append( "|" );
    		readBack.append( another.latitude );
    		readBack.append( "|" );
    		readBack.append( another.longitude );
    		readBack.append( "|" );
    		readBack.append( another.getText() );
    		System.out.println( readBack.toString() );
    		System.out.println( "activeCount " + q + " " + another.username + ":" + p[0] + ":" + p[1] );
    		if ( p[0] > -1 && p[1] > -1 )
    		{
    			this.activeCount++;
    		}
    	}
    	System.out.println( "active count is " + this.activeCount );
    	System.out.println( "********************");


    	this.fillShowingLocations();
    	
    }
    
    private void fillShowingLocations()
    {
    	// Uses the same test as refresh, so which ends at activeCount as long as no position
    	// changes between the two calls.
    	MapPin output[] = new MapPin[this.activeCount];
    	int which = 0;
    	int selectedLocation = -1;
    	MapPin selected = this.getLatestLocation(this.midlet.getSelectedName());
    	Vector vHighlights = new Vector();
    	// build the pixel positions for pins 
    	for (int q = 0; q < this.size(); q++ )
    	{
    		MapPin another = (MapPin)this.elementAt(q);
    		int p[] = another.getPosition();
    		if ( p[0] > -1 && p[1] > -1 )
    		{
    			System.out.println( "fillShowingLocations " + which + " with " + another.username );
    			output[which] = another;
    			// Records the selected pin's slot so that the swap and highlight fix-up below can
    			// use it.
    			if ( another.equals(selected) )
    			{
    				selectedLocation = which;
    			}
    			// 1 = person, 2 = place, 3 = traffic
    			if ( another.state == 1 )
    			{
    				if ( another.resolved )
    				{
    					vHighlights.addElement(new Integer(which));
    				}
    			}
    			else if ( another.state == 2 || another.state == 3 )
    			{
    				vHighlights.addElement(new Integer(which));
    			}
    			which++;
    		}
    	}
    	
    	// bring the selected self to the top if it is not there
    	
    	if ( selected != null )
    	{
    		
    		// The selected pin is swapped into slot 0. highlightedIndices were recorded before the
    		// swap, so the two swapped slots are exchanged in them below.
    		if ( selectedLocation > 0 )
    		{
    			System.out.println( "swap self to top from " + selectedLocation + " out of " + output.length );
    		
    			output[selectedLocation] = output[0];
    			output[0] = selected;
    		}
    		
    	}
    	
    	// store the highlighted indices
    	
    	this.highlightedIndices = new int[vHighlights.size()];
    	for ( int q=0; q<vHighlights.size(); q++ )
    	{
    		Integer value = (Integer)vHighlights.elementAt(q);
    		this.highlightedIndices[q] = value.intValue();
    		// Example: with the selected pin at slot 3, highlights [0, 3] become [3, 0], following
    		// the two pins that changed places.
    		if ( selectedLocation > 0 && value.intValue() == selectedLocation )
    		{
    			this.highlightedIndices[q] = 0;
    		}
    		else if ( selectedLocation > 0 && value.intValue() == 0 )
    		{
    			this.highlightedIndices[q] = selectedLocation;
    		}
    	}
    	
    	
    	this.showingLocations = output;
    	
    }
    
    /**
     * Maps type words, ignoring case and surrounding spaces, to state codes 1, 2 and 3; null or
     * any other word gives -1, which is never colored or listed in foundNames.
     */
    private int parseType( String in )
    {
    	if ( in == null ) return -1;
    	in = in.trim();
    	in = in.toLowerCase();
    	if ( in.equals( "person" ))
    	{
    		return 1;
    	}
    	if ( in.equals( "place" ))
    	{
    		return 2;
    	}
    	if ( in.equals( "traffic" ))
    	{
    		return 3;
    	}
    	return -1;
    }

}
