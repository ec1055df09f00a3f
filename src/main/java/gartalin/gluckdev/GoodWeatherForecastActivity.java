/*
 * Shows a four-day weather forecast: a background thread downloads an XML forecast, parseXML
 * copies the "data" attributes of selected tags into five parallel string lists, and the fill
 * methods copy those lists onto four grid cells of the main layout and onto four swipeable
 * ViewPager pages. Every network, parse and fill step first checks isConnected, so nothing is
 * drawn when offline at start. In that case a dialog can switch Wi-Fi on, and a polling thread
 * reruns the download and hands the page refresh to the UI thread through a Handler. After the
 * first forecast the activity listens for GPS fixes, and on the first usable fix it downloads a
 * forecast for those coordinates and refills the same views. onStop nulls the adapter, lists and
 * handler, and the background paths test those fields before touching views.
 */
package gartalin.gluckdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements LocationListener so it can register itself for GPS updates in startListening and
 * remove itself in stopListening.
 */
public class GoodWeatherForecastActivity extends Activity
							implements LocationListener {
	/**
	 * Fixed-city forecast query used by parseGoogleWeatherAPI.
	 */
	private static final String GOOGLE_WEATHER_API = "http://www.google.com.tw/ig/api?weather=Taipei&hl=en";
	/**
	 * parseGoogleWeatherAPIWithGPS appends the two integer coordinates, comma-separated, after the
	 * three commas already at the end of this query.
	 */
	private static final String GOOGLE_WEATHER_GPS_API = "http://www.google.com.tw/ig/api?hl=en&weather=,,,";
	/**
	 * loadIcon prepends this host to the relative icon paths read from the reply.
	 */
	private static final String GOOGLE_ICON_PREFIX = "https://www.google.com";
	/**
	 * Message code the polling thread sends once the network is up and the forecast has been
	 * parsed.
	 */
	private static final int STOP=0;
	
	/**
	 * Static, so every instance shares them; initializeVariables resets both to 0, and
	 * onLocationChanged stores them in 1/100000 degree, where 0 counts as no usable fix.
	 */
	private static double latitude;
	private static double longitude;
	
	LocationManager locationManager;
	boolean isAdEnable;
	
	View mainV1, mainV2, mainV3, mainV4;
	View v1, v2, v3, v4;
	LinearLayout layout1, layout2, layout3, layout4;
	View shadow;
	Animation anim;
	private ViewPagerAdapter viewPagerAdapter;
	private ViewPager viewPagerController;
	MenuInflater menuinflater;
	
	/**
	 * Parallel lists filled by parseXML, one string per matching element in document order. Icons
	 * and conditions are read from indices 1 to 4 but days and temperatures from 0 to 3, which is
	 * why the size checks differ (more than 4 versus more than 3).
	 */
	List<String> iconLists;
	List<String> day_of_week_Lists;
	List<String> temperatureLowLists;
	List<String> temperatureHighLists;
	List<String> conditionLists;
	
	/**
	 * Page indices before and after the last swipe, used as the from and to X offsets of the
	 * shadow animation.
	 */
	int viewPagerAdapterPositionBeforeSwipe, viewPagerAdapterPositionAfterSwipe;
	
	/**
	 * startWifi replaces this with a handler that handles STOP; the plain one from
	 * initializeVariables handles no messages of its own.
	 */
	Handler handler;
	Thread checkWifiThread;
	ProgressBar progressBar;
	Toast toast;
	/**
	 * Inflated only in checkEssentialSettings when offline; startWifi runs only from that dialog,
	 * so the view is set by the time startWifi uses it.
	 */
	View noWifi;
	/**
	 * Inflated once in initializeVariables; startWifi lays it over the content and the STOP case
	 * hides it.
	 */
	View progressView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // This must run first: startWifi needs progressView, and both the page listener and
        // onWindowFocusChanged need anim and shadow.
        initializeVariables();
        checkEssentialSettings();    
        
        // The adapter must exist before the thread below starts, since setupDayWeatherPages adds
        // pages to it and the UI runnable tests it for null.
        setupViewPager();
        // The download runs on its own thread, and the rest then runs on the UI thread, unless
        // onStop has cleared the adapter and lists in the meantime.
        new Thread(new Runnable() {
        	public void run() {
        		parseGoogleWeatherAPI();
        		runOnUiThread(new Runnable() {
        			public void run() {
        				if(viewPagerAdapter == null) {
        					return;
        				}
        				// Pages are inflated before the fill methods, because those look up labels
        				// inside mainV1 to mainV4. When offline, each step skips itself through
        				// its own isConnected check, and the polling thread from startWifi does
        				// this work later.
        				setupDayWeatherPages();
        				fillInWeatherForecastIcons();
        				fillInWeatherForecastDayOfWeek();
        				fillInWeatherForecastTemperature();
        				fillInWeatherForecastCondition();
        				
        				setAdView();
        				
        				// GPS fixes are requested only after the fixed-city forecast has been
        				// drawn, so the coordinate-based forecast overwrites it.
        				startGPSListening();
        			}
        		});
        	}
        }).start();
    }
	    
    private void checkEssentialSettings() {
    	// The dialog appears only when no active network is connected; otherwise this returns at
    	// once and the thread in onCreate does the work.
    	if(!isConnected()) {
    		// add a view that contain simple "no wifi connection" message
    		noWifi = getLayoutInflater().inflate(R.layout.no_internet_connection_page, null);
    		// Covers the whole window with the offline message; startWifi rewrites its text and
    		// the STOP case hides it.
    		addContentView(noWifi, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		// show alertdialog
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		dialog
    			.setTitle("Connection Unavailable")
                .setMessage("Weather forecast requires internet connection.")
                .setCancelable(false)
                .setPositiveButton("Enable WIFI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                    	WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    	// setWifiEnabled returns false when the request is refused. In that case
                    	// no polling starts and the offline page stays up.
                    	if (wifiManager.setWifiEnabled(true))
                    	{
                    	    if (wifiManager != null)
                    	    {
                    	    	startWifi();
                    	    }

                    	}
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the offline page up and starts no polling, so no forecast
                    // appears in this activity instance.
                    public void onClick(DialogInterface dialog, final int id) {
                    	// just passs. do nothing.
                    }
                });
    		AlertDialog alert = dialog.create();
    		alert.show();
    	}
    }
    
    protected void startWifi() {
    	// progressView was inflated in initializeVariables, so the spinner can be found inside it
    	// before the view is attached.
    	progressBar = (ProgressBar)progressView.findViewById(R.id.progressWifi);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		addContentView(progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Puts the spinner above the offline page added in checkEssentialSettings.
		progressView.bringToFront();
		
		TextView error_msg = (TextView)noWifi.findViewById(R.id.noWifi_text);
		error_msg.setText("Trying to enable the Wifi on your device ...");
		
		// Created on the UI thread inside the dialog click, so its messages are handled on the UI
		// thread.
		handler = new Handler()
	    {
	    	@Override
	    	public void handleMessage(Message msg)
	    	{
	    		switch (msg.what)
	    		{
		    		// return from checkWifiThread
	    			case STOP:
	    				Log.d("GluckDebug", "Connected");
	    				// checkWifiThread has already downloaded and parsed the forecast.
	    				setupDayWeatherPages();
	    		    	fillInWeatherForecastIcons();
	    		    	fillInWeatherForecastDayOfWeek();
	    		    	fillInWeatherForecastTemperature();
	    		    	fillInWeatherForecastCondition();
	    		    	
	    		    	setAdView();
	    		        
	    		    	startGPSListening();
	    		    	// Both overlays are hidden rather than removed, so they stay in the view
	    		    	// hierarchy.
	    		    	progressView.setVisibility(View.GONE);
	    		    	noWifi.setVisibility(View.GONE);
	        	        Thread.currentThread().interrupt();
	        	        break;
	    		}
	    		super.handleMessage(msg);
			}
	    };
		
	    // check until Wifi connected
		checkWifiThread = new Thread(new Runnable() {
	        public void run() {
	            // This polls once a second with no time limit until a network is active. An
	            // interrupt, which onDestroy sends, ends the polling.
	            while(!isConnected()) {
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
	            }
	            // The forecast is downloaded here, off the UI thread.
	            parseGoogleWeatherAPI();
	    	    
	        	Message msg = new Message();
	        	msg.what = STOP;
	            // The handler was created on the UI thread in startWifi, so the page refresh in
	            // handleMessage runs on the UI thread, not on this worker. onStop sets the field to
	            // null, and then there is nothing left to refresh.
	            Handler stopHandler = handler;
	            if(stopHandler != null) {
	            	stopHandler.sendMessage(msg);
	            }
	        }
	    });
		checkWifiThread.start();
    }
    
    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives null here and therefore false.
     */
    private boolean isConnected() {
    	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfor = connectivityManager.getActiveNetworkInfo();
    	if(networkInfor != null && networkInfor.isConnected()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Needs the four pages from setupDayWeatherPages. Each page is its own inflation of the same
     * layout, so each holds its own ADLayout and gets one banner with its own request.
     */
    private void setAdView() {
    	if(isConnected()) {
	    	AdView adView1 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    	AdView adView2 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    	AdView adView3 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    	AdView adView4 = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	        
	        // Find the LinearLayout
	        layout1 = (LinearLayout)mainV1.findViewById(R.id.ADLayout);
	        layout2 = (LinearLayout)mainV2.findViewById(R.id.ADLayout);
	        layout3 = (LinearLayout)mainV3.findViewById(R.id.ADLayout);
	        layout4 = (LinearLayout)mainV4.findViewById(R.id.ADLayout);
	        
	        // Add the adView to it
	        layout1.addView(adView1);
	        adView1.loadAd(new AdRequest());
	        
	        // Add the adView to it
	        layout2.addView(adView2);
	        adView2.loadAd(new AdRequest());
	        
	        // Add the adView to it
	        layout3.addView(adView3);
	        adView3.loadAd(new AdRequest());
	        
	        // Add the adView to it
	        layout4.addView(adView4);
	        adView4.loadAd(new AdRequest());
    	}
    }
    
    /**
     * Builds a fresh animation on each swipe. With RELATIVE_TO_SELF the X values are multiples of
     * the shadow's own width, so a swipe from page 0 to page 2 slides it from 0 to 2 widths to the
     * right, with no vertical move.
     */
    private void setAnimationAttributes() {
    	anim = new TranslateAnimation(  
                TranslateAnimation.RELATIVE_TO_SELF, viewPagerAdapterPositionBeforeSwipe,
                TranslateAnimation.RELATIVE_TO_SELF, viewPagerAdapterPositionAfterSwipe,
                TranslateAnimation.RELATIVE_TO_SELF, 0, 
                TranslateAnimation.RELATIVE_TO_SELF, 0);
    	anim.setInterpolator(new AccelerateDecelerateInterpolator());
    	anim.setDuration(1000);
    	// Keeps the shadow at its end position after the one-second slide, so it stays over the
    	// selected cell.
    	anim.setFillAfter(true);
    	// set the animation listener, same as "onClick" listener
    	anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {}
        	public void onAnimationRepeat(Animation anim) {}
        	public void onAnimationEnd(Animation anim) {}
        });
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	    if(hasFocus) {
		    // size the shadow like the first grid view
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v1.getWidth(), v1.getHeight());
		    shadow.setLayoutParams(lp);
	        shadow.bringToFront();
	        // ARGB colour whose low alpha leaves the cell beneath visible through the tint.
	        shadow.setBackgroundColor(0x337777FF);
	        shadow.startAnimation(anim);
	    }
	    super.onWindowFocusChanged(hasFocus);
    }
    
    private void fillInWeatherForecastTemperature() {
    	// The lists hold fewer entries, or none, when no forecast has been parsed yet.
    	if(isConnected() && temperatureHighLists.size() > 3 && temperatureLowLists.size() > 3) {
	        // four grid views
	    	TextView temperature1 = (TextView)findViewById(R.id.forecast_day1).findViewById(R.id.temperature_label);
	    	TextView temperature2 = (TextView)findViewById(R.id.forecast_day2).findViewById(R.id.temperature_label);
	    	TextView temperature3 = (TextView)findViewById(R.id.forecast_day3).findViewById(R.id.temperature_label);
	    	TextView temperature4 = (TextView)findViewById(R.id.forecast_day4).findViewById(R.id.temperature_label);
	    	TextView temp_high1 = (TextView)mainV1.findViewById(R.id.temp_high_onview);
	    	TextView temp_high2 = (TextView)mainV2.findViewById(R.id.temp_high_onview);
	    	TextView temp_high3 = (TextView)mainV3.findViewById(R.id.temp_high_onview);
	    	TextView temp_high4 = (TextView)mainV4.findViewById(R.id.temp_high_onview);
	    	
	    	// Each cell shows high over low in Celsius; for example, high "75" and low "59" give
	    	// "23 °C\n15 °C".
	    	temperature1.setText(transformToCelcius(temperatureHighLists.get(0))+" °C\n"+transformToCelcius(temperatureLowLists.get(0))+" °C");
	    	temperature2.setText(transformToCelcius(temperatureHighLists.get(1))+" °C\n"+transformToCelcius(temperatureLowLists.get(1))+" °C");
	    	temperature3.setText(transformToCelcius(temperatureHighLists.get(2))+" °C\n"+transformToCelcius(temperatureLowLists.get(2))+" °C");
	    	temperature4.setText(transformToCelcius(temperatureHighLists.get(3))+" °C\n"+transformToCelcius(temperatureLowLists.get(3))+" °C");
			
			// The pages repeat the grid text exactly.
			temp_high1.setText(temperature1.getText());
			temp_high2.setText(temperature2.getText());
			temp_high3.setText(temperature3.getText());
			temp_high4.setText(temperature4.getText());
    	}
    }
    
    /**
     * Multiplying before dividing matters: 5/9 alone would be 0 in integer arithmetic. Division
     * truncates toward zero, so "75" gives 43*5/9 = 215/9 = 23 (23.9 exactly) and "20" gives -60/9
     * = -6 (-6.7 exactly). A string that is not a whole number makes Integer.valueOf throw
     * NumberFormatException out of the calling fill method.
     */
    private int transformToCelcius(String temperatureInFahrenheit) {
    	int currentDegree = Integer.valueOf(temperatureInFahrenheit);
    	int degree = (currentDegree-32)*5/9;
    	return degree;
    }
    
    private void fillInWeatherForecastDayOfWeek() {
    	if(isConnected() && day_of_week_Lists.size() > 3) {
	    	// four grid views
	    	TextView day_of_week1 = (TextView)findViewById(R.id.forecast_day1).findViewById(R.id.day_of_week_label);
	    	TextView day_of_week2 = (TextView)findViewById(R.id.forecast_day2).findViewById(R.id.day_of_week_label);
	    	TextView day_of_week3 = (TextView)findViewById(R.id.forecast_day3).findViewById(R.id.day_of_week_label);
	    	TextView day_of_week4 = (TextView)findViewById(R.id.forecast_day4).findViewById(R.id.day_of_week_label);
	    	
	    	TextView day_of_week1_onview = (TextView)mainV1.findViewById(R.id.day_of_week_onview);
	    	TextView day_of_week2_onview = (TextView)mainV2.findViewById(R.id.day_of_week_onview);
	    	TextView day_of_week3_onview = (TextView)mainV3.findViewById(R.id.day_of_week_onview);
	    	TextView day_of_week4_onview = (TextView)mainV4.findViewById(R.id.day_of_week_onview);
		    
	    	// Grid and page labels get the same text and the same weekend colour.
	    	checkWeekend(day_of_week_Lists.get(0), day_of_week1);
	    	checkWeekend(day_of_week_Lists.get(1), day_of_week2);
	    	checkWeekend(day_of_week_Lists.get(2), day_of_week3);
	    	checkWeekend(day_of_week_Lists.get(3), day_of_week4);
	    	
	    	checkWeekend(day_of_week_Lists.get(0), day_of_week1_onview);
	    	checkWeekend(day_of_week_Lists.get(1), day_of_week2_onview);
	    	checkWeekend(day_of_week_Lists.get(2), day_of_week3_onview);
	    	checkWeekend(day_of_week_Lists.get(3), day_of_week4_onview);
    	}
    }
    
    /**
     * Exact, case-sensitive match on "Sat" and "Sun"; any other value only sets the text and
     * leaves the colour untouched.
     */
    private void checkWeekend(String day_of_week, TextView textView) {
    	if(day_of_week.equals("Sat")) {
    		textView.setTextColor(0xFF00AAFF);
    		textView.setText(day_of_week);
    	} else if(day_of_week.equals("Sun")) {
    		textView.setTextColor(0xFFFF0000);
    		textView.setText(day_of_week);
    	} else {
    		textView.setText(day_of_week);
    	}
    }
    
    private void fillInWeatherForecastIcons() {
    	// Entry 0 of the icon list is skipped: cells 1 to 4 show entries 1 to 4, so at least five
    	// icons are needed.
    	if(isConnected() && iconLists.size() > 4) {
	    	// four grid views
	    	WebView webview1 = (WebView)findViewById(R.id.forecast_day1).findViewById(R.id.forecast_webview);
	    	WebView webview2 = (WebView)findViewById(R.id.forecast_day2).findViewById(R.id.forecast_webview);
	    	WebView webview3 = (WebView)findViewById(R.id.forecast_day3).findViewById(R.id.forecast_webview);
	    	WebView webview4 = (WebView)findViewById(R.id.forecast_day4).findViewById(R.id.forecast_webview);
	   	 	loadIcon(webview1, iconLists.get(1));
	   	 	loadIcon(webview2, iconLists.get(2));
	   	 	loadIcon(webview3, iconLists.get(3));
	   	 	loadIcon(webview4, iconLists.get(4));
    	}
    }
    
    private void loadIcon(WebView webview, String iconPath) {
    	// icon paths are relative to the icon host and must not change it
    	if(iconPath != null && iconPath.startsWith("/") && !iconPath.startsWith("//")) {
    		webview.loadUrl(GOOGLE_ICON_PREFIX + iconPath);
    	} else {
    		Log.d("GluckDebug", "Unexpected icon path: " + iconPath);
    	}
    }
    
    private void fillInWeatherForecastCondition() {
    	// As with icons, conditions come from entries 1 to 4 and entry 0 is skipped.
    	if(isConnected() && conditionLists.size() > 4) {
	    	TextView condition1 = (TextView)mainV1.findViewById(R.id.condition_onview);
	    	TextView condition2 = (TextView)mainV2.findViewById(R.id.condition_onview);
	    	TextView condition3 = (TextView)mainV3.findViewById(R.id.condition_onview);
	    	TextView condition4 = (TextView)mainV4.findViewById(R.id.condition_onview);
	
			condition1.setText(conditionLists.get(1));
			condition2.setText(conditionLists.get(2));
			condition3.setText(conditionLists.get(3));
			condition4.setText(conditionLists.get(4));
			
			setConditionBackground(conditionLists.get(1), mainV1);
			setConditionBackground(conditionLists.get(2), mainV2);
			setConditionBackground(conditionLists.get(3), mainV3);
			setConditionBackground(conditionLists.get(4), mainV4);
    	}
    }
    
    /**
     * Exact string match against fixed condition names, with anything unmatched falling through to
     * the sun background; for example, "Showers" gives rain3 and "Clear" gives sun.
     */
    private void setConditionBackground(String condition, View view) {
    	if(condition.equals("Cloudy") || condition.equals("Partly Cloudy") || condition.equals("Mostly Cloudy")) {
			view.setBackgroundResource(R.drawable.cloud);
		} else if(condition.equals("Chance of Rain") || condition.equals("Chance of Storm")) {
			view.setBackgroundResource(R.drawable.rain);
		} else if(condition.equals("Rain") || condition.equals("Showers") || condition.equals("Storm") || condition.equals("Rain Snow")) {
			view.setBackgroundResource(R.drawable.rain3);
		} else if(condition.equals("Fog") || condition.equals("Foggy") || condition.equals("Smoke") || condition.equals("Hazy") || condition.equals("Mist")) {
			view.setBackgroundResource(R.drawable.fog);
		} else if(condition.equals("ThunderStorm")) {
			view.setBackgroundResource(R.drawable.thunderstorm);
		} else if(condition.equals("Chance of Snow") || condition.equals("Flurry") || condition.equals("Snow") || condition.equals("Sleet") || condition.equals("Icy")) {
			view.setBackgroundResource(R.drawable.snow);
		} else {
			view.setBackgroundResource(R.drawable.sun);
		}
    }
    
    /**
     * The first call inflates the four pages and adds them to the adapter's list. Later calls keep
     * them, with their ad banners, for the fill methods to refill.
     */
    private void setupDayWeatherPages() {
    	// An empty adapter list marks the first call. When offline, mainV1 to mainV4 stay unset,
    	// and the fill methods, which test the same connection, skip as well.
    	if(isConnected() && viewPagerAdapter.mListViews.isEmpty()) {
	    	// now initialize the page items for view pager controller
	    	mainV1 = getLayoutInflater().inflate(R.layout.adv_weather_layout, null);
	    	mainV2 = getLayoutInflater().inflate(R.layout.adv_weather_layout, null);
	    	mainV3 = getLayoutInflater().inflate(R.layout.adv_weather_layout, null);
	    	mainV4 = getLayoutInflater().inflate(R.layout.adv_weather_layout, null);
	    	        	
	    	viewPagerAdapter.mListViews.add(mainV1);
	    	viewPagerAdapter.mListViews.add(mainV2);
	    	viewPagerAdapter.mListViews.add(mainV3);
	    	viewPagerAdapter.mListViews.add(mainV4);
    	}   	
    }
    
    /**
     * A malformed URL is only logged; parseXML also returns at once when offline.
     */
    private void parseGoogleWeatherAPI() {
    	if(isConnected()) {
	        URL parseURL;
	        try {
				parseURL = new URL(GOOGLE_WEATHER_API);
				parseXML(parseURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private void parseGoogleWeatherAPIWithGPS() {
    	if(isConnected()) {
	        URL parseURL;
	        try {
				// The coordinates go in as the 1/100000-degree integers stored by
				// onLocationChanged, not as decimal degrees.
				parseURL = new URL(GOOGLE_WEATHER_GPS_API+(int)latitude+","+(int)longitude);
				parseXML(parseURL);
				Log.d("GluckDebug", GOOGLE_WEATHER_GPS_API+(int)latitude+","+(int)longitude);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * The listener below slides the shadow after every page change.
     */
    private void setupViewPager() {
    	// View Pager Approach
    	// a View Pager needs a View Pager Adapter
    	viewPagerAdapter = new ViewPagerAdapter();
    	// get the reference of the View Pager Controller from res view
    	viewPagerController = (ViewPager)findViewById(R.id.PagerController);
    	// set the View Pager Adapter to the View Pager
    	viewPagerController.setAdapter(viewPagerAdapter);
    	// listen to the View Pager event
    	viewPagerController.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          public void onPageScrolled(int postion, float offset, int offsetpixel) {
          	// do nothing
          }          
          public void onPageScrollStateChanged(int state) {
          	// do nothing
          }          
          public void onPageSelected(int position) {
	        // The old after-position becomes the before-position, so swipes 0→1→3 animate from 0
	        // to 1, then from 1 to 3.
	        viewPagerAdapterPositionBeforeSwipe = viewPagerAdapterPositionAfterSwipe;
            viewPagerAdapterPositionAfterSwipe = position;
            // reset animation attributes
            setAnimationAttributes();
            // animate the shadow
            shadow.startAnimation(anim);
          }
        });
    }
    
    private void initializeVariables() {
    	// ArrayList for storing parsed attributes
    	iconLists = new ArrayList<String>();
    	day_of_week_Lists = new ArrayList<String>();
    	temperatureLowLists = new ArrayList<String>();
    	temperatureHighLists = new ArrayList<String>();
    	conditionLists = new ArrayList<String>();
    	
    	viewPagerAdapterPositionBeforeSwipe = 0;
    	viewPagerAdapterPositionAfterSwipe = 0;  	
    	
    	// get the view from layout xml
	    shadow = findViewById(R.id.shadowview);
	    
	    v1 = findViewById(R.id.forecast_day1);	
 		v2 = findViewById(R.id.forecast_day2);
 		v3 = findViewById(R.id.forecast_day3);
 		v4 = findViewById(R.id.forecast_day4);
	    
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);    
        
        longitude = 0;
        latitude = 0;
        
        isAdEnable = true;
        
        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        
        progressView = getLayoutInflater().inflate(R.layout.circle_progress, null);
        
        handler = new Handler();
        
        // Builds the first animation, from 0 to 0, which onWindowFocusChanged plays before any
        // swipe.
        setAnimationAttributes();
    }
    
    /**
     * The whole reply is parsed into a DOM before any list changes, so a failed download or parse
     * leaves every list untouched.
     */
    private void parseXML(URL url) {
    	if(isConnected()) {
	    	// parse the google weather api xml
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// refuse DOCTYPE declarations so no external entities are resolved
	    	try {
	    		// If the parser lacks this feature, the exception is only logged and parsing goes
	    		// on with the factory defaults.
	    		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	} catch (ParserConfigurationException e1) {
	    		e1.printStackTrace();
	    	}
	        DocumentBuilder builder = null;
	        Document doc = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			}
			// try-with-resources closes the stream on success and on failure.
			try (InputStream in = url.openStream()) {
				doc = builder.parse(in);
			} catch (SAXException e) {
				e.printStackTrace();
				// A failed download or parse leaves the lists as they are.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
	        // Merges adjacent text nodes throughout the tree.
	        doc.getDocumentElement().normalize();
	
	        // Each list is refilled from the newest reply, so indices 0–4 point at its entries.
	        putParsedItemsIntoArrayLsit(doc, "icon", iconLists);
	        putParsedItemsIntoArrayLsit(doc, "day_of_week", day_of_week_Lists);
	        putParsedItemsIntoArrayLsit(doc, "low", temperatureLowLists);
	        putParsedItemsIntoArrayLsit(doc, "high", temperatureHighLists);
	        putParsedItemsIntoArrayLsit(doc, "condition", conditionLists);
    	}
    }
    
    /**
     * Clearing happens only when at least one element matched, so a reply without this tag keeps
     * the previous values. An exception partway through leaves the list holding only the entries
     * added so far, and it is only logged.
     */
    private void putParsedItemsIntoArrayLsit (Document doc, String tag, List<String> array) {
    	if(isConnected()) {
	    	try {
	            NodeList nodes = doc.getElementsByTagName(tag);
	            int length = nodes.getLength();
	            
	            if (length != 0) {
	                array.clear();
	                for (int i = 0; i < length; i++) {
	                    Element element = (Element) nodes.item(i);
	                    array.add(element.getAttribute("data"));
	                } // end of for loop of nodes
	            } // end of result size check
	        } catch (Exception e) {
	        	Log.d("GluckDebug", e.toString());
	        }
    	}
    }

	/**
	 * Called for each GPS fix; since requestLocationUpdates was called on the UI thread, fixes
	 * arrive through that thread's looper.
	 */
	public void onLocationChanged(Location location) {
		Log.d("GluckDebug","Lat: "+(int)(location.getLatitude()*100000));
		Log.d("GluckDebug","Long: "+(int)(location.getLongitude()*100000));
		
		// Stored in 1/100000 degree, so a latitude of 25.03 is stored as 2503000.
		latitude = (int)(location.getLatitude()*100000);
		longitude = (int)(location.getLongitude()*100000);
	
		toast = Toast.makeText(getApplicationContext(), "Lat: "+latitude+"\n"+"Lon: "+longitude, Toast.LENGTH_LONG);
		
		// Both truncated coordinates must be nonzero. A fix within 1/100000 degree of the equator
		// truncates to 0, is ignored, and listening continues. The & evaluates both sides but
		// gives the same result as && here.
		if((int)latitude!=0&(int)longitude!=0) {
	    	// once we got what we want, we stop the GPS to ease the resource usage. This comes
	    	// first, so that later fixes start no second download.
	    	stopListening();
			// As in onCreate, the download runs on its own thread and the rest on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					parseGoogleWeatherAPIWithGPS();
					runOnUiThread(new Runnable() {
						public void run() {
							if(viewPagerAdapter == null) {
								return;
							}
							// Same sequence as in onCreate, minus ads and GPS, which are already
							// in place. setupDayWeatherPages returns at once here unless no pages
							// were added earlier.
							setupDayWeatherPages();
							fillInWeatherForecastIcons();
							fillInWeatherForecastDayOfWeek();
							fillInWeatherForecastTemperature();
							fillInWeatherForecastCondition();
						}
					});
				}
			}).start();
		}   	
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
    }
	
	private void startListening() {
		// Zero minimum time and distance ask for every fix; onLocationChanged stops the updates
		// after the first usable one.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}
	private void stopListening() {
		// Called from both onLocationChanged and onStop, so it may run when no updates are
		// registered.
		if(locationManager!=null) {
			locationManager.removeUpdates(this);
		}
	}
	
	private void startGPSListening() {
    	// Listening starts only while connected, since a fix is used only to download a forecast.
    	if(isConnected()) {
    		startListening();
    	}
    }
	
	@Override
	protected void onDestroy() {
		Log.d("GluckDebug","onStop called");
		// Ends the Wi-Fi polling, if it still runs.
		if(checkWifiThread != null) {
			// The interrupt makes the sleep throw, and the polling loop returns without
			// downloading or sending STOP.
			checkWifiThread.interrupt();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
	    Log.d("GluckDebug","onPause called");
	    // Stops the shadow slide while the activity is paused.
	    anim.cancel();
	    super.onPause();
	}
	@Override
	protected void onResume() {
		Log.d("GluckDebug","onResume called");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Stops GPS updates so no fix starts a download after the activity stops.
		stopListening();
		Log.d("GluckDebug","onStop called");
		anim.cancel();
		
		// The nulls are the signal background work checks for: the UI runnables test
		// viewPagerAdapter and the polling thread tests handler, so work finishing after this
		// point refreshes nothing.
		viewPagerController = null;
    	viewPagerAdapter = null;
    	
    	iconLists = null;
    	day_of_week_Lists = null;
    	temperatureLowLists = null;
    	temperatureHighLists = null;
    	conditionLists = null;
    	
    	toast = null;
    	
    	handler = null;
    	progressView = null;
    	noWifi = null;
    	
		super.onStop();
	}
}
