/*
 * The start: the host's part of launching the app. It starts the weather API stand-in, points
 * the JVM's HTTP proxy at it, launches GoodWeatherForecastActivity in Robolectric as Android
 * starts a launcher activity, and prints what the screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdView;

import gartalin.gluckdev.GoodWeatherForecastActivity;
import gartalin.gluckdev.R;
import gartalin.gluckdev.ViewPagerAdapter;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		WeatherApiServer server = new WeatherApiServer(Paths.get("stubs/places.txt"));
		server.pointHttpProxyHere();
		try {
			GoodWeatherForecastActivity activity = Robolectric.buildActivity(GoodWeatherForecastActivity.class)
					.setup().windowFocusChanged(true).get();
			ViewPager pager = (ViewPager) activity.findViewById(R.id.PagerController);
			// The forecast is downloaded on a background thread and shown through the main looper.
			for (int i = 0; i < 50 && ((ViewPagerAdapter) pager.getAdapter()).mListViews.isEmpty(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			int[] cells = {R.id.forecast_day1, R.id.forecast_day2, R.id.forecast_day3, R.id.forecast_day4};
			for (int i = 0; i < cells.length; i++) {
				View cell = activity.findViewById(cells[i]);
				System.out.println("cell " + (i + 1) + ": " + text(cell, R.id.day_of_week_label) + ", "
						+ text(cell, R.id.temperature_label) + ", icon "
						+ shadowOf((WebView) cell.findViewById(R.id.forecast_webview)).getLastLoadedUrl());
			}
			int page = 1;
			for (View view : ((ViewPagerAdapter) pager.getAdapter()).mListViews) {
				ViewGroup ads = (ViewGroup) view.findViewById(R.id.ADLayout);
				boolean banner = ads.getChildAt(0) instanceof AdView;
				System.out.println("page " + page++ + ": " + text(view, R.id.day_of_week_onview) + ", "
						+ text(view, R.id.temp_high_onview) + ", " + text(view, R.id.condition_onview)
						+ ", background " + activity.getResources().getResourceEntryName(
								shadowOf(view.getBackground()).getCreatedFromResId())
						+ (banner ? ", ad banner" : ", no ad banner"));
			}
		} finally {
			server.stop();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString().replace("\n", " / ");
	}
}
