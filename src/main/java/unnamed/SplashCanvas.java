/*
 * Draws an animated start screen and repaints it about every 100 ms from its own thread. Each
 * paint scrolls a map strip 5 pixels, moves four pins along it and blinks the splash image. It
 * also shows five fixed messages in turn, then the shared status text. A progress bar follows the
 * map updater's download, and small icons appear while the map updater or the GPS search is
 * running. Two keys pressed within a second toggle network details or set a GPS flag. frameCount,
 * advanced once per paint, drives all of this timing.
 */
package unnamed;

import com.mologogo.Mologogo;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//***************************************************************************
//***************************************************************************
//* SplashCanvas.java - an animated splash screen with status text
//***************************************************************************
//***************************************************************************

public final class SplashCanvas extends Canvas implements CommandListener, Runnable {
	public Mologogo app;

	public Thread thread;

	public boolean running;

	public int frameCount;

	public int messageIndex;
	
	public String messages [];
	
	public Font font;

	/**
	 * Static, so every instance shares it; paint shows it once messageIndex has dropped to -1.
	 */
	public static String statusText;

	/**
	 * Time and code of the previous key, used to spot two-key shortcuts.
	 */
	public long lastKeyTime;

	public int lastKey;
	
	public boolean showNetInfo;

	public Image pinImage;

	public Image splashImage;

	public Image mapImage;

	public int splashX;

	public int splashY;

	/**
	 * Horizontal scroll position of the map strip: it grows by 5 each paint and goes back to 0
	 * once it passes the image width.
	 */
	public int mapOffset;

	/**
	 * X offsets are 0 or negative, down to one screen width, so pins start left of the strip. Y
	 * offsets lie in 0..27 and lift each pin above splashY.
	 */
	public int offsetsX [];

	public int offsetsY [];

	public Random random;

//***************************************************************************
//***************************************************************************
//***************************************************************************
//***************************************************************************

	public SplashCanvas(Mologogo app) {
		try {
			this.app = app;
			
			pinImage 	= Image.createImage("/images/splash_pin.png");
			splashImage	= Image.createImage("/images/splash_full.png");
			mapImage	= Image.createImage("/images/slider_map.png");

			// Centred when the image is narrower than the screen: a 240-pixel screen and a
			// 200-pixel image give 120 - 100 = 20, and paint adds 1 more.
			splashX = 1;

			this.mapOffset = 0;

			if (this.splashImage.getWidth() < this.getWidth()) {
				splashX = this.getWidth()/2 - this.splashImage.getWidth()/2;
			}

			this.offsetsX = new int[4];
			this.offsetsY = new int[4];

			this.random = new Random();

			for (int i = 0; i < 4; i++) {
				// nextInt can be negative, so the remainder lies between -(width-1) and width-1.
				// Math.abs and then negation give a value from -(width-1) to 0.
				this.offsetsX[i] = -1 * Math.abs(this.random.nextInt() % this.getWidth());
				this.offsetsY[i] = Math.abs(this.random.nextInt() % 28);
			}

			// messageIndex starts at the int default 0, so "Welcome!" comes first.
			this.messages = new String[5];
			this.messages[0] = "Welcome!";

			this.messages[1] = "beta build " + app.getBuildString();
			this.messages[2] = app.getMemoryString();

			this.messages[3] = "all maps (c) Google 2006";

			this.messages[4] = "Thank You!";

			this.font		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			this.statusText		= "";
			this.lastKeyTime		= 0L;
			this.running 		= true;
			this.showNetInfo		= false;

			thread = new Thread(this);
			thread.start();
		}
		catch (Exception e) {
			// An exception here, such as a missing image resource, is only printed. If it happens
			// before the thread is created, no animation runs.
			e.printStackTrace();
		}

	}

//***************************************************************************
//***************************************************************************
//***************************************************************************
//***************************************************************************

	public void paint(Graphics g) {
		int clipHeight = 28;

		// Baseline of the scene: the splash image sits on it, and the map strip starts 20 pixels
		// above it.
		this.splashY = (this.getHeight()/2) - 8;

		// make sure that the map can be drawn
		if (splashY - splashImage.getHeight() < 0) {
			// On a short screen the baseline drops to the image height so the image fits, and the
			// strip band narrows to 12 pixels.
			this.splashY = splashImage.getHeight();
			clipHeight = 12;
		}

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Confines the strip to a band clipHeight tall, starting 20 pixels above the baseline.
		g.setClip(0, splashY - 20, this.getWidth(), clipHeight);
		g.drawImage(mapImage, this.mapOffset, this.splashY - 20, Graphics.TOP|Graphics.LEFT);

		if (this.mapOffset > 0) {
			// A second copy, one image width to the left, fills the gap the scroll opens, so the
			// strip loops without a seam.
			g.drawImage(mapImage, this.mapOffset - this.mapImage.getWidth(), this.splashY - 20, Graphics.TOP|Graphics.LEFT);
		}

		this.mapOffset = this.mapOffset + 5;

		// Each time the strip wraps, the pins get new random positions.
		if (this.mapOffset > this.mapImage.getWidth()) {
			this.mapOffset = 0;

			for (int i = 0; i < 4; i++) {
				this.offsetsX[i] = -1 * Math.abs(this.random.nextInt() % this.getWidth());
				this.offsetsY[i] = Math.abs(this.random.nextInt() % 28);
			}
		}

		g.setClip(0, 0, this.getWidth(), this.getHeight());
		
		int frameAdjust = this.frameCount % 100;
		
		// The image is hidden for frames 0..30 of every 100 and shown for 31..99, which makes it
		// blink.
		if (frameAdjust > 30) {
			g.drawImage(splashImage, 1 + this.splashX, this.splashY, Graphics.BOTTOM|Graphics.LEFT);
		}

		for (int i = 0; i < 4; i++) {
			int x = this.mapOffset + this.offsetsX[i];

			int y = this.splashY - this.offsetsY[i];

			// Pins left of centre are raised by their distance from it. On a 240-wide screen, a
			// pin at x 20 is lifted 100 pixels, so pins slide down a slope as they scroll in.
			if (x < (this.getWidth())/2) {
				y = y - ((this.getWidth())/2 - x);
			}

			g.drawImage(pinImage, x, y, Graphics.TOP|Graphics.LEFT);
		}

		g.setFont(this.font);
		g.setColor(80, 80, 80);

		// display the message indicated by messageIndex
		if (this.messageIndex > -1) {
			g.drawString(this.messages[this.messageIndex], this.getWidth()/2, this.getHeight()/2, Graphics.TOP|Graphics.HCENTER);

			// The message moves on every 20 painted frames. After the fifth message the index
			// becomes -1 and the status text takes over.
			if (this.frameCount % 20 == 19) {
				this.messageIndex++;

				if (messageIndex >= this.messages.length) {
					this.messageIndex = -1;
				}
			}
		}
		else {
			g.drawString(this.statusText, this.getWidth()/2, this.getHeight()/2, Graphics.TOP|Graphics.HCENTER);
			
		}

		// The bar sits one font height below the centred message.
		int barY = this.getHeight()/2 + this.font.getHeight();
		int barStep = 10;

		// 0 = alternate blue, 1 = measured progressively
		int barType = 0;

		// default is 0%, only draw if map download running
		int count = 0;

		if (app.mapUpdater != null) {
			if (app.mapUpdater.downloadRemaining > 0) {
				barType = 1;

				// Half the width holds cells of 10 pixels; at width 240 that is 12 cells, 100/12
				// is 8, so 40 percent gives 5 cells.
				count = (app.mapUpdater.downloadRemaining / (100 / (this.getWidth() / 2 / 10)));
				
				// During a download the message slot also shows the remaining percentage.
				app.setSplashScreenMessage("map: " + app.mapUpdater.downloadRemaining + "%");
			}
			else {
				// With no download running, the cell count cycles from 0 to one less than the cell
				// count as a busy indicator.
				count = frameCount % (this.getWidth() / 2 / 10);
			}
		}

		for (int i = 0; i < count; i++) {
			if (barType == 0) {
				g.setColor(100, 100, 255);				
			}
			else {
				g.setColor(200, 0, 255);
			}

			// Each cell is 5 pixels wide and 10 tall. Cells start at a quarter of the width, 10
			// pixels apart, and get a grey outline.
			g.fillRect((this.getWidth() / 4) + (barStep * i), barY, 5, barStep);

			g.setColor(80, 80, 80);
			g.drawRect((this.getWidth() / 4) + (barStep * i), barY, 5, barStep);
		}

		if (this.showNetInfo) {
			try {
				// Each detail gets its own row below the centre. If a call throws, its exception
				// text is shown in that row instead.
				g.drawString("MobileIP:" + Mologogo.isFullyRegistered(), this.getWidth()/2, this.getHeight()/2 + this.font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			}
			catch (Exception e) {
				g.drawString(e.toString(), this.getWidth()/2, this.getHeight()/2 + this.font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			}

			try {
				g.drawString("PacketData:" + Mologogo.isRegistered(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 2), Graphics.TOP|Graphics.HCENTER);
			}
			catch (Exception e) {
				g.drawString(e.toString(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 2), Graphics.TOP|Graphics.HCENTER);
			}

			try {
				g.drawString("Signal:" + Mologogo.getUserStatus(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 3), Graphics.TOP|Graphics.HCENTER);
			}
			catch (Exception e) {
				g.drawString(e.toString(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 3), Graphics.TOP|Graphics.HCENTER);
			}

			try {
				g.drawString("Battery:" + Mologogo.getDeviceStatus(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 4), Graphics.TOP|Graphics.HCENTER);
			}
			catch (Exception e) {
				g.drawString(e.toString(), this.getWidth()/2, this.getHeight()/2 + (this.font.getHeight() * 4), Graphics.TOP|Graphics.HCENTER);
			}
		}

		int signalY = 0;

		if (Mologogo.signalStrengthImage != null) {
			// the image holds five signal levels side by side
			g.setClip(this.getWidth() - (Mologogo.signalStrengthImage.getWidth()/5), 0, (Mologogo.signalStrengthImage.getWidth()/5), Mologogo.signalStrengthImage.getHeight());
			// The clip shows one frame width at the right edge, and the draw position picks the
			// frame. With a 100-wide image, frames are 20 wide; status 2 draws at width-60, so
			// image pixels 40..60 (frame 2) fall in the visible window.
			g.drawImage(Mologogo.signalStrengthImage, this.getWidth() - ((Mologogo.signalStrengthImage.getWidth()/5) * (Mologogo.getUserStatus() + 1)), 0, Graphics.TOP|Graphics.LEFT);
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			// Moves the loader icons down below the signal image.
			signalY =	Mologogo.signalStrengthImage.getHeight();
		}

		// show a rotating image indicating the map is being updated
		if (app.mapUpdater != null && app.mapUpdater.running) {
			// The map icon shows when frameCount % 3 is 1 or 2, and the GPS icon when it is 0 or
			// 1, so they blink out of step.
			frameAdjust = this.frameCount % 3;

			if (frameAdjust > 0) {
				if (Mologogo.mapLoaderImage != null) {
					int mapX = this.getWidth();
					// Placed one icon height lower, leaving the top slot for the GPS icon.
					int mapY = Mologogo.mapLoaderImage.getHeight() + signalY;

					g.drawImage(Mologogo.mapLoaderImage, mapX, mapY, Graphics.TOP|Graphics.RIGHT);
				}
			}
		}

		// show a rotating image indicating that the GPS is active
		if (app.locationManager != null && app.locationManager.searching) {
			frameAdjust = this.frameCount % 3;

			if (frameAdjust < 2) {
				if (Mologogo.satLoaderImage != null) {
					int mapX = this.getWidth();
					int mapY = signalY;

					g.drawImage(Mologogo.satLoaderImage, mapX, mapY, Graphics.TOP|Graphics.RIGHT);
				}
			}
		}

		this.frameCount++;
	}

//***************************************************************************
//***************************************************************************
//***************************************************************************
//***************************************************************************

	public void run() {
		// Requests a repaint and then sleeps 100 ms; the loop ends once running is cleared.
		while (this.running) {
			try {
				this.repaint();
				Thread.sleep(100);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

//***************************************************************************
//***************************************************************************
//***************************************************************************
//***************************************************************************

	public void keyPressed(int key) {
		System.out.println("key pressed " + (char) key);

		long now = new Date().getTime();
		boolean shortcut = false;

		// Two keys count as a shortcut only if they come less than 1000 ms apart.
		if (now - this.lastKeyTime < 1000) {
			shortcut = true;
		}

		switch(key) {
			case Canvas.KEY_NUM9:
				// Star then 9 is recognised but does nothing.
				if (this.lastKey == Canvas.KEY_STAR && shortcut) {
					// no action assigned
				}
			
				break;
			case Canvas.KEY_NUM3:
				// Pound then 3 toggles the network detail rows.
				if (this.lastKey == Canvas.KEY_POUND && shortcut) {
					this.showNetInfo = !(this.showNetInfo);
				}
			
				break;
				
				
			case Canvas.KEY_NUM0:
				if (this.lastKey == Canvas.KEY_POUND && shortcut) {
					// Pound then 0 sets the static skipSleep flag on LocationThread.
					LocationThread.skipSleep = true;
					
					app.setSplashScreenMessage("do GPS now!");
				}
			
				break;
		}

		// Recorded after every key, handled or not, so any key pressed in between breaks a
		// combination.
		this.lastKeyTime = now;
		this.lastKey = key;
	}
	public void keyReleased(int key) { }
	public void keyRepeated(int key) { }
	public void pointerDragged(int x, int y) { }
	public void pointerPressed(int x, int y) { }
	public void pointerReleased(int x, int y) { }

//***************************************************************************
//***************************************************************************
//***************************************************************************
//***************************************************************************

	public void commandAction(Command c, Displayable d) { }
}
