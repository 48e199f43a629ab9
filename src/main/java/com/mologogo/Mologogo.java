/*
 * Runs the MIDlet's lifecycle. The first startApp loads the status images, reads settings from the
 * application properties, builds the location cache and shows the splash screen with the main
 * commands. It then creates the location thread and map loader through ensureScreens; any later
 * startApp only clears paused. One commandAction handles every command of the splash, map, friend
 * list, address box and confirmation alert, and remembers in previousScreen where Friends and Find
 * were chosen. Other screens and threads call followFriend, notifyNewLocation and
 * setZoomAndMapType, which restart the map loader, and read the shared static flags STEALTHMODE,
 * showTraffic and the socket flag.
 */
package com.mologogo;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AddressLookup;
import unnamed.ExternalClockCanvas;
import unnamed.FriendListCanvas;
import unnamed.LocationCache;
import unnamed.LocationThread;
import unnamed.MapCanvas;
import unnamed.MapLoader;
import unnamed.MapPin;
import unnamed.SplashCanvas;

//**************************************************************************
//**************************************************************************
//* the MIDlet: starts the screens and threads, holds the state they share
//**************************************************************************
//**************************************************************************

public final class Mologogo extends MIDlet implements CommandListener {
	// status images, a strip of five signal levels and the two loading icons
	public static Image signalStrengthImage;
	public static Image mapLoaderImage;
	public static Image satLoaderImage;

	/**
	 * Flipped by toggleStealth, which also forces the map to redraw when a map canvas exists.
	 */
	public static boolean STEALTHMODE = false;
	/**
	 * Set from Map-Show-Traffic on the first start; only the exact string "true" turns it on, so a
	 * missing property leaves it false.
	 */
	public static boolean showTraffic;

	// the one flag the network threads take turns on
	private static boolean socketBusy = false;

	/**
	 * Stays null until the first showMap, so destroyApp and toggleStealth check it before use.
	 */
	public MapCanvas mapScreen;
	/**
	 * Created by ensureScreens. followFriend and setZoomAndMapType call start on it without a null
	 * check, while notifyNewLocation skips the call when it is still null.
	 */
	public MapLoader mapUpdater;
	public LocationThread locationManager;
	public AddressLookup searchTask;
	/**
	 * The address box text taken on Search, set just before the AddressLookup is constructed.
	 */
	public String searchString;
	public String splashMessage = "";
	/**
	 * Set by pauseApp and cleared by startApp on a resume.
	 */
	public boolean paused;

	// zoom level 0 to 16 and map type, 1 map or 2 satellite
	public int zoom = 4;
	public int mapType = 1;

	// settings from the JAD
	public int refreshMinutes;
	public boolean useCellTower;

	public SplashCanvas splashScreen;
	public ExternalClockCanvas externalClock;
	public FriendListCanvas friendList;
	public TextBox addressBox;
	/**
	 * The screen from which Friends or Find was chosen; Search, Back and Cancel return to it.
	 */
	public Displayable previousScreen;
	/**
	 * The pin last passed to promptSetLocation; the Yes branch copies its coordinates into a new
	 * pin.
	 */
	public MapPin offeredPin;

	/**
	 * Friends, Find and Exit go on the splash and map through addMainCommands, Show and Back on
	 * the friend list, Search and Cancel on the address box, and Yes and No on the confirmation
	 * alert.
	 */
	public Command friendsCommand = new Command("Friends", Command.SCREEN, 1);
	public Command findCommand = new Command("Find", Command.SCREEN, 2);
	public Command exitCommand = new Command("Exit", Command.EXIT, 3);
	public Command showCommand = new Command("Show", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 2);
	public Command searchCommand = new Command("Search", Command.OK, 1);
	public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	public Command yesCommand = new Command("Yes", Command.OK, 1);
	public Command noCommand = new Command("No", Command.CANCEL, 2);

	/**
	 * Also marks the first start: startApp builds everything only while this is null.
	 */
	private LocationCache locationCache;
	/**
	 * The name whose location the map follows; it starts as the configured username and changes
	 * through followFriend.
	 */
	private String selectedName;
	/**
	 * When setSplashScreenMessage last ran, in milliseconds, used by getSplashScreenMessage to age
	 * the message.
	 */
	private long splashMessageTime;

	public void startApp() {
		// a resume only clears paused
		if (this.locationCache != null) {
			this.paused = false;
			return;
		}

		// A missing image is only printed, which leaves that static null, and start continues.
		try {
			signalStrengthImage = Image.createImage("/images/signal_strength.png");
			mapLoaderImage = Image.createImage("/images/map_loader.png");
			satLoaderImage = Image.createImage("/images/sat_loader.png");
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// A missing Map-Refresh-Minutes makes trim throw NullPointerException, and a non-number
		// makes parseInt throw; either ends startApp before any screen shows.
		this.refreshMinutes = Integer.parseInt(getAppProperty("Map-Refresh-Minutes").trim());
		// Only the exact string "true" enables these; null or any other text gives false.
		this.useCellTower = "true".equals(getAppProperty("Map-Use-Cell-Tower"));
		showTraffic = "true".equals(getAppProperty("Map-Show-Traffic"));

		// Because this is set before the remaining steps, a later startApp returns at the top even
		// if a step below threw.
		this.locationCache = new LocationCache(this);
		this.selectedName = getUsername();

		// The splash is shown before the location thread and map loader exist; ensureScreens
		// creates them last.
		this.splashScreen = new SplashCanvas(this);
		addMainCommands(this.splashScreen);
		Display.getDisplay(this).setCurrent(this.splashScreen);

		this.externalClock = new ExternalClockCanvas(this);

		ensureScreens();
	}

	public void pauseApp() {
		this.paused = true;
	}

	/**
	 * Stops the threads by clearing their running flags. splashScreen and externalClock are used
	 * unchecked, so this relies on startApp having created them.
	 */
	public void destroyApp(boolean unconditional) {
		if (this.locationManager != null) {
			this.locationManager.running = false;
		}
		this.splashScreen.running = false;
		this.externalClock.running = false;
		if (this.mapScreen != null) {
			this.mapScreen.running = false;
		}
	}

	/**
	 * Creates whichever of the location thread and the map loader is missing.
	 */
	public void ensureScreens() {
		// Each object is created at most once while its field stays non-null; code that sets a
		// field to null gets a new one on the next call.
		if (this.locationManager == null) {
			this.locationManager = new LocationThread(this);
		}
		if (this.mapUpdater == null) {
			this.mapUpdater = new MapLoader(this);
		}
	}

	/**
	 * Gives a screen Friends, Find and Exit and routes its commands to commandAction; used for the
	 * splash and the map.
	 */
	private void addMainCommands(Displayable screen) {
		screen.addCommand(this.friendsCommand);
		screen.addCommand(this.findCommand);
		screen.addCommand(this.exitCommand);
		screen.setCommandListener(this);
	}

	/**
	 * The first call builds the map canvas around the loader's current image and adds the main
	 * commands. Later calls swap the loader's newest image into the same canvas and force a
	 * repaint, so the canvas is built only once.
	 */
	public void showMap() {
		if (this.mapScreen == null) {
			this.mapScreen = new MapCanvas(this, this.mapUpdater.mapImage);
			addMainCommands(this.mapScreen);
		}
		else {
			this.mapScreen.mapImage = this.mapUpdater.mapImage;
			this.mapScreen.forceRedraw();
		}
		Display.getDisplay(this).setCurrent(this.mapScreen);
	}

	/**
	 * Commands are told apart by identity; d is the screen that fired the command, and Friends and
	 * Find save it as previousScreen.
	 */
	public void commandAction(Command c, Displayable d) {
		Display display = Display.getDisplay(this);

		if (c == this.exitCommand) {
			// Called here because MIDP does not call destroyApp after a MIDlet calls
			// notifyDestroyed itself.
			destroyApp(true);
			notifyDestroyed();
		}
		else if (c == this.friendsCommand) {
			this.previousScreen = d;
			// A new friend list is built on every Friends, with Show and Back in place of the main
			// commands.
			this.friendList = new FriendListCanvas(this);
			this.friendList.addCommand(this.showCommand);
			this.friendList.addCommand(this.backCommand);
			this.friendList.setCommandListener(this);
			display.setCurrent(this.friendList);
		}
		else if (c == this.findCommand) {
			this.previousScreen = d;
			// Starts empty and takes up to 100 characters of any kind.
			this.addressBox = new TextBox("Address", "", 100, TextField.ANY);
			this.addressBox.addCommand(this.searchCommand);
			this.addressBox.addCommand(this.cancelCommand);
			this.addressBox.setCommandListener(this);
			display.setCurrent(this.addressBox);
		}
		else if (c == this.searchCommand) {
			this.searchString = this.addressBox.getString();
			// Returns to the earlier screen first, then starts the lookup with searchString
			// already set.
			display.setCurrent(this.previousScreen);
			this.searchTask = new AddressLookup(this);
		}
		else if (c == this.showCommand) {
			String name = this.friendList.getSelectedName();
			// The list is stopped whether or not a row is selected; this branch changes no screen
			// itself.
			this.friendList.running = false;
			if (name != null) {
				followFriend(name);
			}
		}
		else if (c == this.backCommand || c == this.cancelCommand) {
			// Only the friend list has a running flag to clear; the address box is simply left.
			if (d == this.friendList) {
				this.friendList.running = false;
			}
			display.setCurrent(this.previousScreen);
		}
		else if (c == this.yesCommand || c == this.noCommand) {
			// Yes sends the location thread a fresh pin holding the offered coordinates; No sends
			// nothing. Both return to the map.
			if (c == this.yesCommand) {
				MapPin pin = new MapPin(this);
				pin.setLatitude(this.offeredPin.latitude);
				pin.setLongitude(this.offeredPin.longitude);
				this.locationManager.requestUpdate(pin);
			}
			display.setCurrent(this.mapScreen);
		}
	}

	// queued behind a screen change asked for before it, so that change does not hide the alert
	public void showAlert(String text) {
		Display.getDisplay(this).setCurrent(new Alert(null, text, null, AlertType.INFO));
	}

	/**
	 * Asks whether the place of this pin is to be used as my location.
	 */
	public void promptSetLocation(MapPin pin) {
		this.offeredPin = pin;
		// FOREVER keeps the question up until Yes or No is chosen, and both go to commandAction.
		Alert question = new Alert("My location", "Use the place of " + pin.username + " as my location?", null, AlertType.CONFIRMATION);
		question.setTimeout(Alert.FOREVER);
		question.addCommand(this.yesCommand);
		question.addCommand(this.noCommand);
		question.setCommandListener(this);
		Display.getDisplay(this).setCurrent(question);
	}

	public LocationCache getLocationService() {
		return this.locationCache;
	}

	public String getUsername() {
		return getAppProperty("Map-Username");
	}

	public String getPassword() {
		return getAppProperty("Map-Password");
	}

	/**
	 * Read and parsed on every call; a missing or non-numeric property throws, as in startApp.
	 */
	public int getGpsFailLimit() {
		return Integer.parseInt(getAppProperty("Map-GPS-Fail-Limit").trim());
	}

	public String getSelectedName() {
		return this.selectedName;
	}

	/**
	 * Changes which name the map follows, then restarts the map loader for it.
	 */
	public void followFriend(String name) {
		this.selectedName = name;
		this.mapUpdater.start();
	}

	/**
	 * Does nothing while no map loader exists yet.
	 */
	public void notifyNewLocation() {
		if (this.mapUpdater != null) {
			this.mapUpdater.start();
		}
	}

	public void setZoomAndMapType(int zoom, int mapType) {
		this.zoom = zoom;
		this.mapType = mapType;
		this.mapUpdater.start();
	}

	public void toggleStealth() {
		STEALTHMODE = !STEALTHMODE;
		if (this.mapScreen != null) {
			this.mapScreen.forceRedraw();
		}
	}

	/**
	 * Also copies the text to the static SplashCanvas.statusText, which the splash screen reads.
	 */
	public void setSplashScreenMessage(String message) {
		this.splashMessage = message;
		this.splashMessageTime = System.currentTimeMillis();
		SplashCanvas.statusText = message;
	}

	/**
	 * The status message while it is younger than the given seconds, else null.
	 */
	public String getSplashScreenMessage(int seconds) {
		// With seconds = 5, a message set 4999 ms ago is returned and one set 5000 ms ago gives
		// null; the long multiply keeps large second counts from overflowing int.
		if (System.currentTimeMillis() - this.splashMessageTime < seconds * 1000L) {
			return this.splashMessage;
		}
		return null;
	}

	/**
	 * Two-digit 24-hour clock: 9:05 gives "09:05" and 14:30 gives "14:30".
	 */
	public static String getTimeString() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
	}

	public String getBuildString() {
		return getAppProperty("MIDlet-Version");
	}

	/**
	 * Free and total heap in whole kilobytes, rounded down: 524800 bytes free gives 512k.
	 */
	public String getMemoryString() {
		Runtime runtime = Runtime.getRuntime();
		return "memory " + (runtime.freeMemory() / 1024) + "k of " + (runtime.totalMemory() / 1024) + "k";
	}

	/**
	 * Read and written without synchronization; it is only a flag that callers check and set
	 * themselves.
	 */
	public static boolean socketInUse() {
		return socketBusy;
	}

	public static void setSocketInUse(boolean inUse) {
		socketBusy = inUse;
	}

	// The phone's readings, a device that is not rebuilt: system properties stand in for them
	// (README), full signal and battery and registered while a property is unset.

	// signal level 0 to 4, the frame of the signal strip
	public static int getUserStatus() {
		return readInt("phone.signal", 4);
	}

	// battery level 0 to 4, below 2 is low
	public static int getDeviceStatus() {
		return readInt("phone.battery", 4);
	}

	// packet data registration
	public static boolean isRegistered() {
		// Any value other than the exact "false", including an unset property, counts as
		// registered.
		return !"false".equals(System.getProperty("phone.packetdata"));
	}

	// Mobile IP registration
	public static boolean isFullyRegistered() {
		return !"false".equals(System.getProperty("phone.mobileip"));
	}

	/**
	 * An unset property gives the default; spaces around a value are trimmed, and a non-numeric
	 * value throws NumberFormatException.
	 */
	private static int readInt(String name, int unset) {
		String value = System.getProperty(name);
		return value == null ? unset : Integer.parseInt(value.trim());
	}

	/**
	 * The arrays hide the servers' addresses, and they stay hidden: nothing decodes them, so
	 * every request fails here as a failed connection.
	 */
	public String decodeString(int codes[]) throws IOException {
		throw new IOException("server address is hidden");
	}
}
