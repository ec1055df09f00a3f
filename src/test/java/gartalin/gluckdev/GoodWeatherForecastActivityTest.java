/*
 * Drives GoodWeatherForecastActivity under Robolectric against a local weather API server that the
 * JVM's HTTP proxy settings point to. It checks the forecast cells and pager pages, the offline
 * dialog and Wi-Fi polling, GPS updates, the highlight animation, lifecycle cleanup and private
 * helper rules. The server starts once per class. Tests that repoint the proxy, or replace the
 * default ProxySelector or the uncaught-exception handler, restore them in finally blocks so later
 * tests see the shared setup. Most tests launch through launchOnline, which polls the main looper
 * until background work has filled the pages, and then read the views through small helpers.
 */
package gartalin.gluckdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.WeatherApiServer;

@RunWith(RobolectricTestRunner.class)
public class GoodWeatherForecastActivityTest {
	/** Per day: day of week, the cell's and page's temperatures, condition, icon URL. */
	private static final String[][] TAIPEI = {
			{"Sat", "25 °C\n20 °C", "Chance of Rain", "https://www.google.com/t/chance_of_rain.gif"},
			{"Sun", "21 °C\n15 °C", "Cloudy", "https://www.google.com/t/cloudy.gif"},
			{"Mon", "17 °C\n10 °C", "Showers", "https://www.google.com/t/rain.gif"},
			{"Tue", "16 °C\n7 °C", "Sunny", "https://www.google.com/t/sunny.gif"}};
	/**
	 * Same layout as TAIPEI; the GPS test expects it after the second fix.
	 */
	private static final String[][] PENGJIA = {
			{"Wed", "10 °C\n5 °C", "Fog", "https://www.google.com/t/fog.gif"},
			{"Thu", "7 °C\n0 °C", "Snow", "https://www.google.com/t/snow.gif"},
			{"Fri", "20 °C\n12 °C", "ThunderStorm", "https://www.google.com/t/thunderstorm.gif"},
			{"Sat", "22 °C\n15 °C", "Mostly Cloudy", "https://www.google.com/t/mostly_cloudy.gif"}};
	/**
	 * Index i of this array pairs with page i and row i of the day tables.
	 */
	private static final int[] CELLS = {R.id.forecast_day1, R.id.forecast_day2, R.id.forecast_day3, R.id.forecast_day4};

	/**
	 * Shared by every test, so any test that points the proxy elsewhere must end with
	 * pointHttpProxyHere to let later downloads reach it again.
	 */
	private static WeatherApiServer server;

	@BeforeClass
	public static void startWeatherApi() throws Exception {
		// Reads the place data and listens on a free localhost port before any activity is
		// launched.
		server = new WeatherApiServer(Paths.get("src/test/resources/places.txt"));
		server.pointHttpProxyHere();
	}

	@AfterClass
	public static void stopWeatherApi() {
		server.stop();
	}

	@Test
	public void launchOnlineShowsTaipeiForecastInCellsAndPages() throws Exception {
		// Records the thread of every proxy lookup, which HttpURLConnection makes through the
		// default ProxySelector when it connects. The list therefore counts downloads and shows
		// where they ran. It is a CopyOnWriteArrayList because a background thread adds to it
		// while the test thread reads it.
		List<Thread> downloaders = new CopyOnWriteArrayList<Thread>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				downloaders.add(Thread.currentThread());
				// Delegates to the saved selector, which still honours http.proxyHost and
				// http.proxyPort, so requests keep reaching the server.
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		GoodWeatherForecastActivity activity;
		try {
			activity = launchOnline().get();
		} finally {
			// Restored even when the launch throws, so no later test keeps recording threads
			// through this wrapper.
			ProxySelector.setDefault(proxies);
		}
		// Exactly one request was made, and not on the main looper's thread.
		assertEquals(1, downloaders.size());
		assertNotSame(Looper.getMainLooper().getThread(), downloaders.get(0));
		assertForecast(activity, TAIPEI);
		// The expected backgrounds follow the TAIPEI conditions in order: Chance of Rain gives
		// rain, Cloudy gives cloud, Showers gives rain3 and Sunny gives sun.
		int[] backgrounds = {R.drawable.rain, R.drawable.cloud, R.drawable.rain3, R.drawable.sun};
		List<View> pages = pages(activity);
		for (int i = 0; i < 4; i++) {
			assertEquals(backgrounds[i], shadowOf(pages.get(i).getBackground()).getCreatedFromResId());
			assertTrue(((ViewGroup) pages.get(i).findViewById(R.id.ADLayout)).getChildAt(0) instanceof AdView);
		}
		// The day label colour of day one differs from that of day two, in the cell and on the
		// page alike.
		assertEquals(0xFF00AAFF, text(activity.findViewById(CELLS[0]), R.id.day_of_week_label).getCurrentTextColor());
		assertEquals(0xFFFF0000, text(activity.findViewById(CELLS[1]), R.id.day_of_week_label).getCurrentTextColor());
		assertEquals(0xFF00AAFF, text(pages.get(0), R.id.day_of_week_onview).getCurrentTextColor());
		assertEquals(0xFFFF0000, text(pages.get(1), R.id.day_of_week_onview).getCurrentTextColor());
	}

	@Test
	public void launchWhoseDownloadFailsShowsEmptyPagesAndStillListensForGps() throws Exception {
		// A server with no contexts answers every path with 404, so the download fails with an
		// HTTP error rather than a connection error.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.start();
		System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
		GoodWeatherForecastActivity activity;
		try {
			activity = launchOnline().get();
		} finally {
			failing.stop(0);
			// Puts the proxy port back on the shared server whether or not the launch threw.
			server.pointHttpProxyHere();
		}
		// The four pages are still built, but left empty, and one location listener is registered
		// despite the failure.
		assertEquals(4, pages(activity).size());
		assertEquals("", text(activity.findViewById(CELLS[0]), R.id.day_of_week_label).getText().toString());
		assertEquals("", text(pages(activity).get(0), R.id.condition_onview).getText().toString());
		assertEquals(1, shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().size());
	}

	@Test
	public void selectingPage3SlidesHighlightFromCell1ToCell3() throws Exception {
		GoodWeatherForecastActivity activity = launchOnline().get();
		View shadow = activity.findViewById(R.id.shadowview);
		View cell1 = activity.findViewById(R.id.forecast_day1);
		// A non-zero width shows that layout has run, so the size match below means something.
		assertTrue(cell1.getWidth() > 0);
		assertEquals(cell1.getWidth(), shadow.getWidth());
		assertEquals(cell1.getHeight(), shadow.getHeight());

		((ViewPager) activity.findViewById(R.id.PagerController)).setCurrentItem(2);
		// Selecting page index 2 starts a new animation on the shadow view. initialize gives it
		// the view's own size and a zero-sized parent.
		Animation slide = shadow.getAnimation();
		slide.initialize(shadow.getWidth(), shadow.getHeight(), 0, 0);
		// The animation's x translation is added to the laid-out x. At 0 ms the view must cover
		// cell 1, and at 1000 ms cell 3, compared exactly with a delta of 0.
		int shadowX = windowX(shadow);
		assertEquals(windowX(cell1), shadowX + translationX(slide, 0), 0);
		assertEquals(windowX(activity.findViewById(R.id.forecast_day3)), shadowX + translationX(slide, 1000), 0);
	}

	@Test
	public void offlineLaunchShowsNoInternetPageAndDialogThatCancelLeaves() {
		// A null active network is what the activity reads as offline.
		connectivity().setActiveNetworkInfo(null);
		GoodWeatherForecastActivity activity = launch().get();
		TextView message = (TextView) activity.findViewById(R.id.noWifi_text);
		assertTrue(message.isShown());
		assertTrue(activity.findViewById(R.id.wifiImage).isShown());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Unavailable", shadowOf(dialog).getTitle().toString());
		assertEquals("Enable WIFI", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Kept to check that cancelling leaves the message text unchanged.
		CharSequence shown = message.getText();

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main looper, such as the dialog's dismissal.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(message.isShown());
		assertEquals(shown, message.getText());
		// No pages are built while offline.
		assertEquals(0, pages(activity).size());
	}

	@Test
	public void enableWifiShowsProgressThenLoadsForecastOnceConnected() throws Exception {
		ShadowConnectivityManager connectivity = connectivity();
		// Saved before nulling it, so the test can bring the same network back later.
		NetworkInfo network = connectivityManager().getActiveNetworkInfo();
		connectivity.setActiveNetworkInfo(null);
		GoodWeatherForecastActivity activity = launch().get();
		// Choosing Enable WIFI shows a progress bar and a waiting message instead of loading.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View progress = activity.findViewById(R.id.progressWifi);
		TextView message = (TextView) activity.findViewById(R.id.noWifi_text);
		assertTrue(progress.isShown());
		assertEquals("Trying to enable the Wifi on your device ...", message.getText().toString());

		// Restoring the network lets the background polling see a connection. await then runs what
		// it posts until the pages appear.
		connectivity.setActiveNetworkInfo(network);
		await(() -> !pages(activity).isEmpty());
		assertForecast(activity, TAIPEI);
		assertFalse(progress.isShown());
		assertFalse(message.isShown());
	}

	@Test
	public void leavingWhileWifiPollingWaitsEndsThePollingQuietlyOnceConnected() throws Exception {
		ShadowConnectivityManager connectivity = connectivity();
		NetworkInfo network = connectivityManager().getActiveNetworkInfo();
		connectivity.setActiveNetworkInfo(null);
		ActivityController<GoodWeatherForecastActivity> controller = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaves the activity before the network returns, so the polling thread meets a paused and
		// stopped activity.
		controller.pause().stop();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// An exception that escapes a thread without its own handler reaches this default handler.
		// Any crash on checkWifiThread is therefore collected here instead of lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			connectivity.setActiveNetworkInfo(network);
			// Gives the polling thread up to five seconds to notice the network and end.
			controller.get().checkWifiThread.join(5000);
		} finally {
			// Restored so the collecting handler does not outlive this test.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertFalse(controller.get().checkWifiThread.isAlive());
		// The list's text becomes the failure message, so it names any crash.
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void gpsFixShowsForecastForWhereThePhoneIsAndStopsUpdates() throws Exception {
		GoodWeatherForecastActivity activity = launchOnline().get();
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// A fix at latitude 0 must leave the Taipei forecast in place and keep the single listener
		// registered.
		gps.simulateLocation(fix(0, 122.072));
		shadowOf(Looper.getMainLooper()).idle();
		assertForecast(activity, TAIPEI);
		assertEquals(1, gps.getLocationUpdateListeners().size());

		// A fix at 25.628, 122.072 must switch to PENGJIA, and afterwards no listener is left.
		gps.simulateLocation(fix(25.628, 122.072));
		// The new download runs in the background, so the test waits until cell 1 shows the first
		// PENGJIA day.
		await(() -> text(activity.findViewById(CELLS[0]), R.id.day_of_week_label).getText().equals(PENGJIA[0][0]));
		assertForecast(activity, PENGJIA);
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void pauseCancelsHighlightAnimationAndStopEndsLocationUpdates() throws Exception {
		ActivityController<GoodWeatherForecastActivity> controller = launchOnline();
		GoodWeatherForecastActivity activity = controller.get();
		ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		Animation highlight = activity.findViewById(R.id.shadowview).getAnimation();
		assertEquals(1, gps.getLocationUpdateListeners().size());

		controller.pause();
		// Animation.cancel sets the start time to Long.MIN_VALUE, so this shows that pause
		// cancelled the highlight.
		assertEquals(Long.MIN_VALUE, highlight.getStartTime());
		controller.stop();
		// After stop, the location manager holds no listeners.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void rulesConvertTemperaturesPickBackgroundsAndLoadOnlyRelativeIconPaths() throws Exception {
		GoodWeatherForecastActivity activity = launchOnline().get();
		Method celsius = method("transformToCelcius", String.class);
		// The expected values match (F − 32) × 5 / 9 truncated toward zero. For 75 that is 43 × 5
		// / 9 = 23.9, giving 23; for 20 it is −12 × 5 / 9 = −6.7, giving −6.
		assertEquals(23, celsius.invoke(activity, "75"));
		assertEquals(-6, celsius.invoke(activity, "20"));

		Method background = method("setConditionBackground", String.class, View.class);
		// The pairs show that matching is case-sensitive: ThunderStorm expects the thunderstorm
		// drawable, while Thunderstorm expects sun.
		String[] conditions = {"Mostly Cloudy", "Chance of Storm", "Rain Snow", "Hazy", "ThunderStorm", "Icy", "Thunderstorm"};
		int[] drawables = {R.drawable.cloud, R.drawable.rain, R.drawable.rain3, R.drawable.fog,
				R.drawable.thunderstorm, R.drawable.snow, R.drawable.sun};
		for (int i = 0; i < conditions.length; i++) {
			View page = new View(activity);
			background.invoke(activity, conditions[i], page);
			// The condition is passed as the message so that it names the failing case.
			assertEquals(conditions[i], drawables[i], shadowOf(page.getBackground()).getCreatedFromResId());
		}

		Method loadIcon = method("loadIcon", WebView.class, String.class);
		// Neither a protocol-relative path nor a path without a leading slash may be loaded, so
		// each WebView must keep a null last URL.
		for (String path : new String[] {"//elsewhere.example/sunny.gif", "t/sunny.gif"}) {
			WebView webView = new WebView(activity);
			loadIcon.invoke(activity, webView, path);
			assertNull(path, shadowOf(webView).getLastLoadedUrl());
		}
	}

	private static ActivityController<GoodWeatherForecastActivity> launch() {
		// setup runs create, start, post-create and resume and makes the activity visible.
		// windowFocusChanged(true) then delivers window focus, which setup does not.
		return Robolectric.buildActivity(GoodWeatherForecastActivity.class).setup().windowFocusChanged(true);
	}

	/** Launches online and waits for the forecast download to end and its pages to be shown. */
	private static ActivityController<GoodWeatherForecastActivity> launchOnline() throws InterruptedException {
		ActivityController<GoodWeatherForecastActivity> controller = launch();
		// Polls until the pager's list is non-empty, the sign these tests use that the download
		// has been handled.
		await(() -> !pages(controller.get()).isEmpty());
		return controller;
	}

	/** Runs what background threads post to the main looper until done, for up to five seconds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Fifty tries of 100 ms make the five seconds. On timeout it simply returns and the
		// caller's asserts fail instead. The condition is checked before each sleep, so one that
		// is already true costs no wait.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			// Runs everything queued on the main looper, including results that background threads
			// posted during the sleep.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void assertForecast(GoodWeatherForecastActivity activity, String[][] days) {
		List<View> pages = pages(activity);
		assertEquals(4, pages.size());
		for (int i = 0; i < 4; i++) {
			View cell = activity.findViewById(CELLS[i]);
			assertEquals(days[i][0], text(cell, R.id.day_of_week_label).getText().toString());
			assertEquals(days[i][1], text(cell, R.id.temperature_label).getText().toString());
			// Each cell shows the icon URL through its WebView. Each page shows the same
			// temperature text as its cell, plus the condition.
			assertEquals(days[i][3], shadowOf((WebView) cell.findViewById(R.id.forecast_webview)).getLastLoadedUrl());
			assertEquals(days[i][0], text(pages.get(i), R.id.day_of_week_onview).getText().toString());
			assertEquals(days[i][1], text(pages.get(i), R.id.temp_high_onview).getText().toString());
			assertEquals(days[i][2], text(pages.get(i), R.id.condition_onview).getText().toString());
		}
	}

	private static List<View> pages(GoodWeatherForecastActivity activity) {
		// Reads the adapter's public list directly; getCount is derived from this same list.
		return ((ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.PagerController)).getAdapter()).mListViews;
	}

	private static TextView text(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static ShadowConnectivityManager connectivity() {
		return shadowOf(connectivityManager());
	}

	private static Location fix(double latitude, double longitude) {
		// Only latitude and longitude are set, on a GPS-provider location.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private static int windowX(View view) {
		int[] location = new int[2];
		// getLocationInWindow fills x and then y relative to the window, so the cells and the
		// shadow are compared in one frame.
		view.getLocationInWindow(location);
		return location[0];
	}

	private static float translationX(Animation animation, long time) {
		Transformation transformation = new Transformation();
		// Fixing the start time at 0 makes the time argument the elapsed milliseconds, so 0 is the
		// first frame and 1000 is one second in.
		animation.setStartTime(0);
		animation.getTransformation(time, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// The x translation of the animation's matrix at that time, in pixels.
		return values[Matrix.MTRANS_X];
	}

	private static Method method(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		// getDeclaredMethod finds non-public methods declared on the activity class itself, and
		// setAccessible lets the test invoke them.
		Method method = GoodWeatherForecastActivity.class.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}
}
