/*
 * Exercises offline turn-by-turn navigation under Robolectric: route data is installed, a
 * navigation screen opens with a trip intent, and GPS fixes simulated on the shadow
 * LocationManager move the vehicle along the route, off it and on to arrival. Checks read the
 * direction, distance and speed texts, the instruction list adapter, the ongoing notification,
 * text spoken through the shadow TextToSpeech and the intent for the end screen. Other tests cover
 * a graph that is not yet installed or cannot reach the destination, the notification's exit path,
 * the journey end screen with its rating request, and the navigator screen that looks up a
 * destination address before starting navigation.
 */
package com.belrerix.vokacom;

import static com.belrerix.vokacom.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrerix.vokacom.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.ApiServer;

/** Offline turn-by-turn navigation, its end screen and the navigator launcher. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Builds the intent that starts navigation between two coordinates, passed as double extras,
     * with English guidance and a fixed destination street and area.
     */
    private static Intent trip(double startLat, double startLon, double destLat, double destLon) {
        return new Intent(RuntimeEnvironment.getApplication(), FamekoActivity.class)
                .putExtra("Lang", "en").putExtra("StartLat", startLat).putExtra("StartLon", startLon)
                .putExtra("DestLat", destLat).putExtra("DestLon", destLon)
                .putExtra("DestStreet", "Kojo Thompson Road").putExtra("DestArea", "Adabraka");
    }

    /** A moving GPS fix, two seconds after the last one, as the navigator asks for. */
    private static void drive(double lat, double lon, float bearing) {
        // Advancing the main looper by 2100 ms leaves a margin over the two-second gap, so the new
        // fix is not treated as arriving too soon after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        location.setSpeed(12);
        location.setBearing(bearing);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current on either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners; idling the main looper
        // afterwards runs whatever they posted before the caller asserts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String spoken() {
        // Returns null until any TextToSpeech instance exists, which is why callers wrap the
        // result in String.valueOf before matching.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void navigationRoutesGuidesReroutesAndEndsOnArrival() throws Exception {
        grantLocation();
        // Route data must be installed before the screen opens; otherwise the routing controls
        // report that they are not ready, as the next test shows.
        RouteData.install(RuntimeEnvironment.getApplication());
        FamekoActivity nav = open(FamekoActivity.class, trip(5.5600, -0.2148, 5.5698, -0.2100));
        View root = nav.getWindow().getDecorView();
        Button tilt = nav.findViewById(R.id.btntoggletilt);
        ListView instructions = nav.findViewById(R.id.navigation_instruction_list);
        // The instruction list gets its adapter only once a route has been computed, so the later
        // checks wait for it first.
        assertTrue(waitFor(() -> instructions.getAdapter() != null));
        assertEquals("1.6 km", text(root, R.id.current_travel_distant));
        assertTrue(String.valueOf(((java.util.Map<?, ?>) instructions.getAdapter().getItem(0)).get("listview_title")).startsWith("Turn left onto Kojo Thompson Road"));
        // Notification id 1005 is the ongoing navigation notification; the second test uses the
        // same id to tell whether navigation started.
        assertNotNull(shadowOf((NotificationManager) nav.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1005));
        nav.findViewById(R.id.view_all_route).performClick();
        MapView map = (MapView) ((ViewGroup) nav.findViewById(R.id.map_container)).getChildAt(0);
        // Showing the whole route must centre the map between start and destination: (5.5600 +
        // 5.5698) / 2 = 5.5649 latitude, checked to within 0.001.
        assertEquals(5.5649, map.map().getMapPosition().getGeoPoint().getLatitude(), 1e-3);

        tilt.performClick();
        // With the graph ready the tilt toggle switches its label to "|-"; without it the label
        // stays "/-".
        assertEquals("|-", tilt.getText().toString());
        nav.findViewById(R.id.btn_open_bottomshet).performClick();
        assertEquals(View.VISIBLE, nav.findViewById(R.id.all_navigation_instruction).getVisibility());
        // Back first closes the open instruction sheet instead of leaving the screen.
        nav.onBackPressed();
        assertEquals(View.GONE, nav.findViewById(R.id.all_navigation_instruction).getVisibility());

        drive(5.5600, -0.2140, 90);
        // Location speed is in metres per second, so the 12 set by drive shows as 12 × 3.6 = 43.2,
        // printed as 43 km/h.
        assertEquals("43", text(root, R.id.current_speed));
        assertEquals("Turn left onto Kojo Thompson Road", text(root, R.id.current_direction_text));
        assertTrue(text(root, R.id.next_direction_text).startsWith("In "));

        // This fix must switch the current direction to Navigation End while guidance carries on
        // toward arrival.
        drive(5.5640, -0.2100, 0);
        assertEquals("Navigation End", text(root, R.id.current_direction_text));

        // Keeping the current adapter lets the wait below detect the new route by identity after
        // the off-route fix.
        Object firstRoute = instructions.getAdapter();
        drive(5.5650, -0.2140, 0);
        // The recalculating text shows at once, while the new route arrives later, so only the
        // adapter change is awaited.
        assertEquals(nav.getString(R.string.recalculating), text(root, R.id.current_direction_text));
        assertTrue(waitFor(() -> instructions.getAdapter() != firstRoute));

        drive(5.5696, -0.2100, 0);
        // A fix at latitude 5.5696, just short of the 5.5698 destination, counts as arrival: it
        // speaks the congratulation text, starts the end screen with the trip totals and finishes
        // the navigation screen.
        assertTrue(waitFor(() -> String.valueOf(spoken()).startsWith(nav.getString(R.string.arrive_congratulations))));
        Intent end = nextScreen(nav);
        assertEquals(FamekoNavigationEnd.class.getName(), end.getComponent().getClassName());
        assertEquals("1.6 km", end.getStringExtra("TotalDistant"));
        assertTrue(nav.isFinishing());
    }

    @Test
    public void withoutGraphControlsWaitOffTheGraphNoRouteAndNotificationExitStops() throws Exception {
        grantLocation();
        // Without installed route data the tilt button answers with a toast and keeps its "/-"
        // label.
        FamekoActivity notReady = open(FamekoActivity.class, trip(5.5600, -0.2148, 5.5698, -0.2100));
        notReady.findViewById(R.id.btntoggletilt).performClick();
        assertEquals("Map Tilt not ready", ShadowToast.getTextOfLatestToast());
        assertEquals("/-", ((Button) notReady.findViewById(R.id.btntoggletilt)).getText().toString());

        RouteData.install(RuntimeEnvironment.getApplication());
        NotificationManager notifications = (NotificationManager) notReady.getSystemService(Context.NOTIFICATION_SERVICE);
        // Left while the graph loads: nothing starts once it has loaded.
        Robolectric.buildActivity(FamekoActivity.class, trip(5.5600, -0.2148, 5.5698, -0.2100)).setup().pause().stop().destroy();
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order, so this
        // countdown runs only after every task queued on it earlier has finished; idling the main
        // looper then delivers their posted results before the notification check.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(waitFor(() -> loaded.getCount() == 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1005));

        // A destination far outside the installed graph yields the no-route toast while the screen
        // keeps running.
        ActivityController<FamekoActivity> running = Robolectric.buildActivity(FamekoActivity.class, trip(5.5600, -0.2148, 6.7, -1.6)).setup();
        FamekoActivity nav = running.get();
        assertTrue(waitFor(() -> nav.getString(R.string.no_route_found).equals(ShadowToast.getTextOfLatestToast())));
        // The notification's exit button reaches the running navigation.
        Intent exitButton = shadowOf(PendingIntent.getActivity(nav, 1000, new Intent(nav, FamekoActivity.class), PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
        assertNotNull(shadowOf(notifications).getNotification(1005));
        // FLAG_ACTIVITY_SINGLE_TOP sends the exit intent to the running instance through
        // onNewIntent, which the controller reproduces by pausing, delivering the new intent and
        // resuming.
        assertTrue((exitButton.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        running.pause().newIntent(exitButton).resume();
        // Handling the exit removes the notification and moves on to the main screen.
        assertNull(shadowOf(notifications).getNotification(1005));
        assertEquals(MainActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());

        // The stop_navigation extra makes a freshly opened navigation screen go straight to the
        // main screen.
        FamekoActivity exit = open(FamekoActivity.class, trip(5.5600, -0.2148, 5.5698, -0.2100).putExtra("stop_navigation", true));
        assertEquals(MainActivity.class.getName(), shadowOf(exit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void navigationEndShowsTotalsRenavigatesBackAndSendsRatings() throws Exception {
        ApiServer server = server();
        firstLaunch();
        // Trip details reach the end screen as extras; the totals are preformatted strings and are
        // shown as given.
        Intent end = new Intent(RuntimeEnvironment.getApplication(), FamekoNavigationEnd.class)
                .putExtra("StartLat", 5.56).putExtra("StartLon", -0.2148).putExtra("DestLat", 5.5698).putExtra("DestLon", -0.21)
                .putExtra("DestStreet", "Kojo Thompson Road").putExtra("DestArea", "Adabraka").putExtra("DestDistrict", "Accra Metropolitan")
                .putExtra("DestRegion", "Greater Accra").putExtra("TotalDistant", "1.6 km").putExtra("TotalTime", "4 min").putExtra("AverageSpeed", "45 KM/H");
        FamekoNavigationEnd screen = open(FamekoNavigationEnd.class, end);
        View root = screen.getWindow().getDecorView();
        // The location line joins street and area with a comma, adds the district after a dash and
        // the region after another comma.
        assertEquals("Kojo Thompson Road, Adabraka - Accra Metropolitan, Greater Accra", text(root, R.id.locationName));
        assertEquals("1.6 km", text(root, R.id.distanceOfJourney));
        assertEquals("How satisfied are you with Vokacom?", text(root, R.id.howSatisfiedAreYou));

        screen.findViewById(R.id.smiley4).performClick();
        // Tapping the fourth smiley sends a rating request whose fields arrive as strings, with
        // the destination latitude sent as EndLat.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> "FamekoNavigationRating".equals(r.get("Action"))
                && "4".equals(r.get("Rating")) && "5.5698".equals(r.get("EndLat")))));

        // Re-navigating swaps the ends of the trip: the new start latitude is the old
        // destination's 5.5698 and the new destination longitude is the old start's -0.2148.
        screen.findViewById(R.id.renavigate).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(5.5698, back.getDoubleExtra("StartLat", 0), 1e-9);
        assertEquals(-0.2148, back.getDoubleExtra("DestLon", 0), 1e-9);
    }

    @Test
    public void navigatorKeepsStartFixLooksUpTheDestinationAndStartsNavigation() throws Exception {
        server();
        grantLocation();
        StartNavigator navigator = Robolectric.buildActivity(StartNavigator.class).setup().get();
        EditText destination = navigator.findViewById(R.id.destination_address);
        destination.setText("GA-543-0841");
        navigator.findViewById(R.id.button_start_navigator).performClick();
        // Without a position fix the navigator refuses to start and says no start location was
        // generated.
        assertTrue(waitFor(() -> screen(navigator).contains("No start location generated")));

        fix(5.5600, -0.2148, 8);
        // Choosing French from the menu changes the language passed on as the Lang extra.
        shadowOf(navigator).clickMenuItem(R.id.french);
        navigator.findViewById(R.id.button_start_navigator).performClick();
        Intent nav = nextScreen(navigator);
        assertEquals(FamekoActivity.class.getName(), nav.getComponent().getClassName());
        assertEquals("French", nav.getStringExtra("Lang"));
        assertEquals(5.5600, nav.getDoubleExtra("StartLat", 0), 1e-9);
        // The start is the fix given above, while the destination latitude comes from the server's
        // lookup of the typed address.
        assertEquals(5.5583, nav.getDoubleExtra("DestLat", 0), 1e-9);

        destination.setText("Nowhere");
        navigator.findViewById(R.id.button_start_navigator).performClick();
        // An address the server cannot resolve is reported by a toast.
        assertTrue(waitFor(() -> "GeoAddress Address Not Found".equals(ShadowToast.getTextOfLatestToast())));

        // A failed lookup closes its progress dialog.
        Const.LookupUrl = "http://127.0.0.1:1/jsWebCall.aspx";
        navigator.findViewById(R.id.button_start_navigator).performClick();
        assertTrue(waitFor(() -> dialog() == null));
    }
}
