package unnamed;

import com.mologogo.Mologogo;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * This loads new map images
 */
public final class MapLoader implements Runnable
{
    public Mologogo midlet;

    public boolean running;
    /**
     * start() sets refreshPending before it checks running, so a request made during a pass causes
     * another loop pass instead of a second thread.
     */
    public boolean refreshPending;
    public Thread thread;
    
	public int tileX;
	public int tileY;
	
	public int currentDiffX;
	public int currentDiffY;
    public int mapType;
    public int zoom;

    public int offsetX;
    public int offsetY;
    public Image mapImage;

    public MapLoader( Mologogo mid )
    {
      this.midlet = mid;
      this.running = false;
      this.refreshPending = false;
      this.tileX = 0;
      this.tileY = 0;
      this.currentDiffX = 0;
      this.currentDiffY = 0;
      this.mapType = 0;
      // -1 makes the first pass reload the image unless the requested zoom is also -1.
      this.zoom = -1;
    }

    
    public final void start()
    {
      this.refreshPending = true;
      if ( this.running ) return;
      thread = new Thread( this );
      thread.start();
    }

    public int downloadRemaining;
    
    public final void run()
    {
      this.running = true;
      
      while ( this.refreshPending )
      {
        this.downloadRemaining = -1;
        // Cleared at the start of a pass, so requests made while this pass runs trigger another
        // one.
        this.refreshPending = false;
        System.out.println( "ok, running MapLoader now" );
        
          int newZoom = this.midlet.zoom;
          int newType = this.midlet.mapType;

          System.out.println( "go and set zoom " + newZoom + " and mapType " + newType );
    		LocationCache allFound = this.midlet.getLocationService();
    		allFound.sortLocations();
    		// if no pin comes back, the catch below handles it
    		MapPin p = allFound.getLatestLocation( this.midlet.getSelectedName() );
    		
        try
        {
          // s holds tile x, tile y, then the pixel offset inside the tile. Global pixel position
          // is 256 * tile + offset.
          int[] s = GeoMath.pixelPosition( p.latitude, p.longitude, newZoom );
          if ( s[0] == this.tileX && s[1] == this.tileY && this.zoom == newZoom && this.mapType == newType )
          {
          	// dont bother to reload map image
            if ( this.midlet.mapScreen != null )
            {
            	// Within the same tile, the pin is moved from the stored offset by the change since
            	// the download instead of downloading a new image.
            	int diffX = s[2] - this.currentDiffX;
            	int diffY = s[3] - this.currentDiffY;
            	p.pixelX = this.offsetX + diffX;
            	p.pixelY = this.offsetY + diffY;
            }
          }
          else
          {
            System.out.println( "need to refresh map image");
            
        	try
        	{
          
        		// The tile state is updated before the download, so a failed download is not
        		// retried for the same tile.
        		this.tileX = s[0];
        		this.tileY = s[1];
        		this.currentDiffX = s[2];
        		this.currentDiffY = s[3];
        		this.zoom = newZoom;
        		this.mapType = newType;
        		// only make this request if the applet is not paused...
        		if ( ! this.midlet.paused )
        		{
          this.loadMapImage( this.tileX, this.tileY, newZoom, this.currentDiffX, this.currentDiffY, this.mapType );
        		}
        		else
        		{
        			// nothing was downloaded, so the next pass loads this tile
        			this.zoom = -1;
        		}
        	  
        	}
        	catch ( Exception e )
        	{
        		// The socket flag is released because loadMapImage() can throw while holding it. A
        		// bundled placeholder image is shown instead.
        		Mologogo.setSocketInUse( false );
        		System.out.println( "exception in loadMapImage" );
        		e.printStackTrace();
        		this.mapImage = Image.createImage( "/images/tempmap.png" );
          
        	}
        	
            // place the selected pin at the center of the map image
            this.offsetX = this.mapImage.getWidth() / 2;
            // If the app is paused and no image was ever loaded, mapImage is null here, and the
            // outer catch ends this pass.
            this.offsetY = this.mapImage.getHeight() / 2;
        	p.pixelX = this.offsetX;
        	p.pixelY = this.offsetY;
        	
          }
          
          // now go through and compute the relative position of all the 
          // rest of the pins
          
          // map center
          // first find the center tile 
          // tileX, tileY
          // now find origin pointX pointY
          int startX = (256*this.tileX + this.currentDiffX) - 128;
          // The view is a 256-pixel window around the selected pin, 128 pixels on each side. For
          // example, tileX 10 and diff 40 give 2472, so the window runs from 2472 to 2728.
          int startY = (256*this.tileY + this.currentDiffY) - 128;

          for (int q=0;q<allFound.size(); q++ )
          {
        	  MapPin another = (MapPin)allFound.elementAt(q);
        	  if ( another.equals(p) ) continue;
        	  
        	  // OK - here is the other position 
        	  int i[] = GeoMath.pixelPosition( another.latitude, another.longitude, newZoom );
        	  int globalX = (256 * i[0]) + i[2];
        	  int globalY = (256 * i[1]) + i[3];
        	  
        	  // make sure this pixel pos is in bounds
        	  if ( globalX >= startX && globalX <= startX + 256 && globalY >= startY && globalY <= startY + 256 )
        	  {
        		  System.out.println("here's a candidate for viewing " + another.latitude + " " + another.longitude);
           		  System.out.println( another.username + " with " + another.getText() );
           		  System.out.println("currentDiffX " + this.currentDiffX + ", currentDiffY " + this.currentDiffY );
           		  System.out.println("s[2] " + i[2] + ", s[3] " + i[3] );
           		  
        		  another.pixelX = globalX - startX;
            	  another.pixelY = globalY - startY;
            	  
        	  }
        	  else
        	  {
        		  // -1 keeps the pin out of refresh()'s count of shown pins.
        		  another.pixelX = -1;
        		  another.pixelY = -1;
        	  }
        	
          }
          
          
          // refresh() has to run after every pin is positioned so that activeCount matches.
          allFound.refresh();
          // once markers are positioned - reset the center on the map
			this.midlet.showMap();
          
          if ( this.midlet.mapScreen != null )
          {
          	this.midlet.mapScreen.centerMap();
          }

      
        }
      
        catch (Exception e )
        {
        	Mologogo.setSocketInUse( false );
        	System.out.println( "exception in MapLoader" );
        	e.printStackTrace();

        }
      }
      this.running = false;
      
  }
    
    
    private void setDownloadRemaining( int downloadSize, int soFar )
    {
    	// HttpConnection.getLength() returns -1 when the length is unknown. In that case progress
    	// is reported as -1.
    	if ( downloadSize < 0 )
    	{
    		this.downloadRemaining = -1;
    		return;
    	}
    	this.downloadRemaining = GeoMath.percentOf( soFar, downloadSize );
    	System.out.println( "set download remaining" + 
    			" downloadSize " + downloadSize + ", soFar " + soFar + ", downloadRemaining " +
    			this.downloadRemaining);
    }
    
    /**
     * This downloads the map image for the given tile, zoom, offsets and map type
     * @param tilex
     * @param tiley
     * @param zoom
     * @param offsetx
     * @param offsety
     * @param mapType
     */
    private void loadMapImage( int tilex, int tiley, int zoom, int offsetx, int offsety, int mapType )
     throws Exception
    {
      byte[] data=null;
      HttpConnection hc=null;
      DataInputStream di=null; 
      String url = null;
      
        int urlBase[] = {76583, 77235, 77107, 77231, 77049, 76526, 76782, 76470, 77366, 76726, 76781, 77478, 77489, 77344, 76597, 76456, 76723, 76984, 76972, 76718, 77101, 76970, 77092, 76472, 76525, 77090, 77102, 77612, 76654, 77222, 77105, 76576, 77621, 76968, 76467, 77368, 76782, 77356, 76462, 76973, 77482, 76964, 77112, 76398, 77228, 76728, 77235, 77361, 76448, 76968, 76971, 76781, 77481, 77618, 76591, 77310, 77107, 77608, 77611, 77476, 76983, 76668};
        int beforeTileY[] = {77541, 76467, 77480, 77611, 76964, 77112, 76668};
        int beforeZoom[] = {76901, 76857, 77486, 77358, 76844, 76540 };
        int beforeOffsetX[] = {76901, 77475, 77480, 76965, 77349, 77495, 76668 };
        int beforeOffsetY[] = {76773, 77603, 76840, 76837, 77093, 76856, 77052 };
        int beforeMapType[] = {76901, 76460, 76704, 77103, 77331, 77624, 76847, 77348, 76412 };

        url =
          this.midlet.decodeString(urlBase) +
          tilex +
          this.midlet.decodeString(beforeTileY) +
          tiley +
          this.midlet.decodeString(beforeZoom) +
          zoom +
          this.midlet.decodeString(beforeOffsetX) +
          offsetx +
          this.midlet.decodeString(beforeOffsetY) +
          offsety +
          this.midlet.decodeString(beforeMapType) + mapType;

        System.out.println( url );

        // make sure no other processes are happening here
        while ( Mologogo.socketInUse() )
        {
        	Thread.sleep(1000);
        	System.out.println( "MapLoader is waiting for a free socket" );
        }
        Mologogo.setSocketInUse( true );
        
        this.midlet.setSplashScreenMessage( "getting map" );
        // open the connection and get the InputStream
        hc = (HttpConnection)Connector.open(url);

        try
        {
            // download the image to a byte array
            int downloadSize = (int)hc.getLength();
            di = new DataInputStream(hc.openInputStream() ); 
        
            int clipSize = 1024;
            // get the data from the buffered input
            int now = 1;
            int index = 0;
            int read;
            while( (read = di.read()) > (-1) )
            {
                // The buffer grows by 1024 bytes at each 1 KB boundary and copies the bytes already
                // read. For example, at index 1024 a 2048-byte buffer receives the first 1024 bytes.
                // Progress is updated once per KB.
                if ( index % clipSize == 0 )
                {
                  byte out[] = new byte[now*clipSize];
                  if ( data != null )
                  {
                	  System.arraycopy( data, 0, out, 0, ((now-1) * clipSize) );    	  
                  }
                  data = out;
                  now++;
              
                  this.setDownloadRemaining( downloadSize, index );
                }
            
              data[index] = (byte)read;
              index++;
            }
        
            // size the download array to the data read
            byte out[] = new byte[index];
            // An empty response leaves data null, so this copy throws and the caller falls back to the
            // placeholder image.
            System.arraycopy( data,0,out,0,index );
            data = out;
        }
        finally
        {
          // clean up the connections, also when the read fails
          hc.close();
          if ( di != null ) di.close();
        }
            
      // The socket flag is released before decoding, which does not need the connection.
      Mologogo.setSocketInUse( false );
      System.gc();
      this.midlet.setSplashScreenMessage( "map complete" );
      System.out.println( "image byte array is " + data.length );
      // Throws if the bytes are not a decodable image. The caller then uses the placeholder image.
      mapImage = Image.createImage(data,0,data.length);
      
      if ( this.midlet.mapScreen != null )
      {
    	  this.midlet.mapScreen.mapImage = this.mapImage;
    	  this.midlet.mapScreen.needsRedraw = true;
      }
      
    }


    
}
