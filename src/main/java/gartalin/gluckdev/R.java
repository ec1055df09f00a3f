package gartalin.gluckdev;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int cloud=0x7f020000;
        public static final int fog=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int rain=0x7f020004;
        public static final int rain1=0x7f020005;
        public static final int rain2=0x7f020006;
        public static final int rain3=0x7f020007;
        public static final int snow=0x7f020008;
        public static final int sun=0x7f020009;
        public static final int thunderstorm=0x7f02000a;
        public static final int wifi=0x7f02000b;
    }
    public static final class id {
        public static final int ADLayout=0x7f060004;
        public static final int NoAd=0x7f060019;
        public static final int PagerController=0x7f060006;
        public static final int condition_onview=0x7f060003;
        public static final int day_of_week_label=0x7f060010;
        public static final int day_of_week_onview=0x7f060001;
        public static final int temp_high_onview=0x7f060002;
        public static final int temperature_label=0x7f060018;
        public static final int shadowview=0x7f060007;
        public static final int linearLayout1=0x7f060011;
        public static final int linearLayout3=0x7f060012;
        public static final int linearLayout5=0x7f060013;
        public static final int linearLayout6=0x7f060015;
        public static final int frameLayout1=0x7f06000f;
        public static final int frameLayout3=0x7f060017;
        public static final int linearLayout4=0x7f060016;
        public static final int forecast_day1=0x7f060009;
        public static final int forecast_day2=0x7f06000a;
        public static final int forecast_day3=0x7f06000b;
        public static final int forecast_day4=0x7f06000c;
        public static final int forecast_linear=0x7f060008;
        public static final int linearLayout2=0x7f060000;
        public static final int forecast_webview=0x7f060014;
        public static final int noWifi_text=0x7f06000d;
        public static final int wifiImage=0x7f06000e;
        public static final int progressWifi=0x7f060005;
        public static final int quit=0x7f06001a;
    }
    public static final class layout {
        public static final int adv_weather_layout=0x7f030000;
        public static final int backboarder=0x7f030001;
        public static final int circle_progress=0x7f030002;
        public static final int main=0x7f030003;
        public static final int no_internet_connection_page=0x7f030004;
        public static final int weather_item=0x7f030005;
    }
    public static final class menu {
        public static final int menu_layout=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
