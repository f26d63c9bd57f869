/*
 * Drives the logged-in main screen under Robolectric against the local API server, checking how an
 * address is obtained from a fix, a tap or a search, and then saved, listed, shared and routed to.
 * Each test logs in with its own telephone number through AppRunner.loggedIn, which also points
 * the app's URLs at the one shared server. It then feeds GPS fixes, clicks views and dialogs, and
 * uses waitFor to poll preferences, labels or the server's recorded requests while background work
 * runs. Tests that call RegionData.install get GH-prefixed codes from local data; tests without it
 * get the server's bare GA codes.
 */
package com.belrerix.vokacom;

import static com.belrerix.vokacom.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belrerix.vokacom.db.RegionData;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.fragments.AddressBookFragment;
import com.belrerix.vokacom.fragments.LocationFragment;
import com.belrerix.vokacom.fragments.MapFragment;
import com.belrerix.vokacom.util.Const;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/** The address jobs of the main screen, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

    /**
     * With an accurate fix, this point is expected to resolve to GA-123-4951 on Ring Road Central.
     */
    private static final double LAT = 5.5603, LON = -0.2101;

    /**
     * The array lets the callback hand the map out of the lambda. got[0] is read right after
     * getMapAsync, so the result is non-null only if the callback has already run.
     */
    private static GoogleMap googleMap(MapFragment map) {
        GoogleMap[] got = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> got[0] = m);
        return got[0];
    }

    /** A logged-in main screen whose map tab looked up the address of an accurate fix. */
    private static MainActivity withAddress(String telephone) throws Exception {
        // A 12 m fix falls in the band that is looked up without a confirming click, as the
        // accuracy-band test below shows.
        MainActivity main = loggedIn(telephone);
        fix(LAT, LON, 12);
        // The wait is on the street, not the code, so callers start from a finished lookup with
        // every field set.
        assertTrue(waitFor(() -> !pref(Const.LastLocationStreetAddress).isEmpty()));
        return main;
    }

    /**
     * The map tab and the GPS tab each have a box and a button with these ids, so one helper
     * serves both.
     */
    private static void search(View root, String text) {
        ((EditText) root.findViewById(R.id.txtSearchAddress)).setText(text);
        root.findViewById(R.id.btnSearchAddress).performClick();
    }

    @Test
    public void mainScreenShowsUserTabsAndBottomBarAndBackSteps() throws Exception {
        MainActivity main = loggedIn("0244000010");
        // The subtitle comes from the country picked in loggedIn, which is row 0 of the country
        // list.
        assertEquals("Ghana", main.getSupportActionBar().getSubtitle());
        assertEquals("Version 2021.07.19", text(main.getWindow().getDecorView(), R.id.versionlabel));
        ViewPager pager = main.findViewById(R.id.view_pager);
        BottomNavigationView bottom = main.findViewById(R.id.bottomNavBar);
        assertEquals(3, pager.getAdapter().getCount());
        // The bottom bar is hidden on page 0 and shows on page 2, the last of the three pages.
        assertEquals(View.GONE, bottom.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The false argument turns off animation, so the drawer is open at once when back is
        // pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it: no dialog appears and the pager stays on page
        // 2.
        main.onBackPressed();
        assertNull(dialog());
        assertEquals(2, pager.getCurrentItem());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, back steps the pager to page 0, which hides the bar again. Only
        // a further back on page 0 brings the exit prompt.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, bottom.getVisibility());
        main.onBackPressed();
        assertTrue(screen(main).contains("Are you sure you want to exist?"));
    }

    @Test
    public void accurateFixGetsLocalAddressAndSilentLookupFillsStreet() throws Exception {
        MainActivity main = loggedIn("0244000011");
        // Region data is installed before the fix, so the code comes out as GHGA1234951. The
        // server-only test below gets GA1234951 for the same point.
        RegionData.install(main);
        fix(LAT, LON, 12);
        assertTrue(waitFor(() -> !pref(Const.LastLocationStreetAddress).isEmpty()));
        assertEquals("GHGA1234951", pref(Const.LastLocationDigitalAddress));
        assertEquals("Ring Road Central", pref(Const.LastLocationStreetAddress));
        assertEquals("Adabraka", pref(Const.LastLocationArea));
        assertEquals("Accra Metropolitan", pref(Const.LastLocationDistrict));
        // IsGeneratedAddress is true for an address derived from a fix. The map-tap test expects
        // it to be false.
        assertTrue(AppSharedPreferences.get(main, false, Const.IsGeneratedAddress));
        View gpsView = fragment(main, LocationFragment.class).getView();
        // The display form drops the GH prefix and splits the rest 2-3-4 with hyphens, so
        // GHGA1234951 shows as GA-123-4951.
        assertEquals("GA-123-4951", text(gpsView, R.id.codedigitaladdress));
        assertEquals("Greater Accra", text(gpsView, R.id.coderegion));
        assertEquals("GA-123-4951", text(fragment(main, MapFragment.class).getView(), R.id.labeldigitaladdress));
    }

    @Test
    public void fixAccuracyBandsGateTheLookupAndServerAnswersWithoutLocalData() throws Exception {
        MainActivity main = loggedIn("0244000012");
        View map = fragment(main, MapFragment.class).getView();
        View okay = map.findViewById(R.id.btnlocationrequestokay);
        // At 45 m the confirm button stays disabled and nothing is stored. At 28 m the button is
        // enabled for a manual confirm. At 10 m the lookup runs with no click.
        fix(LAT, LON, 45);
        assertFalse(okay.isEnabled());
        assertEquals("", pref(Const.LastLocationDigitalAddress));
        fix(LAT, LON, 28);
        assertTrue(okay.isEnabled());
        fix(LAT, LON, 10);
        assertTrue(waitFor(() -> !pref(Const.LastLocationDigitalAddress).isEmpty()));
        // No region data was installed, so the server answers and the code has no GH prefix.
        assertEquals("GA1234951", pref(Const.LastLocationDigitalAddress));
        assertEquals("GA-123-4951", text(map, R.id.labeldigitaladdress));
    }

    @Test
    public void gpsViewGetAddressUsesTheLiveFixAndItsAccuracy() throws Exception {
        MainActivity main = loggedIn("0244000025");
        View gps = fragment(main, LocationFragment.class).getView();
        // The button is pressed before any fix arrives. The 12 m fix that follows is then looked
        // up.
        gps.findViewById(R.id.btnrequestgetaddress).performClick();
        fix(LAT, LON, 12);
        assertTrue(waitFor(() -> "GA1234951".equals(pref(Const.LastLocationDigitalAddress))));

        // A poor live fix is not looked up on the strength of the last address.
        fix(5.5605, -0.2895, 45);
        // After a 45 m fix, the press shows the location-request panel instead of looking up the
        // address already stored.
        gps.findViewById(R.id.btnrequestgetaddress).performClick();
        assertEquals(View.VISIBLE, gps.findViewById(R.id.map_location_request).getVisibility());
        // An amber fix confirmed by hand gets its own accuracy and coordinates.
        fix(5.5605, -0.2895, 35);
        gps.findViewById(R.id.btnlocationrequestokay).performClick();
        // Codes starting GA543 belong to the point near 5.5605, -0.2895, as the map-tap test also
        // shows.
        assertTrue(waitFor(() -> pref(Const.LastLocationDigitalAddress).startsWith("GA543")));
        assertEquals(25, AppSharedPreferences.get(main, 0, Const.LastLocationAccuracy));
        assertEquals("5.5605", pref(Const.LastLocationLatitude));
    }

    @Test
    public void tapOnTheMapLooksUpThatPoint() throws Exception {
        MainActivity main = loggedIn("0244000013");
        GoogleMap map = googleMap(fragment(main, MapFragment.class));
        // Simulates a tap on the map at this point.
        map.performClick(new LatLng(5.5605, -0.2895));
        assertTrue(waitFor(() -> pref(Const.LastLocationDigitalAddress).startsWith("GA543")));
        assertEquals("Winneba Road", pref(Const.LastLocationStreetAddress));
        // The first marker is moved to the tapped latitude.
        assertEquals(5.5605, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The default here is true, so the assertion fails when the flag is missing as well as
        // when it is true.
        assertFalse(AppSharedPreferences.get(main, true, Const.IsGeneratedAddress));
    }

    @Test
    public void searchTakesCoordinatesLocalCodesServerCodesAndPlaceNames() throws Exception {
        MainActivity main = loggedIn("0244000014");
        View map = fragment(main, MapFragment.class).getView();

        // With no region data, a place name goes to the server. The results container appears with
        // Kotoka Airport in row 0, and picking that row sets the street to Liberation Road.
        search(map, "Kotoka");
        View results = map.findViewById(R.id.place_search_container);
        assertTrue(waitFor(() -> results.getVisibility() == View.VISIBLE));
        ListView places = map.findViewById(R.id.searchResultListView);
        assertEquals("Kotoka Airport", ((Map<?, ?>) places.getAdapter().getItem(0)).get("listview_title"));
        shadowOf(places).performItemClick(0);
        assertTrue(waitFor(() -> "Liberation Road".equals(pref(Const.LastLocationStreetAddress))));

        RegionData.install(main);
        // After region data is installed, text in the form "lat, lon" resolves locally to the
        // GH-prefixed code.
        search(map, "5.5603, -0.2101");
        assertTrue(waitFor(() -> "GHGA1234951".equals(pref(Const.LastLocationDigitalAddress))));

        // A hyphenated code is stored without hyphens, so GA-123-4950 becomes GA1234950.
        search(map, "GA-123-4950");
        assertTrue(waitFor(() -> "GA1234950".equals(pref(Const.LastLocationDigitalAddress))));

        // An unhyphenated code is searched as well, and its stored latitude comes back as 5.5583.
        search(map, "GA5430841");
        assertTrue(waitFor(() -> "Winneba Road".equals(pref(Const.LastLocationStreetAddress))));
        assertEquals(5.5583, Double.parseDouble(pref(Const.LastLocationLatitude)), 1e-9);

        // Unknown text ends in the record-not-found toast. A blank query is checked with no wait,
        // so it is refused before any background work.
        search(map, "Nowhere at all");
        assertTrue(waitFor(() -> main.getString(R.string.record_not_found).equals(ShadowToast.getTextOfLatestToast())));
        search(map, " ");
        assertEquals(main.getString(R.string.enter_a_valid_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingSuggestsPointsOfInterestAndAPickLooksItUp() throws Exception {
        MainActivity main = loggedIn("0244000015");
        RegionData.install(main);
        View map = fragment(main, MapFragment.class).getView();
        ((EditText) map.findViewById(R.id.txtSearchAddress)).setText("circle");
        ListView suggestions = map.findViewById(R.id.searchAddressListview);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        // Picking the suggestion looks up its point: latitude 5.565 on Ring Road Central.
        shadowOf(suggestions).performItemClick(0);
        assertTrue(waitFor(() -> "Ring Road Central".equals(pref(Const.LastLocationStreetAddress))));
        assertEquals(5.565, Double.parseDouble(pref(Const.LastLocationLatitude)), 1e-9);
    }

    @Test
    public void gpsViewSearchesOnItsOwnAndSaysSoWhenEmpty() throws Exception {
        MainActivity main = loggedIn("0244000016");
        View gps = fragment(main, LocationFragment.class).getView();
        // A search from the GPS tab updates that tab's own labels, not only the preferences.
        search(gps, "GA-543-0841");
        assertTrue(waitFor(() -> text(gps, R.id.codestreet).equals("Winneba Road")));
        assertEquals("GA-543-0841", text(gps, R.id.codedigitaladdress));
        // A place name opens the GPS tab's own results container.
        search(gps, "Kejetia");
        assertTrue(waitFor(() -> gps.findViewById(R.id.place_search_container).getVisibility() == View.VISIBLE));
    }

    /**
     * Opens the save dialog, sets the type radio and the title, then confirms. The caller checks
     * the outcome, which may be another dialog, a toast or a stored row.
     */
    private static void saveAs(MapFragment map, int radio, String title) {
        map.getView().findViewById(R.id.btnsaveaddress).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        ((RadioGroup) dialog.findViewById(R.id.radiolocationtype)).check(radio);
        ((EditText) dialog.findViewById(R.id.saveaddresstitle)).setText(title);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void saveAddressAsHomeOrOtherPromptsOnDuplicatesAndReachesTheServer() throws Exception {
        ApiServer server = server();
        MainActivity main = withAddress("0244000017");
        MapFragment map = fragment(main, MapFragment.class);
        SQLiteHandler db = new SQLiteHandler(main);

        // A title of only spaces with type Other is refused with an "Enter location title" prompt.
        saveAs(map, R.id.radiosaveaddressother, "  ");
        assertTrue(screen(main).contains("Enter location title"));
        // Type Home needs no title. The request the server receives carries the title Home.
        saveAs(map, R.id.radiosaveaddresshome, "");
        assertTrue(db.hasHome());
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> "SaveAddress".equals(r.get("Action")) && "Home".equals(r.get("title")))));

        // A second Home brings a duplicate prompt. After that prompt is confirmed and Office is
        // saved, there are two rows, so the confirmation did not add a second Home row.
        saveAs(map, R.id.radiosaveaddresshome, "");
        assertTrue(screen(main).contains("Duplicate Home Address"));
        press(DialogInterface.BUTTON_POSITIVE);
        saveAs(map, R.id.radiosaveaddressother, "Office");
        assertEquals(2, db.getLocations().size());
    }

    @Test
    public void unregisteredSaveStaysLocalAndTvpQuickSaveStoresHome() throws Exception {
        // With the anonymous telephone number, saving shows the not-registered toast instead of
        // storing the address.
        MainActivity main = withAddress(Const.AnonymousTelephone);
        saveAs(fragment(main, MapFragment.class), R.id.radiosaveaddressbusiness, "");
        assertEquals(main.getString(R.string.notregisteredprompt_when_saveaddress), ShadowToast.getTextOfLatestToast());

        AppSharedPreferences.put(main, "0244000018", Const.UserTelephone);
        AppSharedPreferences.put(main, "bw", Const.UserCountryCode);
        // Removes any Work rows before the screen is reopened with the bw country code. On that
        // screen the tvp top bar is shown.
        new SQLiteHandler(main).deleteLocationByType("Work");
        MainActivity tvp = open(MainActivity.class, new Intent(main, MainActivity.class));
        View map = fragment(tvp, MapFragment.class).getView();
        assertEquals(View.VISIBLE, map.findViewById(R.id.tvptopbar).getVisibility());
        fix(LAT, LON, 12);
        assertTrue(waitFor(() -> text(map, R.id.labeldigitaladdress).equals("GA-123-4951")));
        // The tvp quick save stores a Home row once it is confirmed, and then hides the top bar.
        map.findViewById(R.id.btntvpsavehomeaddress).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new SQLiteHandler(main).hasHome());
        assertEquals(View.GONE, map.findViewById(R.id.tvptopbar).getVisibility());
    }

    @Test
    public void addressBookListsHomeFirstLoadsAnAddressAndEditsOrDeletesIt() throws Exception {
        ApiServer server = server();
        MainActivity main = loggedIn("0244000019");
        SQLiteHandler db = new SQLiteHandler(main);
        // Office is added before Home, yet the list shows Home in row 0. Office's street is stored
        // as Winneba+Road and is listed as Winneba Road.
        db.addLocation("Office", "GA5430841", "Winneba+Road", "GA5430841", "5.5603", "-0.2885", "Ga South", "Greater Accra", "GA543", "Other", "Ghana", "GHGA5430841", "Weija", "5", "2026-12-01 10:00:00");
        db.addLocation("Home", "GA1234951", "Ring Road Central", "GA1234951", "5.5603", "-0.2101", "Accra Metropolitan", "Greater Accra", "GA123", "Home", "Ghana", "GHGA1234951", "Adabraka", "4", "2026-12-01 11:00:00");
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        AddressBookFragment book = fragment(main, AddressBookFragment.class);
        book.loadSavedAddress();
        ListView list = book.getView().findViewById(R.id.address_listview);
        assertEquals("Home", ((Map<?, ?>) list.getAdapter().getItem(0)).get("listview_title"));
        assertEquals("Winneba Road", ((Map<?, ?>) list.getAdapter().getItem(1)).get("listview_discription"));
        assertEquals("Other", ((Map<?, ?>) list.getAdapter().getItem(1)).get("listview_item_locationtype"));

        // Clicking row 1 returns to page 0, makes that row the current address and moves the map
        // marker to its stored coordinates.
        shadowOf(list).performItemClick(1);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("GA5430841", pref(Const.LastLocationDigitalAddress));
        assertEquals("GA-543-0841", text(fragment(main, LocationFragment.class).getView(), R.id.codedigitaladdress));
        LatLng marker = googleMap(fragment(main, MapFragment.class)).getMarkers().get(0).getPosition();
        assertEquals(5.5603, marker.latitude, 1e-9);
        assertEquals(-0.2885, marker.longitude, 1e-9);

        // The listener is called directly, with a null view. In the menu, row 0 edits the entry
        // and row 1 deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        pick(0);
        ((EditText) ((AlertDialog) dialog()).findViewById(R.id.saveaddresstitle)).setText("Workshop");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.hasLocation("Workshop"));
        // Home keeps its title when edited.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(0);
        // Confirming with the title left unchanged still shows the update toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.address_updated_msg), ShadowToast.getTextOfLatestToast());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting removes the row locally and sends DeleteAddress with the row's stored code.
        assertFalse(db.hasLocation("Workshop"));
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> "DeleteAddress".equals(r.get("Action")) && "GA5430841".equals(r.get("Address")))));

        // A newer database version rebuilds the tables.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertFalse(db.hasLocation("Home"));
    }

    @Test
    public void syncAddsTheServersAddressesOnce() throws Exception {
        ApiServer server = server();
        // Seeds the server with a saved address for this number before login, so the first sync
        // has a row to add.
        Map<String, String> saved = new HashMap<>();
        saved.put("Action", "SaveAddress");
        saved.put("msisdn", "0244000020");
        saved.put("title", "Grand Ma");
        saved.put("address", "Liberation Road");
        saved.put("address_code", "GA1831010");
        saved.put("LatLong", "5.6015,-0.1785");
        saved.put("verified", "false");
        saved.put("timestamp", "2026-12-01 09:00:00");
        server.action(saved);
        MainActivity main = loggedIn("0244000020");
        SQLiteHandler db = new SQLiteHandler(main);
        // Here hasLocation finds the row by its code. Elsewhere in these tests it is called with
        // titles.
        assertTrue(waitFor(() -> db.hasLocation("GA1831010")));
        open(MainActivity.class, new Intent(main, MainActivity.class));
        // The result of this wait is not checked. It only gives the repeated GetUserAddress calls
        // up to 20 seconds to finish.
        waitFor(() -> server.requests.stream().filter(r -> "GetUserAddress".equals(r.get("Action"))).count() >= 4);
        List<HashMap<String, String>> locations = db.getLocations();
        // There is still one row after several syncs. The LatLong value 5.6015,-0.1785 was split
        // into the stored latitude 5.6015.
        assertEquals(1, locations.size());
        assertEquals("Grand Ma", locations.get(0).get("title"));
        assertEquals("Liberation Road", locations.get(0).get("street"));
        assertEquals("5.6015", locations.get(0).get("latitude"));
    }

    @Test
    public void longPressCopiesAFieldOrShowsItOnEitherMap() throws Exception {
        MainActivity main = withAddress("0244000021");
        View gps = fragment(main, LocationFragment.class).getView();
        // Long-press on the street row. Menu row 0 copies the street to the clipboard.
        gps.findViewById(R.id.address_street).performLongClick();
        pick(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Ring Road Central", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        gps.findViewById(R.id.address_street).performLongClick();
        // Row 1, then row 1 of the next menu, starts the Google Maps screen with mapdata set to
        // "street".
        pick(1);
        pick(1);
        Intent google = shadowOf(main).getNextStartedActivity();
        assertEquals("street", google.getStringExtra("mapdata"));
        // Opening that intent shows a marker titled with the street, with the camera on LAT.
        GoogleMapsActivity googleMaps = open(GoogleMapsActivity.class, google);
        SupportMapFragment fragment = (SupportMapFragment) googleMaps.getSupportFragmentManager().findFragmentById(R.id.google_map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        assertEquals("Ring Road Central", map[0].getMarkers().get(0).getTitle());
        assertEquals(LAT, map[0].getCamera().target.latitude, 1e-9);

        gps.findViewById(R.id.address_digital).performLongClick();
        // On the digital row, row 1 then row 0 opens the osmdroid MapActivity. Its first overlay
        // is a marker titled with the hyphenated code.
        pick(1);
        pick(0);
        MapActivity osm = open(MapActivity.class, shadowOf(main).getNextStartedActivity());
        org.osmdroid.views.MapView osmMap = osm.findViewById(R.id.osm_map);
        org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) osmMap.getOverlays().get(0);
        assertEquals("GA-123-4951", marker.getTitle());
        assertEquals(LON, marker.getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void shareSendsTheFormattedAddressStreetAndLink() throws Exception {
        MainActivity main = withAddress("0244000022");
        // The share button and the bottom bar's share item each start a chooser. Only the button's
        // text is checked for the da=GA1234951 link parameter.
        fragment(main, MapFragment.class).getView().findViewById(R.id.startshare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("GA-123-4951") && shared.contains("Ring Road Central") && shared.contains("da=GA1234951"));

        BottomNavigationView bottom = main.findViewById(R.id.bottomNavBar);
        bottom.setSelectedItemId(R.id.nav_share);
        chooser = shadowOf(main).getNextStartedActivity();
        shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("GA-123-4951") && shared.contains("Ring Road Central"));
    }

    @Test
    public void bottomBarRoutesStreetViewAndMapsOnlyOnceThereIsAnAddress() throws Exception {
        MainActivity main = loggedIn("0244000023");
        BottomNavigationView bottom = main.findViewById(R.id.bottomNavBar);
        // With no address yet, the route item shows the no-address message instead of a list.
        bottom.setSelectedItemId(R.id.nav_route);
        assertTrue(screen(main).contains(main.getString(R.string.no_address_generated)));

        fix(LAT, LON, 12);
        assertTrue(waitFor(() -> !pref(Const.LastLocationDigitalAddress).isEmpty()));
        bottom.setSelectedItemId(R.id.nav_route);
        // Row 0 of the route list starts FamekoActivity from the fix to the address. Both are at
        // LAT here.
        shadowOf((ListView) dialog().findViewById(R.id.mylistview)).performItemClick(0);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(FamekoActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(LAT, route.getDoubleExtra("StartLat", 0), 1e-9);
        assertEquals(5.5603, route.getDoubleExtra("DestLat", 0), 1e-9);

        bottom.setSelectedItemId(R.id.nav_street);
        // The street-view URI is built from the address coordinates, giving cbll=5.5603,-0.2101.
        assertEquals("google.streetview:cbll=5.5603,-0.2101", shadowOf(main).getNextStartedActivity().getData().toString());
        bottom.setSelectedItemId(R.id.nav_map);
        // Row 0 of the map item's menu starts MapActivity.
        pick(0);
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Without the Google Maps app, street view and online navigation say so.
        shadowOf(main.getApplication()).checkActivities(true);
        bottom.setSelectedItemId(R.id.nav_street);
        assertEquals(main.getString(R.string.maps_app_not_installed), ShadowToast.getTextOfLatestToast());
        // Cleared so the next toast check cannot pass on the earlier toast.
        ShadowToast.reset();
        bottom.setSelectedItemId(R.id.nav_route);
        shadowOf((ListView) dialog().findViewById(R.id.mylistview)).performItemClick(1);
        assertEquals(main.getString(R.string.maps_app_not_installed), ShadowToast.getTextOfLatestToast());
        // Outside Ghana the map tab's route button goes straight to the app, with the same toast.
        ShadowToast.reset();
        AppSharedPreferences.put(main, "bw", Const.UserCountryCode);
        fragment(main, MapFragment.class).getView().findViewById(R.id.startnavigation).performClick();
        assertEquals(main.getString(R.string.maps_app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinksSearchTheAddressOrNavigateFromTheCurrentFix() throws Exception {
        MainActivity first = loggedIn("0244000024");
        RegionData.install(first);
        // An "address" extra makes the screen search that code when it opens.
        Intent address = new Intent(first, MainActivity.class).putExtra("address", "GA-543-0841");
        open(MainActivity.class, address);
        assertTrue(waitFor(() -> "Winneba Road".equals(pref(Const.LastLocationStreetAddress))));

        fix(LAT, LON, 12);
        // The destination arrives as string extras, and the route starts at once from the latest
        // fix. DestLon is read back as the double -0.17.
        Intent navigate = new Intent(first, MainActivity.class).putExtra("dest_lat", "5.6").putExtra("dest_lon", "-0.17");
        MainActivity main = open(MainActivity.class, navigate);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(FamekoActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(LAT, route.getDoubleExtra("StartLat", 0), 1e-9);
        assertEquals(-0.17, route.getDoubleExtra("DestLon", 0), 1e-9);
    }
}
