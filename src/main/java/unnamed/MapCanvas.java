package unnamed;

import com.mologogo.Mologogo;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the map image, the friend pins and the overlays on top of it.
 */
public final class MapCanvas  extends Canvas implements Runnable {
	
	public Mologogo app;
	public Image mapImage;
	public Thread thread;
	public boolean running;
    public int offsetX, offsetY;
	public int dragStep; 
	public long lastKeyTime;

    //incremented on every paint
	public int frameCount;
	public int lastKeyFrame;

	/** using this to save cpu, etc by only repainting when necessary **/
	public boolean needsRedraw;
	
	public Image pinImage;
	public Image pinManualImage;
	
	/**instead of a big pin, just a dot**/
	public  Image dotImage;
	/**very small traffic icon**/
	public  Image trafficImage;
	
	/**main search icon for indicating that a lookup is running.**/
    public  Image searchIcon;
    
	public  Font smallFont;
	public  Font mediumFont;

	/**
	 * index into the shown locations, so its easy to increment through 
	 * and focus on different users all getting drawn at once..
	 */
	public int spotIndex;
	
	/**
	 * when set, the highlighted pin cycles through the shown locations on its own.
	 */
	public boolean autoCycle;
	
	
	public int lastKey;
	public boolean showClock;
    public boolean blanked;
    
    /**
     * set by a double '#', the next highlighted pin is offered as the spot.
     */
    public boolean selectPending;
	
    /**did anyone ask for a dbg screen?*/
    public boolean showDebug;
    
    public StringBuffer keypadBuffer;
    public String searchTerm;
    public int findLabelWidth;
    
    /**layers painted over the map while map or satellite data is loading**/
    public Image loadingMapImage, loadingSatImage;
    
    /**background of the find bar and the menu**/
    public Image overlayImage;
    
    //for the screen zoom overlay
    public Image plusImage, minusImage, mapUpImage, mapDownImage, satUpImage, satDownImage, towerImage, sleepImage;
    public boolean menuOpen;
    public int menuItem; 
    public int menuColumn;
    public int mapType;

	/**
	 * @param app
	 * @param img - nullable, a placeholder map is loaded then.
	 */
	public MapCanvas (Mologogo app, Image img) {
		super();
		this.app = app;
		this.mapImage = img;
		dragStep = 2;
		frameCount = 0; 
		autoCycle = true;
		spotIndex = 0;
		showClock = false;
		blanked = false;
		selectPending = false;
		searchTerm = null;
		keypadBuffer = new StringBuffer();
		try {
			pinImage                      = Image.createImage("/images/pin.png");
			pinManualImage                = Image.createImage("/images/pin_point_manual.png");
			dotImage                      = Image.createImage("/images/dot.png");
			Image.createImage("/images/invertedpin.png");
			mapUpImage                    = Image.createImage("/images/button_map_up.png");
			mapDownImage                  = Image.createImage("/images/button_map_down.png");
			satUpImage                    = Image.createImage("/images/button_sat_up.png");
			satDownImage                  = Image.createImage("/images/button_sat_down.png");
			towerImage                    = Image.createImage("/images/tower.png");
			sleepImage                    = Image.createImage("/images/sleep_icon.png");
			//overlay = background of find bar, menu items
			overlayImage                  = Image.createImage("/images/overlay.png");
			plusImage                     = Image.createImage("/images/plus.png");
			minusImage                    = Image.createImage("/images/minus.png");
			trafficImage                  = Image.createImage("/images/traffic.png");

			
			loadingMapImage               = Mologogo.mapLoaderImage;
			loadingSatImage               = Mologogo.satLoaderImage;
			searchIcon                    = Image.createImage("/images/search_icon.png");
			
			
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			// Room kept in the find bar for the text around a match; findPlace trims the match to
			// the screen width less this.
			findLabelWidth = mediumFont.stringWidth("find: [#]..");
			
			// Reached only if all loads before it succeed; an earlier failure leaves this and the
			// later images null.
			if(mapImage == null)
				mapImage =  Image.createImage("/images/tempmap.png");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		running = true;
		needsRedraw = true;
		menuOpen = false;
		// The repaint thread starts here, so paint may run before the caller finishes setting up.
		thread = new Thread(this);
		thread.start();
	}
	
	 /**
     * Forces a full redraw and resets the frame counter used for the idle screen.
     */
    public final void forceRedraw() {
    	needsRedraw = true;
		frameCount = 0;
    }
	
	/**
	 *  the Mologogo map.
	 */
	public final void paint(Graphics g) {
	    
	    // Blanks after 300 frames with no key, about a minute at the 200 ms pace of run(). Because
	    // this path returns before frameCount++, the counter stops while blank, so only a key
	    // press (lastKeyFrame) or forceRedraw wakes the screen.
	    if (frameCount - lastKeyFrame > 300 || Mologogo.STEALTHMODE) {
	        // blanked makes the black screen and sleep icon be drawn once, not every frame; a
	        // frame that is not blank clears it so the next blanking draws again.
	        if (!blanked) {
	            g.setColor(0,0,0);
	            g.fillRect(0, 0, this.getWidth(), this.getHeight());
	            if (!Mologogo.STEALTHMODE) {
	                g.drawImage(sleepImage, this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER|Graphics.BOTTOM);
	            }
	            blanked = true;
	        }
	        return;
	    }
	    
	    blanked = false;
	    // Full redraw when asked for, and otherwise every 10th frame, about every 2 s.
	    if (needsRedraw || frameCount % 10 == 0) {
			//do stuff that should only be done when necessary, not on every frame.
			g.setFont(smallFont);
			//refresh the screen and background of it to clear old stuff
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (mapImage != null) {
				//user can only move it on either or both axis when the map image is larger than the screen. 
				//a map smaller than the screen gets centered on that axis:
				if (mapImage.getHeight() < this.getHeight()) {
					// A map smaller than the screen is recentered on every full redraw, overriding
					// any panning on that axis.
					offsetY = (this.getHeight() - mapImage.getHeight()) / 2;
				}
				if (mapImage.getWidth() < this.getWidth()) {
					offsetX = (this.getWidth() - mapImage.getWidth()) / 2;
				}
				
				g.drawImage(mapImage, offsetX, offsetY,Graphics.TOP|Graphics.LEFT);

				g.setColor(50,50,50);
				g.drawRect(offsetX, offsetY, mapImage.getWidth() - 1, mapImage.getHeight() - 1);
				g.drawRect(offsetX + 1, offsetY + 1, mapImage.getWidth() - 2, mapImage.getHeight() - 2);		
			}
			
			if (app != null && app.mapUpdater != null) {
				//running is true while the map updater is downloading.
				if(!app.mapUpdater.running) {
					LocationCache cache = app.getLocationService();
					//cycles through individual users when the autocycle is on or when the user is "browsing" them..
					spotIndex = spotIndex % cache.activeCount;
					
					MapPin[] locations = cache.showingLocations;
					int[] sequence = cache.highlightedIndices;
					MapPin topPin = null;
					
					// Walks from last to first so lower indices paint over higher ones; the
					// highlighted pin is skipped here and drawn last by drawSpotLabel.
					for(int index = locations.length - 1 ; index >= 0; index--) {
						MapPin curSpot = locations[index];
						int[] curCoords = curSpot.getPosition();
						int curX = curCoords[0];
						int curY = curCoords[1];
						
						if(autoCycle) {
							// Every 10 frames the next entry of highlightedIndices is highlighted.
							// With frameCount 25 and three entries, slot 2 is used.
							if(sequence[(frameCount / 10) % sequence.length] == index)
								topPin = curSpot;
							else
								drawSpotMarker(g, curSpot, curX, curY, offsetX, offsetY, false);
						}
						else {
							if(index == spotIndex) 
								topPin = curSpot;
							else
								drawSpotMarker(g, curSpot, curX, curY, offsetX, offsetY, false);								
						}
					}

					//draw the label last so it doesnt get drawn over by other pins..
					if(topPin != null && !menuOpen) {
							drawSpotLabel(topPin, g, offsetX, offsetY);
						if(selectPending) {
							System.out.println("OK then, check if the user wants to use " + topPin.username + " as spot");
							// Called from paint, once: selectPending is cleared after it. With no
							// highlighted pin, or with the menu open, the request waits for a
							// later frame.
							app.promptSetLocation(topPin);
							selectPending = false;
						}
					}
				}
			
				if (showClock) {
					g.setColor(255,255,255);
					g.setFont(mediumFont);
					String clockSign = Mologogo.getTimeString();
					g.drawString(clockSign, 1, 1,Graphics.TOP|Graphics.LEFT);
					g.setColor(0,0,0);
					g.drawString(clockSign, 0, 0,Graphics.TOP|Graphics.LEFT);
				}

			}
			else {
				System.out.println("no map loader?");
			}
		
			//try to overlay the menu straight on top
			drawMenuOverlay(g);
        }
	    
		needsRedraw = false;
		
		//DISPLAY ACTION ICONS HERE:
		//includes the loading image while the map updater is downloading
		int loadingOffset = 0;
		if (app.mapUpdater != null && app.mapUpdater.running) {
			// While downloading, pins are not drawn and needsRedraw stays true, so every frame is
			// a full redraw.
			autoCycle = true;
			
			//blinking loading icon at the top right
			if(frameCount % 6 < 4)
				g.drawImage(loadingMapImage, this.getWidth(), loadingSatImage.getHeight() * 2, Graphics.RIGHT|Graphics.TOP);
			
			//start the progress bar
            loadingOffset = this.getHeight()/2;
            g.setColor(100,100,100);
            g.fillRoundRect((this.getWidth() / 4) + 2, loadingOffset + 2, this.getWidth()/2, 10, 5, 5);
            g.setColor(255,255,255);
            g.fillRoundRect(this.getWidth() / 4, loadingOffset, this.getWidth()/2, 10, 5, 5);
            g.setColor(50,50,100);
            g.drawRoundRect(this.getWidth() / 4, loadingOffset, this.getWidth()/2, 10, 5, 5);
            
            //segments show the download progress when it is known, else an animation
            int bars = 0;
            int style = 0;
            if (app.mapUpdater != null) {
        		if (app.mapUpdater.downloadRemaining > -1) {
        			// Known progress in percent is divided by 100 / segment count. At width 240
        			// the bar is 120 px, so 12 segments and a divisor of 8; 40 percent gives 5
        			// segments.
        			bars =  app.mapUpdater.downloadRemaining / (100 / ((this.getWidth()/2) / 10));
        			style = 1;
        		}
        		else {
            		// With no known progress the segment count grows 0..11 (at width 240) and
            		// wraps, as an animation.
            		bars =  frameCount % ((this.getWidth()/2) / 10);
        		}
            }
            
            for(int i = 0; i < bars; i++){
            	if(style == 0) {
            		g.setColor(100,100,255);
            	}
            	else {
            		g.setColor(220,0,255);
            	}
            	//5 wide every 10 pixels, for gaps between each segment: 
            	g.fillRect((i * 10)  + (this.getWidth() / 4), loadingOffset, 5, 10);
            	g.setColor(80,80,80);
            	g.drawRect((i  * 10)+ (this.getWidth() / 4), loadingOffset, 5, 10);
            }
			
            autoCycle = true;
            needsRedraw = true;
		}
		
		//splash screen message at the top, if there is one
		String message = app.getSplashScreenMessage(3);
		if(message != null) {
			g.setFont(smallFont);
			int messageWidth = smallFont.stringWidth(message);
			
			if(overlayImage != null) {
				// The clip keeps the tiled overlay to the box behind the text; it is reset after
				// the text because all later drawing needs the full screen.
				g.setClip(this.getWidth()/2 - messageWidth / 2 - 2, 0, messageWidth + 4, smallFont.getHeight() + 2);
				for (int i =0; i < this.getWidth(); i += overlayImage.getWidth()) {
					g.drawImage(overlayImage, i, 0, Graphics.TOP|Graphics.LEFT);
				}
			}
			else {
				g.setColor(255,255,255);
				g.fillRect(this.getWidth()/2 - messageWidth / 2 - 2, 0, messageWidth + 4, smallFont.getHeight() + 2);
			}
			g.setColor(100,100,100);
			g.drawString(message, this.getWidth()/2, 0, Graphics.HCENTER|Graphics.TOP);	
			g.setClip(0,0, this.getWidth(), this.getHeight());
		}
		
		// The satellite icon (phases 3-5 of 6) and the search icon (phases 0-2) share the same
		// spot and alternate. Each keeps needsRedraw set so the blinking goes on.
		if(app.locationManager != null && app.locationManager.searching) {
			if(frameCount % 6 > 2)
				g.drawImage(loadingSatImage, this.getWidth(), loadingSatImage.getHeight(), Graphics.RIGHT|Graphics.TOP);
			needsRedraw = true;
		}
		
		if(app.searchTask != null && app.searchTask.lookupActive) {
			if(frameCount % 6 <= 2)
				g.drawImage(searchIcon, this.getWidth(), searchIcon.getHeight(), Graphics.RIGHT|Graphics.TOP);
			needsRedraw = true;
		}
		
		//signal strength icon, a strip of five levels clipped to the current one
		if(Mologogo.signalStrengthImage != null) {
			// The icon is a strip of five equal frames. Clip to the last fifth of the screen, then
			// shift the strip so frame getUserStatus() lands there. A 100 px strip with status 2
			// is drawn at width - 60, showing its 40..60 px frame.
			g.setClip(this.getWidth() - Mologogo.signalStrengthImage.getWidth() / 5, 
					0, 
					Mologogo.signalStrengthImage.getWidth() / 5, 
					Mologogo.signalStrengthImage.getHeight());
			g.drawImage(Mologogo.signalStrengthImage, 
	    			this.getWidth() - (Mologogo.signalStrengthImage.getWidth() / 5) * (Mologogo.getUserStatus() + 1), 
					0, 
					Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0, this.getWidth(), this.getHeight());
		}
		
		//type-ahead find bar at the bottom edge
		String keypadString = null;
		
		if (keypadBuffer != null && keypadBuffer.toString().length() > 0) {
			keypadString = keypadBuffer.toString();
			String result = findPlace(keypadString);
			
			int resultWidth = mediumFont.stringWidth(result) + 5;
			int keypadWidth = mediumFont.stringWidth(keypadString);
			g.setFont(mediumFont);
			
			g.setColor(255,255,255);
			g.fillRoundRect(0,
						   this.getHeight() - (mediumFont.getHeight() * 2), 
						   Math.max(resultWidth, keypadWidth + 5), 
						   (mediumFont.getHeight() * 2),   
						   5, 5);

			g.setColor(100,100,100);		
			g.drawRoundRect(0, 
						   this.getHeight() - (mediumFont.getHeight() * 2), 
						   Math.max(resultWidth, keypadWidth + 5), 
						   (mediumFont.getHeight() * 2) - 1,
						   5, 5);
			
			g.setColor(0,0,0);
			g.drawString(result, 1, this.getHeight() - mediumFont.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
			g.setColor(100,100,100);
			g.drawString(keypadString, 1, this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);   
			
			//blinking cursor
			if(frameCount % 2 == 0)
				g.setColor(255,255,255);

			// Two-pixel cursor after the typed digits: gray, or white on even frames, so it
			// blinks.
			g.drawLine(keypadWidth+3, this.getHeight() - mediumFont.getHeight(), keypadWidth+3, this.getHeight());
			g.drawLine(keypadWidth+2, this.getHeight() - mediumFont.getHeight(), keypadWidth+2, this.getHeight());
		}
		
		if(showDebug) {
			g.setColor(255,255,255);	
			int debugHeight =  smallFont.getHeight() * 4;
			g.fillRect(0, 0, this.getWidth(), debugHeight);
			
			g.setFont(smallFont);
			g.setColor(100,100,100);
			// the location rows wait for a location thread
			if (app.locationManager != null) {
				g.drawString("#success:" + app.locationManager.consecutiveFixes + " #fails:" + app.locationManager.failedFixes, 2, 0, Graphics.TOP|Graphics.LEFT);
				g.drawString("loc.thread count:" + app.locationManager.cycleCount, 2, smallFont.getHeight() * 1, Graphics.TOP|Graphics.LEFT);
				g.drawString("gps status:" + app.locationManager.debugStatus, 2, smallFont.getHeight() * 2, Graphics.TOP|Graphics.LEFT);
			}
			g.drawString("batt:" + Mologogo.getDeviceStatus() + " signal:" + Mologogo.getUserStatus(), 2, smallFont.getHeight() * 3, Graphics.TOP|Graphics.LEFT);
		}
		
		frameCount++;
	}
	
	/**
	 * simple type ahead find: looks up a name matching the typed keypad digits
	 * and builds the text of the find bar, shortened to fit the screen.
	 * 
	 * @param s - keypad digit string 
	 * @return - find bar text, or "no match"
	 */
	private String findPlace(String s) {
		LocationCache cache = app.getLocationService();		
		if (cache != null) { 
			String possibleMatch = cache.findName(s);
			if (possibleMatch != null) {
				searchTerm = possibleMatch;
				String returnValue;
				int resultWidth = mediumFont.stringWidth(possibleMatch);
				boolean truncated = false;
				while (resultWidth > this.getWidth() - findLabelWidth) {
					possibleMatch = possibleMatch.substring(0, possibleMatch.length() - 1);
					resultWidth = mediumFont.stringWidth(possibleMatch);
					truncated = true;
				}
				
				if (truncated) possibleMatch += "..";
					returnValue = "find:" + possibleMatch + " [#]";
				
				return returnValue;
			}
		}
		
		
		return "no match";
	}
	
	/**
	 * zoom level and map type menu, drawn over the left side of the map.
	 * 
	 * @param g
	 */
	private void drawMenuOverlay(Graphics g) {
		if(menuOpen) {
			
			try {
				// Five overlay columns are tiled from the top down to one tile past the bottom
				// edge. Any exception in this method is printed and the rest of the frame is still
				// painted.
				if (overlayImage != null) {
				
					for(int ox=0; ox < 5; ox++) {
						int count = (this.getHeight() / overlayImage.getHeight()) + 1;
						for(int oy=0; oy < count; oy++) {
							g.drawImage(overlayImage, (ox * overlayImage.getWidth()), oy * overlayImage.getHeight(), Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				
				final int menuZoomColumnWidth = 9;
				final int menuZoomItemHeight = 17;//top to bottom display of the zoom levels
				
		    	//leave room for the plus and minus buttons
				int top = smallFont.getHeight() + minusImage.getHeight();
				int bottom = this.getHeight() - minusImage.getHeight();
				// 17 zoom levels share the space between the buttons. Height 320, small font 14
				// and minus image 16 give top 30, bottom 304, bricks 16 px and spacing 1.
				int mBrickHeight = (bottom - top) / menuZoomItemHeight;
				int mBrickSpacing = (bottom - top - (mBrickHeight * menuZoomItemHeight)) / 2;
				
				//outline of the current zoom level
				g.setColor(150,150,150);
				// The outline marks the zoom in use (app.zoom); the filled brick is the pending
				// choice (menuItem). Level 0 is at the top.
				g.drawRoundRect(1,
						        top + ((mBrickHeight * app.zoom) + mBrickSpacing),
						        menuZoomColumnWidth,
						        mBrickHeight, 3, 3);

				g.setColor(0,0,0);
				g.drawLine(5,top,5,bottom);

				//fill the selected zoom level:
				g.fillRoundRect(1,
							    top + ((mBrickHeight * menuItem) + mBrickSpacing),
							    menuZoomColumnWidth,
							    mBrickHeight, 3, 3);

				//selected item out line, when the zoom column has the focus
				if (menuColumn == 0) {
					g.setColor(255,0,0);
					g.drawRoundRect(1,
								    top + ((mBrickHeight * menuItem) + mBrickSpacing),
								    menuZoomColumnWidth,
								    mBrickHeight, 3, 3);
				}
				
				g.drawImage(plusImage, 0, smallFont.getHeight() + mBrickSpacing, Graphics.TOP|Graphics.LEFT);
				g.drawImage(minusImage, 0, this.getHeight() - mBrickSpacing, Graphics.BOTTOM|Graphics.LEFT);
				
				Image mapSprite = mapUpImage;
				Image satSprite = satUpImage;
				
				if (mapType == 1) {
					mapSprite = mapDownImage;
				}
				else if (mapType == 2) {
					satSprite = satDownImage;
				}

				//make boxes, "press" the selected option
				g.drawImage(mapSprite, 12, smallFont.getHeight() + 2, Graphics.TOP|Graphics.LEFT);
				g.drawImage(satSprite, mapUpImage.getWidth() + 14, smallFont.getHeight() + 2, Graphics.TOP|Graphics.LEFT);		
				g.setColor(150,150,150);
				
				//line over the map type currently in use
				if (app.mapType == 1) {	
					g.drawLine(12, smallFont.getHeight() + 1, 12 + mapSprite.getWidth(), smallFont.getHeight() + 1);
				}
				else if (app.mapType == 2) {
					g.drawLine(14 + mapUpImage.getWidth(), smallFont.getHeight() + 1, 14 + (mapUpImage.getWidth() * 2), smallFont.getHeight() + 1);
				} 
				int mapTypeX = -1;
				
				//outline the button column that has the focus
				if (menuColumn == 1) {
					mapTypeX = 12;
				}
				else if (menuColumn == 2) {
					mapTypeX = mapUpImage.getWidth() + 14;
				}
				
				if(mapTypeX > -1) {
					g.setColor(255,0,0);
					//mapDownImage gives the fixed size of the buttons
					g.drawRect(mapTypeX, smallFont.getHeight() + 2, mapDownImage.getWidth() - 1, mapDownImage.getHeight() - 1);
				}
			}
			catch (Exception e) {
                e.printStackTrace();
			}
		}
	}
	
	/**
	 * the location label is drawn above the map pin that it belongs to, as a speech bubble
	 * with the user name, the text, the distance and the label of the spot.
	 * @param spot
	 * @param g
	 * @param offsetX
	 * @param offsetY
	 */
	private void drawSpotLabel(MapPin spot, Graphics g, int offsetX, int offsetY) {
		
		int[] spotCoords = spot.getPosition();
		int spotX = spotCoords[0];
		int spotY = spotCoords[1];
		String userTag = truncateLabel(spot.username);
		String spotText = truncateLabel(spot.getText());
		String spotDetails = spot.distance;
		String spotLabel = spot.label;
		if (spotDetails != null) 
			spotDetails = truncateLabel(spot.distance + "mi. away");
		
		int height =  0;
		int width = smallFont.stringWidth(userTag);
		height = smallFont.getHeight();//the user name is always the first line

		if (spotText!= null || spotDetails != null) {
			int spotTextWidth = 0;
			if (spotText != null)
				spotTextWidth = smallFont.stringWidth(spotText);
			
			int spotDetailWidth = 0;
			if (spotDetails != null)
				spotDetailWidth = smallFont.stringWidth(spotDetails);
			
			int labelWidth = 0;
			if (spotLabel != null)
				labelWidth = smallFont.stringWidth(spotLabel);
			
			//find the largest offender
			if(Math.max(spotTextWidth, spotDetailWidth) > width) 
				width = Math.max(spotTextWidth, spotDetailWidth);
			// The label line can widen the bubble as well, even past the name and distance lines.
			if(Math.max(labelWidth, width) == labelWidth)
				width = labelWidth;
			
			int spotLines = 1;
			if (spotDetails != null) 
				spotLines++;
			if (spotText != null)
				spotLines++;
			if (spotLabel != null)
				spotLines++;
			
			height = height * (spotLines);
		}
		
		//make sure its not wider than the screen if the tag is extra long
		if(width > this.getWidth()) {
			width = this.getWidth();
		}

		// The bubble goes 28 px above the pin when its top would stay below y=0, else 28 px below
		// it. It is always centered on the screen, and the triangle joins it to the pin.
		int bubbleTop = 0;
		//draw the bubble above the pin, or below it when it would go above 0px, y:
		if(spotY + offsetY - (height + 28) > 0) {
			bubbleTop = spotY + offsetY - (height + 28);
		}
		else {
			bubbleTop = spotY + offsetY + 28;
		}
		
		//border color of the bubble depends on the state of the spot
		if(spot.state == 3) {
			g.setColor(255,0,0);
		}
		else if(spot.state == 2) {
			g.setColor(0,0,255);
		}
		else {
			g.setColor(150,150,150);	
		}
		//box border:
		g.fillRoundRect((this.getWidth() / 2) - ((width + 10)/2) - 1, /*top-X*/ bubbleTop + 2 - 1, /*top-Y*/ width + 10 + 2, /*botom-X*/ height + 4 + 2, 5, 5);
		//triangle border:
		g.fillTriangle(spotX + offsetX + 3, spotY + offsetY - 3, (this.getWidth()/2) - 3 - 2,  bubbleTop + height + 6 , (this.getWidth() / 2) + 3 + 2, bubbleTop + height + 6);
		
		
		// The white box and triangle are 1 px smaller than the colored ones just drawn, which
		// leaves a colored border: red for state 3, blue for state 2.
		g.setColor(255,255,255);
		//box inner:
		g.fillRoundRect((this.getWidth() / 2) - ((width + 10)/2), /*top-X*/ bubbleTop + 2, /*top-Y*/ width + 10, /*botom-X*/ height + 4, 5, 5);
		//triangle inner:
		g.fillTriangle(spotX + offsetX + 3, spotY + offsetY - 3, (this.getWidth()/2) - 3, bubbleTop + height + 6 , (this.getWidth() / 2) + 3, bubbleTop + height + 6);
		g.setColor(0,0,0);
		
		g.drawString(userTag, this.getWidth()/2, bubbleTop + 4, Graphics.HCENTER|Graphics.TOP);
		int lineCount = 1;
		if (spotText != null) {
			g.drawString(spotText, this.getWidth()/2, bubbleTop + 4 + (smallFont.getHeight() * 1), Graphics.HCENTER|Graphics.TOP);
			lineCount++;
		}
		if (spotDetails != null) {
			g.drawString(spotDetails, this.getWidth()/2, bubbleTop + 4 + (smallFont.getHeight() * lineCount), Graphics.HCENTER|Graphics.TOP);
			lineCount++;
		}
		if (spotLabel != null) {
			g.drawString(spotLabel, this.getWidth()/2, bubbleTop + 4 + (smallFont.getHeight() * lineCount), Graphics.HCENTER|Graphics.TOP);
		}
		
		//draw a highlighted circle for pins in state 1
		boolean showHighlight = false;
		if(spot.state == 1) {
			showHighlight = true;
		}
		
		// The highlighted pin's marker is drawn after its bubble, so it stays on top of the
		// bubble's triangle.
		drawSpotMarker(g, spot, spotX, spotY, offsetX, offsetY, showHighlight);		
		
	}
	
	/**
	 * draws the marker of a spot - pin, tower, dot or traffic icon - depending on its state.
	 * 
	 * @param g
	 * @param spot
	 * @param showHighlight - draw a white circle behind the marker
	 */
	private void drawSpotMarker(Graphics g, MapPin spot, int spotX, int spotY, int offsetX, int offsetY, boolean showHighlight) {
		
		if(showHighlight) {
			g.setColor(255,255,255);
			g.fillArc(spotX + offsetX - 1, spotY + offsetY - 6, 8, 8, 0, 360);
			g.setColor(0,0,0);
			g.drawArc(spotX + offsetX - 1, spotY + offsetY - 6, 8, 8, 0, 360);
		}
		
		// color must hold at least three entries (red, green, blue).
		int[] color = spot.color;
		g.setColor(color[0], color[1], color[2]);
		
		// State 1 is a pin: location type 1 the manual pin, 3 the tower, else the normal pin with
		// its colored head drawn over the image. States other than 1-3 draw no marker.
		if(spot.state == 1) {
			if(spot.resolved == false && spot.visible == false) {
				g.fillArc(spotX + offsetX + 2, spotY + offsetY - 3, 5, 5, 0, 360);
			}
			else {
				if(spot.locationType == 1) {
					g.fillRect(spotX + offsetX + 1, spotY + offsetY - 10, 6, 6);
					g.drawImage(pinManualImage, spotX + offsetX, spotY + offsetY, Graphics.BOTTOM|Graphics.LEFT);
				}
				else if (spot.locationType == 3) {
					g.fillRect(spotX + offsetX + 1, spotY + offsetY - 10, 5, 4);
					g.drawImage(towerImage, spotX + offsetX, spotY + offsetY, Graphics.BOTTOM|Graphics.LEFT);
				}
				else {
					g.drawImage(pinImage, spotX + offsetX, spotY + offsetY, Graphics.BOTTOM|Graphics.LEFT);
					g.fillArc(spotX + offsetX + 1, spotY + offsetY - 10, 5, 4, 0, 360);
				}
			}
		}
		else if (spot.state == 2) {
			g.drawImage(dotImage, spotX + offsetX, spotY + offsetY, Graphics.BOTTOM|Graphics.LEFT);
		}
		else if (spot.state == 3) {
			g.drawImage(trafficImage, spotX + offsetX, spotY + offsetY, Graphics.BOTTOM|Graphics.LEFT);
		}
	}
	
	/**
	 * centers the map image in the canvas.
	 */
	public final void centerMap() {
		// Gives a negative offset when the map is larger than the screen: map 480 px wide and
		// screen 240 give offsetX -120.
		offsetX = ((mapImage.getWidth() - this.getWidth()) / 2) * -1;
    	offsetY = ((mapImage.getHeight() - this.getHeight()) / 2) * -1;
	}
	
	/**
	 * repaint loop; every 100th frame runs the garbage collector instead of sleeping.
	 */
	public final void run() {
		while(running) {
			try {
				// On every 100th frame the collector runs in place of the 200 ms sleep, so that
				// repaint comes without a pause. Exceptions are printed and the loop goes on until
				// running is false.
				if(frameCount % 100 == 99) {
					System.gc();
				}
				else {
					Thread.sleep(200L);
				}
				repaint();
			} 
		    catch(Exception e) {
		        e.printStackTrace();
		    }
		}
	}
	
	/**
	 * shortens a line of the name bubble to 4/5 of the screen width,
	 * at the last space if there is one, and appends "...".
	 * 	
	 * @param s
	 * @return
	 */
	private String truncateLabel(String s) {
		if(s == null) 
			return s;
		
		int maxLabelSize = (this.getWidth() / 5) * 4;
		int lastSpacePos = -1;
		int cut = -1;
		char[] chs = s.toCharArray();
		// Finds the first prefix wider than 4/5 of the screen. At width 240 the limit is 192 px.
		// Text that fits comes back unchanged, without "...".
		for(int i =  0; i < chs.length; i++) {			
			int size = smallFont.stringWidth(s.substring(0, i));
			if (size > maxLabelSize) {
				cut = i;
				break;
			} 
			else {
				if (chs[i] ==  ' ') {
					lastSpacePos = i;
				}
			}
		}
		// Cuts at the last space before the overflow. With no space it keeps cut characters, which
		// includes the first one that overflows.
		if(cut > 0 && lastSpacePos > -1) {
			s = s.substring(0, lastSpacePos);
			s = s + "...";
		} 
		else if (cut > 0 && lastSpacePos == -1) {
			s = s.substring(0, cut);
			s = s + "...";
		}
		return s;
	}
	
	private void toggleMapType() {
		// Any value other than 1 becomes 1.
		if (mapType == 1) {
			mapType = 2;
		}
		else {
			mapType = 1;
		}
	}
	
	/**
	 * raw key handling: panning, the zoom menu, type ahead find and
	 * double '#' key combinations.
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		System.out.println(((char) keyCode)  + " is the key that has been pressed, int val " + keyCode);
		System.out.println("keyPressed " + keyCode + " and gameAction is " + gameAction);
		long newTime = new Date().getTime();
		boolean doubleHit = false;
		// A double hit is any key within 1.5 s of the previous one; the combinations below also
		// require that previous key to be '#'.
		if(newTime - lastKeyTime < 1500L) {
			doubleHit = true;
		}
		
		//fire steps through the shown users
		if(gameAction == Canvas.FIRE) {
			if(autoCycle) {
				autoCycle = false;
			}
			// paint wraps spotIndex modulo activeCount, so it may grow without bound here.
			spotIndex++;
		}
		
		boolean menuKeyPressed = false;
		
		if((gameAction == Canvas.LEFT ||
		    gameAction == Canvas.RIGHT ||
			gameAction == Canvas.DOWN || 
		    gameAction == Canvas.UP)) {
			// In the menu, up and down move the zoom (kept 0..16, matching the 17 drawn levels) or
			// flip the map type. Left and right move the focus column (0 zoom, 1 map, 2
			// satellite).
			if(menuOpen) {
				menuKeyPressed = true;
				//up and down go through the 17 zoom levels, or toggle the map type
				if(gameAction == Canvas.DOWN) { 
					if(menuColumn == 0) {
						menuItem++;
					} 
					else if (menuColumn > 0) {
						toggleMapType();
					}
				}
				else if(gameAction == Canvas.UP) {
					if(menuColumn == 0) {
						menuItem--;
					} 
					else if(menuColumn > 0) {
						toggleMapType();
					}
				}
				else if (gameAction == Canvas.LEFT) {
					menuColumn -= 1;
				}
				else if (gameAction == Canvas.RIGHT) {
					menuColumn += 1;
				}
				
				//zoom column + 2 button columns
				if (menuItem > 16) {
					menuItem = 16;
				}
				else if (menuItem < 0) {
					menuItem = 0;
				}
				if (menuColumn > 2) {
					menuColumn = 2;
				}
				else if (menuColumn < 0) {
					menuColumn = 0;
				}
			}
			else {
				// Panning closes the find bar; searchTerm is kept.
				keypadBuffer = new StringBuffer();
				
				//used to accelerate displacement when the user 
				//holds down on the keypad    
				if(frameCount - lastKeyFrame < 3) {
				    //double the drag step
				    dragStep *= 2;
				    // Keys within 3 frames of each other double the step: 2, 4, 8, 16, then 20 at
				    // most. A slower key resets it to 2.
				    if(dragStep > 20) dragStep = 20; 
				} else {
				    //snap back to normal speed
				    dragStep = 2;
				}

				if (gameAction == Canvas.DOWN) {
				    offsetY -= dragStep;
				}
				else if (gameAction == Canvas.UP) {
				    offsetY += dragStep;
				} 
				else if (gameAction == Canvas.LEFT) {
				    offsetX += dragStep;
				} 
				else if (gameAction == Canvas.RIGHT) {
				    offsetX -= dragStep;
				}
				
				// Keeps offsets between -(image size - screen size) and 0. A 480 px tall map on a
				// 320 px screen allows offsetY from -160 to 0. A smaller map is centered.
				if (mapImage != null) {
					if (mapImage.getHeight() < this.getHeight()) {
						//allow center down here:
						offsetY = (this.getHeight() - mapImage.getHeight()) / 2;
					}
					else if (offsetY < (mapImage.getHeight() - this.getHeight()) * -1) {
						//bottom edge of a large image
						offsetY = (mapImage.getHeight() - this.getHeight()) * -1;
					}
					else if (offsetY > 0) {
						//top edge
						offsetY = 0;
					}
					if (mapImage.getWidth() < this.getWidth()) {
						//allow center down here:
						offsetX = (this.getWidth() - mapImage.getWidth()) / 2;
					}
					else if (offsetX < (mapImage.getWidth() - this.getWidth()) * -1) {
						//negative - panning to the right of a large image
						offsetX = (mapImage.getWidth() - this.getWidth()) * -1;
					} 
					else if (offsetX > 0) {
						//neutral - left most side
						offsetX = 0;
					}
				}
			}		
		}
		
		boolean specialKeyHandled = false;
		
		if (lastKey == '#' && doubleHit) {
			// A handled combination keeps that digit out of the find bar.
			if (keyCode == Canvas.KEY_NUM3) {
				showDebug = !showDebug;
				specialKeyHandled = true;
			}
			else if (keyCode == Canvas.KEY_NUM7) {		
				app.toggleStealth();
				specialKeyHandled = true;
			}
			else if (keyCode == Canvas.KEY_NUM6) {
				app.notifyNewLocation();
				specialKeyHandled = true;
			}
			else if (keyCode == Canvas.KEY_NUM8) {
				showClock = !showClock;
				specialKeyHandled = true;
			}
			else if (keyCode == Canvas.KEY_NUM2) {
				autoCycle = !autoCycle;
				specialKeyHandled = true;
			}
			else if (keyCode == '0') {
				if (app.locationManager != null) {
					LocationThread.skipSleep = true;
				}
				else {
					app.ensureScreens();
				}
				
				specialKeyHandled = true;
			}
			else if (keyCode == '#') {
				System.out.println("user hit pound pound with no findUser");
				
				if(autoCycle)
					autoCycle = false;
				
				//the next paint offers the highlighted pin as the spot
				selectPending = true;
				specialKeyHandled = true;
			}
		}
		
		//digits feed the find bar, '#' follows the found user
		if (!specialKeyHandled) {
			if (keyCode == '0') { 
				keypadBuffer.append('0');
			}
			else if (keyCode == '1') { 
				keypadBuffer.append('1');
			}
			else if (keyCode == '2') { 
				keypadBuffer.append('2');
			}
			else if (keyCode == '3') { 
				keypadBuffer.append('3');
			}
			else if (keyCode == '4') { 
				keypadBuffer.append('4');
			}
			else if (keyCode == '5') { 
				keypadBuffer.append('5');
			}
			else if (keyCode == '6') { 
				keypadBuffer.append('6');
			}
			else if (keyCode == '7') { 
				keypadBuffer.append('7');
			}
			else if (keyCode == '8') { 
				keypadBuffer.append('8');
			}
			else if (keyCode == '9') { 
				keypadBuffer.append('9');
			}	
			else if (keyCode == '#') {
				// "me" stands for the user's own name; a friend already selected is not followed
				// again.
				if(searchTerm != null) {
					if(searchTerm.equals("me")) 
						searchTerm = app.getUsername();
					
					if(!app.getSelectedName().equals(searchTerm)) {
						app.followFriend(searchTerm);
					}
				}
				
				keypadBuffer = new StringBuffer();
			}
			else if (keyCode == Canvas.KEY_STAR || keyCode ==  127 || keyCode == 8 ) {
				//* deletes the last digit, or opens / closes the menu when there is none
				if(keypadBuffer.length() > 0) {
					keypadBuffer.deleteCharAt(keypadBuffer.length()-  1);
					if(keypadBuffer.length() == 0) {
						searchTerm = null;
					}
				}
				else {
					// The first '*' with an empty find bar opens the menu at the current zoom and
					// type; the second applies the choice.
					if (!menuOpen) {
						menuKeyPressed = true;
						menuOpen = true;
						menuItem = app.zoom;
						menuColumn = 0;
						mapType = app.mapType;
					}
					else {
						menuOpen = false;
						app.setZoomAndMapType(menuItem, mapType);
					}
				}
			}
			else {
				keypadBuffer = new StringBuffer();
			}
		}
		
		if(keypadBuffer != null) {
			System.out.println("keypad is " + keypadBuffer.toString());
		}
		
		// Any other key, FIRE included, closes the menu without applying the pending zoom or type.
		if (!menuKeyPressed && menuOpen) {
			menuOpen = false;
		}
		
		//single needsRedraw for all keyPress possibilities & increments
		needsRedraw = true;
		// Recording the frame wakes a blanked screen and feeds the drag acceleration.
		lastKeyFrame = frameCount;
		
		this.lastKey = keyCode;
		lastKeyTime = newTime;
	}
}
