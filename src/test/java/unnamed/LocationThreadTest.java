/*
 * Drives the app's location thread through reflection on its private fix and signal checks, with
 * system properties setting the phone's readings. gps.status and gps.latitude feed each fix
 * request, and phone.signal and phone.battery feed the signal check. The tests share one thread
 * and reset failedFixes themselves, since JUnit fixes no test order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mologogo.Mologogo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The own position's failure rules, on the location thread stopped before its first round.
 */
public class LocationThreadTest {
	static Mologogo app;
	static LocationThread location;

	@BeforeClass
	public static void startMidlet() throws Exception {
		app = Emulator.start();
		location = app.locationManager;
		// With the loop off, only the tests' own calls change failedFixes and latitude.
		location.running = false;
	}

	private static Method method(String name) throws Exception {
		Method method = LocationThread.class.getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		return method;
	}

	@Test
	public void statusCodesFail() throws Exception {
		Method getFix = method("getViaPositionConnection");
		String failures[][] = {{"-4", "Security not approved"}, {"-5", "Almanac out of date"}, {"-2", "No response from phone"}};
		location.failedFixes = 0;
		for (int i = 0; i < failures.length; i++) {
			System.setProperty("gps.status", failures[i][0]);
			try {
				// invoke wraps the thrown exception in InvocationTargetException, so the message
				// is read from its cause.
				getFix.invoke(location, new Object[0]);
				fail(failures[i][1]);
			}
			catch (InvocationTargetException e) {
				assertEquals(failures[i][1], e.getCause().getMessage());
			}
		}
		System.clearProperty("gps.status");
		// Each failing status code counts as one failed fix.
		assertEquals(3, location.failedFixes);
	}

	@Test
	public void cellTowerAfterFailLimit() throws Exception {
		Method getFix = method("getViaPositionConnection");
		String latitude = System.getProperty("gps.latitude");
		// Without a latitude the fix has no place, so each request counts as a failure.
		System.clearProperty("gps.latitude");
		location.failedFixes = 0;
		location.latitude = null;
		getFix.invoke(location, new Object[0]);
		getFix.invoke(location, new Object[0]);
		assertEquals(2, location.failedFixes);
		assertNull(location.latitude);
		// The third failure switches to the cell tower fix: the count returns to 0 and
		// locationType becomes 3.
		getFix.invoke(location, new Object[0]);
		// The latitude is restored before the asserts so other tests' fixes find a place again;
		// setProperty rejects null, so gps.latitude must already be set when the test starts.
		System.setProperty("gps.latitude", latitude);
		assertEquals(0, location.failedFixes);
		assertEquals("N 37.7700", location.latitude);
		assertEquals(3, location.locationType);
		assertEquals("use Cell Tower Fix", app.splashMessage);
	}

	@Test
	public void lowSignalAndBattery() throws Exception {
		Method checkSignal = method("checkSignal");
		String readings[][] = {{"1", "4", "antenna please"}, {"0", "4", "no cell signal!"}, {"4", "1", "low battery!"}, {"4", "4", "quiet"}};
		for (int i = 0; i < readings.length; i++) {
			System.setProperty("phone.signal", readings[i][0]);
			System.setProperty("phone.battery", readings[i][1]);
			// Resetting the message first shows which readings leave it alone: with signal and
			// battery both at 4 it stays "quiet".
			app.setSplashScreenMessage("quiet");
			checkSignal.invoke(location, new Object[0]);
			assertEquals(readings[i][2], app.splashMessage);
		}
	}
}
