/*
 * Resolves a point into a digital address with street, area, district, region, post code and
 * country, then lets the user copy, share, save or navigate to it. The point can be the user's own
 * location fix, a map tap, typed coordinates, a typed address code or a picked search result.
 * Every lookup goes through StartCallAsaaseGetAddress, which drops a marker and starts a worker
 * thread running callAsaaseGetAddress; for "gh" and "eq" users that consults the local spatial
 * database first, otherwise it posts a GetGPSName request. Results land in the shared Code*
 * fields, are written to shared preferences by SetCurrentAddressFromRequest and announced as
 * "LocSyncAddress" on the event bus, which this fragment itself receives to reload the fields and
 * redraw the labels and marker. Location updates drive a request panel whose colour and Okay
 * button follow fix accuracy, and the shouldMakeRequest flag turns the first accurate fix into one
 * automatic lookup.
 */
package com.belrerix.vokacom.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.Adapter.MapOptionAdapter;
import com.belrerix.vokacom.AppSharedPreferences;
import com.belrerix.vokacom.FamekoActivity;
import com.belrerix.vokacom.GoogleMapsActivity;
import com.belrerix.vokacom.MapActivity;
import com.belrerix.vokacom.R;
import com.belrerix.vokacom.application.GlobalBus;
import com.belrerix.vokacom.db.AsaasePOIDB;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.db.SpatialiteDBUtil;
import com.belrerix.vokacom.model.EventsBuss;
import com.belrerix.vokacom.objects.MapOptionObject;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the getMapAsync call in onCreateView ends in onMapReady; mMap
 * stays null until then, and setMarker relies on its own try/catch for any calls made before that
 * point.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback{
    View RootView;
    ListView searchAddressListView, searchListView;
    EditText inputSearchAddress;
    TextView labelDigitalAddress, labelAccurary, labelStreet, labelMapType, labelSatelliteType, labelTerrainType, labelArea;
    ImageView startNavBtn, startShareBtn, locationAccuracyIcon;
    ImageButton btnSearchAddress;
    LinearLayout showLocationDetails, placeSearchContainer, layoutBottomSheet, LocationRequestView;
    Button btnCloseRequestView, btnOkayRequestView, getLocationAddress, btnCloseSearch, btnSaveAddress;
    /**
     * Holds the rows returned by the local POI search for the current text. loadSearchedAddress
     * builds the list rows in the same order, so the item click listener can read the tapped entry
     * by its position.
     */
    ArrayList<HashMap<String, String>> searchAddressList;
    protected LocationManager mLocationManager;
    protected LocationListener locationListener;
    private GoogleMap mMap;
    /**
     * Starting target for the first marker in onMapReady. Map taps overwrite latitude and
     * longitude, and so does setLocationPoint when it is called.
     */
    private Double latitude = 5.559244;
    private  Double longitude = -0.275358;
    /**
     * The Code* strings describe the address currently shown, and sharing, saving, copying and
     * navigation all read them. They start as "" so the isEmpty checks in onCreateView and the
     * save dialogs work before any lookup has run.
     */
    String SearchAddressCode, SelectedLang, CodeLatLon = "", CodeDigitalAddress = "", CodeStreetAddress ="", CodePostCode = "", CodeArea = "", CodeDistrict = "";
    String CodeRegion = "", CodeCountry = "", CodeUniversalAddress = "";
    /**
     * These are filled only by setLocationPoint and stay null until it runs. onCreateView puts
     * DigitalAddress and StreetAddress into the labels, and setMarker uses DigitalAddress as the
     * marker title.
     */
    private String DigitalAddress, StreetAddress, District, PostCode, Region, Area, UniversalAddress, Country;
    private int Accuracy;
    MarkerOptions markerOptions;
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    AlertDialog alert;
    AsaaseApi apiReq;
    SQLiteHandler DBUtil;
    AsaasePOIDB AsaasePoiUtil;
    SpatialiteDBUtil SpatialDBUtil;
    /**
     * True when the shown address came from the user's own fix, false when it came from a tap, a
     * search or a loaded entry. It is persisted by SetCurrentAddressFromRequest and decides in
     * updateAddressControls whether accuracy is shown.
     */
    Boolean isAddressGenerated = false;
    /**
     * Adjusted accuracy stored with the shown address. Search picks set it to 0, and
     * callAsaaseGetAddress then turns any value below 1 into -2. Map taps and typed coordinates
     * pass 2, while a fix passes its own adjusted value.
     */
    int CodeAccuracy = 0;
    /**
     * With both minimums at zero, the listener receives every fix the providers produce, so the
     * request panel updates as often as it can.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 0;  // meters
    public static final int LOCATION_UPDATE_MIN_TIME = 0;  // ms
    /**
     * Parallel to the rows of the place search list: entry i holds the "lat" and "lon" of row i.
     * That is why it is cleared before each new result set is loaded.
     */
    List<HashMap<String, Double>> searchResultCoordinates = new ArrayList<>();
    /**
     * isMakingRequest stops overlapping GetGPSName requests and is reset on each response or
     * error. shouldMakeRequest arms one automatic lookup for the next fix whose adjusted accuracy
     * is 10 or less.
     */
    Boolean isMakingRequest = false, shouldMakeRequest = false;
    /**
     * Adjusted accuracy of the latest fix, which is 0 until the first fix arrives.
     * setLocationFromDB copies it into CodeAccuracy, so a database hit before any fix stores -2.
     */
    int CurrentAccuracy = 0;
    /**
     * Set once the server returns saved addresses. onCreateView then skips syncAddress for as long
     * as this fragment instance lives.
     */
    boolean isAddressSynced = false;
    /**
     * CodeLatitude and CodeLongitude are the point of the shown address. UserLatitude and
     * UserLongitude are the device's own latest fix, used by the Okay button and stored under
     * separate preference keys.
     */
    Double CodeLatitude, CodeLongitude, UserLatitude, UserLongitude;
    /**
     * Camera zoom used by setMarker. onCreateView lowers it to 15 for TVP countries.
     */
    float zoomLevel = 18f;
    /**
     * Kept across reopenings of the save dialog so the title input is prefilled after "No" on the
     * duplicate prompt. It is cleared after each completed save.
     */
    String locationTitle = "";

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RootView = inflater.inflate(R.layout.map_activity, container, false);

        // Registering makes the @Subscribe getMessage methods live, including for the
        // "LocSyncAddress" this fragment posts to itself. onDestroy unregisters.
        GlobalBus.getsBus().register(this);
        apiReq = new AsaaseApi(getActivity());
        DBUtil = new SQLiteHandler(getActivity());
        AsaasePoiUtil = new AsaasePOIDB(getActivity());
        SpatialDBUtil = new SpatialiteDBUtil(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        ImageView TVPImage = RootView.findViewById(R.id.tvpbanner);
        // Outside TVP countries the banner is removed. Inside them the banner stays and the zoom
        // is lowered from 18 to 15.
        if(Utils.isTvpCountry(getActivity()) == false){
            TVPImage.setVisibility(View.GONE);
        }else{
            zoomLevel = 15f;
        }

        labelAccurary = (TextView) RootView.findViewById(R.id.labelAccuracy);
        LocationRequestView = (LinearLayout)RootView.findViewById(R.id.map_location_request);
        labelDigitalAddress = (TextView) RootView.findViewById(R.id.labeldigitaladdress);
        locationIsSearchingDb = (ProgressBar)RootView.findViewById(R.id.locationsearchingfromdb);

        // Copies the formatted code rather than the raw one. Returning false leaves the long press
        // unconsumed, so other long-click handling on the view can still run.
        labelDigitalAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DigitalAddress", Utils.formatAddress(CodeDigitalAddress));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.datacopied), Toast.LENGTH_SHORT).show();
                AsaaseLog.write(getContext(), Const.GPSViewCopyData);
                return false;
            }
        });

        // Reads DBUtil, so it has to run after the SQLiteHandler above is created.
        setTVPRegisterAddress();
        Button btnTvpSaveHomeAddress = RootView.findViewById(R.id.btntvpsavehomeaddress);
        btnTvpSaveHomeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes "Home" as both the title and the type; the Work button below does the
                // same with "Work".
                callSaveHomeOrBusinessAddress("Home");
            }
        });

        Button btnTvpSaveWorkAddress = RootView.findViewById(R.id.btntvpsaveworkaddress);
        btnTvpSaveWorkAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSaveHomeOrBusinessAddress("Work");
            }
        });


        labelStreet = (TextView) RootView.findViewById(R.id.labelstreet);
        labelDigitalAddress.setText(Utils.formatAddress(DigitalAddress));
        labelStreet.setText(StreetAddress);

        searchListView = (ListView)RootView.findViewById(R.id.searchResultListView);
        placeSearchContainer = (LinearLayout) RootView.findViewById(R.id.place_search_container);

        String LoadedCountryCode = Utils.getUserCountryCode(getActivity());
        ImageView img_country_flag = (ImageView)RootView.findViewById(R.id.img_country_flag);
        ImageView tvpimg_country_flag = (ImageView)RootView.findViewById(R.id.tvpimg_country_flag);

        // Both flag views get the same animated flag. Any country code not listed here falls
        // through to the last branch.
        if(LoadedCountryCode.equals("lr")){
            img_country_flag.setImageResource(R.drawable.lranimflag);
            tvpimg_country_flag.setImageResource(R.drawable.lranimflag);
        }else if(LoadedCountryCode.equals("eq")){
            img_country_flag.setImageResource(R.drawable.gqflaganim);
            tvpimg_country_flag.setImageResource(R.drawable.gqflaganim);
        }else if(LoadedCountryCode.equals("bw")){
            img_country_flag.setImageResource(R.drawable.bwanimflag);
            tvpimg_country_flag.setImageResource(R.drawable.bwanimflag);
        }else if(LoadedCountryCode.equals("na")){
            img_country_flag.setImageResource(R.drawable.naanimflag);
            tvpimg_country_flag.setImageResource(R.drawable.naanimflag);
        }else if(LoadedCountryCode.equals("mu")){
            img_country_flag.setImageResource(R.drawable.muanimflag);
            tvpimg_country_flag.setImageResource(R.drawable.muanimflag);
        }else if(LoadedCountryCode.equals("sa")){
            img_country_flag.setImageResource(R.drawable.saflaganim);
            tvpimg_country_flag.setImageResource(R.drawable.saflaganim);
        }else{
            img_country_flag.setImageResource(R.drawable.ghanimflag);
            tvpimg_country_flag.setImageResource(R.drawable.ghanimflag);
        }

        if(Utils.isTvpCountry(getActivity())){
            TextView labelTVPName = (TextView)RootView.findViewById(R.id.tvpname);
        }

        // Any failure, such as a missing map child, is printed and swallowed; onMapReady then
        // never runs and mMap stays null.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        apiReq = new AsaaseApi(getActivity());
        DBUtil = new SQLiteHandler(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        locationAccuracyIcon = (ImageView)RootView.findViewById(R.id.locationaccuracyicon);
        placeSearchContainer = (LinearLayout) RootView.findViewById(R.id.place_search_container);
        layoutBottomSheet = (LinearLayout) RootView.findViewById(R.id.bottom_sheet);

        getLocationAddress = (Button)RootView.findViewById(R.id.btnrequestgetaddress);
        getLocationAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arms the automatic request so the next fix at adjusted accuracy 10 or less runs
                // a lookup, and marks the result as the user's own address before the request
                // panel is shown.
                shouldMakeRequest = true;
                isAddressGenerated = true;
                getCurrentLocation();

                AsaaseLog.write(getContext(), Const.BtnGetAddress);
            }
        });

        startNavBtn = (ImageView) RootView.findViewById(R.id.startnavigation);
        startNavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentCountryCode = Utils.getUserCountryCode(getActivity());
                // For "gh" users the navigator chooser opens. Other countries go straight to the
                // maps app with a google.navigation URI built from the shown coordinates, e.g.
                // "google.navigation:q=5.6,-0.2".
                if(currentCountryCode.equals("gh")){
                    openNavigationOptionList();
                }else{
                    Uri navigationIntentUri = Uri.parse("google.navigation:q=" + CodeLatitude + "," + CodeLongitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    Utils.startMapsApp(getActivity(), mapIntent);

                    AsaaseLog.write(getActivity(), Const.MapViewGoogleNavigator);
                }
                AsaaseLog.write(getContext(), Const.MapViewRoute);
            }
        });

        startShareBtn = (ImageView) RootView.findViewById(R.id.startshare);
        startShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link carries the raw code, while the shared text shows it through
                // Utils.formatAddress. The street line uses CodeStreetAddress, which is empty
                // after a local database hit.
                String mapLink = "https://www.digitaladdress.example/map?da=" + CodeDigitalAddress;

                String dAddress = getString(R.string.digital_address) + ": " + Utils.formatAddress(CodeDigitalAddress) +
                        ";\n" + getString(R.string.address) + ": " + CodeStreetAddress +
                        ";\n" + getString(R.string.maps) + ": "  +  mapLink;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString(R.string.share_digital_Address) );
                sendIntent.putExtra(Intent.EXTRA_TEXT, dAddress);
                // A chooser is used so the user picks the sharing app on every tap rather than a
                // remembered default.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_digital_Address)));
                AsaaseLog.write(getContext(), Const.MapPageShareBtn);
            }
        });


        btnCloseSearch = (Button) RootView.findViewById(R.id.btnclosesearch);
        btnCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeSearchContainer.setVisibility(View.GONE);
                AsaaseLog.write(getContext(), Const.GPSViewCloseGSPSearch);
            }
        });

        btnSaveAddress = (Button) RootView.findViewById(R.id.btnsaveaddress);
        btnSaveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSaveAddress();
                AsaaseLog.write(getContext(), Const.BtnSaveAddress);
            }
        });


        btnCloseRequestView = (Button) RootView.findViewById(R.id.btnlocationrequestclose);
        btnCloseRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the armed request, so later accurate fixes only update the panel and no
                // longer start a lookup.
                shouldMakeRequest = false;
                LocationRequestView.setVisibility(View.GONE);
                AsaaseLog.write(getContext(), Const.GPSViewCloseGSPSearch);
            }
        });

        btnOkayRequestView = (Button) RootView.findViewById(R.id.btnlocationrequestokay);
        btnOkayRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationRequestView.setVisibility(View.GONE);
                // The okay button uses the latest fix and its accuracy even if that is between 11
                // and 30, which is too coarse for the automatic request.
                StartCallAsaaseGetAddress(UserLatitude, UserLongitude, CurrentAccuracy);
                AsaaseLog.write(getContext(), Const.GPSViewOkayGSPSearch);
            }
        });

        // show location details
        showLocationDetails = (LinearLayout) RootView.findViewById(R.id.showLocationDetails);
        showLocationDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        inputSearchAddress = (EditText)RootView.findViewById(R.id.txtSearchAddress);
        inputSearchAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke runs a local POI query with the trimmed text. The suggestion list
                // is visible only while that query returns rows, and clearing the field hides it.
                if(s.length() > 0){
                    SearchAddressCode = s.toString().trim();
                    searchAddressList = AsaasePoiUtil.searchPoiLocation(SearchAddressCode);
                    if(searchAddressList.size() > 0) {
                        searchAddressListView.setVisibility(View.VISIBLE);
                        loadSearchedAddress();
                    }else{
                        searchAddressListView.setVisibility(View.GONE);
                    }
                }else{
                    searchAddressListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        inputSearchAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is matched, so one Enter press searches once. Returning true
                // consumes the key so the field does not process it further.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode== KeyEvent.KEYCODE_ENTER){
                    searchAddress();
                    AsaaseLog.write(getContext(), Const.GPSViewSearchEnter);
                    return true;
                }
                return false;
            }
        });

        inputSearchAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Trimmed text decides the state: gaining focus with text reshows suggestions for
                // whatever searchAddressList holds, and any other case hides them along with the
                // keyboard.
                SearchAddressCode = inputSearchAddress.getText().toString().trim();

                if (hasFocus && !SearchAddressCode.isEmpty()) {
                    searchAddressListView.setVisibility(View.VISIBLE);
                    loadSearchedAddress();
                } else {
                    searchAddressListView.setVisibility(View.GONE);
                    Utils.hideKeyboardFrom(getActivity(), inputSearchAddress);
                }
            }
        });


        btnSearchAddress = (ImageButton) RootView.findViewById(R.id.btnSearchAddress);
        btnSearchAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggestion list is hidden first so it does not cover results from the
                // explicit search.
                searchAddressListView.setVisibility(View.GONE);
                searchAddress();
                AsaaseLog.write(getContext(), Const.GPSViewSearchBtn);
            }
        });

        searchAddressListView = (ListView)RootView.findViewById(R.id.searchAddressListview);
        searchAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes searchAddressList directly, which holds because
                // loadSearchedAddress adds rows in the list's order.
                HashMap<String, String> item = searchAddressList.get(position);
                searchAddressListView.setVisibility(View.GONE);

                String lat = item.get("latitude");
                String lon = item.get("longitude");

                // An entry lacking either coordinate only closes the list; no lookup starts.
                if(lat != null && lon != null){
                    Double selectedLatitude = Double.parseDouble(lat);
                    Double selectedLongitude = Double.parseDouble(lon);

                    CodeLatitude = selectedLatitude;
                    CodeLongitude = selectedLongitude;
                    // Accuracy 0 means none; callAsaaseGetAddress turns it into -2. Resetting
                    // isMakingRequest lets this pick start a request even while an older one is
                    // still in flight.
                    CodeAccuracy = 0;

                    isMakingRequest = false;
                    StartCallAsaaseGetAddress(CodeLatitude, CodeLongitude, CodeAccuracy);
                    Utils.hideKeyboardFrom(getActivity(), inputSearchAddress); // hide keyboard

                    AsaaseLog.write(getContext(), Const.SearchAddressBookItem);
                }
            }
        });


        // populate address from intents - Intents from other activities are populated here
        Intent thisActivityIntent = getActivity().getIntent();
        // Extras come from the host activity's intent. "address" fills the search bar and
        // searches, "dest_lat"/"dest_lon" start a route, and with neither a location lookup starts
        // when no address is shown.
        if(thisActivityIntent.hasExtra("address")) {   // populate the address search bar
            LocationRequestView.setVisibility(View.GONE);
            String populateSearchAddress = thisActivityIntent.getExtras().getString("address", "");
            // The activity intent outlives this view, so each extra is removed once handled;
            // otherwise recreating the view would repeat the search or route.
            thisActivityIntent.removeExtra("address");

            if(populateSearchAddress.isEmpty() == false){
                inputSearchAddress.setText(populateSearchAddress);
                searchAddress();
            }

        }else if(thisActivityIntent.hasExtra("dest_lat")) { // get destination coordinates to navigate
            String Latitude = thisActivityIntent.getExtras().getString("dest_lat", "");
            String Longitude = thisActivityIntent.getExtras().getString("dest_lon", "");
            thisActivityIntent.removeExtra("dest_lat");
            thisActivityIntent.removeExtra("dest_lon");

            if(Latitude.isEmpty() == false && Longitude.isEmpty() == false){
                Bundle RouteBundle = new Bundle();
                // The route starts from the last known fix. If there is none, the user is told and
                // updates are requested instead.
                Location currentLocation = getGpsLocation();
                if(currentLocation != null){
                    // The language comes from the stored UserLanguageCode preference; the chooser
                    // route in openNavigationOptionList uses Utils.getUserLanguageCode instead.
                    SelectedLang = AppSharedPreferences.get(getActivity(), "", Const.UserLanguageCode);
                    RouteBundle.putString("Lang", SelectedLang);

                    Double StartLAT = currentLocation.getLatitude();
                    Double StartLON = currentLocation.getLongitude();

                    Double DestLAT = Double.parseDouble(Latitude);
                    Double DestLON = Double.parseDouble(Longitude);

                    RouteBundle.putDouble("StartLat", StartLAT);
                    RouteBundle.putDouble("StartLon", StartLON);
                    RouteBundle.putDouble("DestLat", DestLAT);
                    RouteBundle.putDouble("DestLon", DestLON);
                    // Only coordinates arrive in the intent, so the destination labels passed to
                    // the route screen are empty strings.
                    RouteBundle.putString("DestArea", "");
                    RouteBundle.putString("DestDistrict", "");
                    RouteBundle.putString("DestRegion", "");
                    RouteBundle.putString("DestStreet", "");

                    Intent routeIntent = new Intent(getActivity(), FamekoActivity.class);
                    routeIntent.putExtras(RouteBundle);
                    startActivity(routeIntent);
                }else{
                    Utils.ShowMsgBox(getActivity(), "Invalid GPS Data", "GPS information not available at the moment");
                    getCurrentLocation();
                }

                AsaaseLog.write(getContext(), Const.MapViewAsaaseNavigator);
            }
        }else{
            // get current location if not set
            if(CodeDigitalAddress.isEmpty()) {
                shouldMakeRequest = true;
                getCurrentLocation();
            }
        }

        // Only registered users fetch their server-side saved addresses, and only once per
        // fragment instance.
        if(Utils.isUserRegistered(getActivity())) {
            if (!isAddressSynced)
                syncAddress();
        }

        return RootView;
    }

    /**
     * Returns false when the call only closed the open suggestion list, and true when nothing here
     * was open.
     */
    public boolean exitApplication(){
        if (searchAddressListView.getVisibility() == View.VISIBLE)
        {
            searchAddressListView.setVisibility(View.GONE);
            return false;
        }
        return true;
    }


    /**
     * The TVP title bar replaces the search bar and the normal title bar only for a registered
     * user in a TVP country who has no home or business address saved. Saving one through
     * callSaveHomeOrBusinessAddress calls this again to switch back.
     */
    private void setTVPRegisterAddress(){
        boolean showTvpHome = Utils.isUserRegistered(getActivity()) && Utils.isTvpCountry(getActivity())
                && !DBUtil.hasHomeOrBusiness();

        View searchContainer = RootView.findViewById(R.id.asaasesearchtopbar);
        View asaaseMapTitleBar = RootView.findViewById(R.id.asaasetopbar);
        View tvpHomeTitleBar = RootView.findViewById(R.id.tvptopbar);

        if(showTvpHome){
            searchContainer.setVisibility(View.GONE);
            asaaseMapTitleBar.setVisibility(View.GONE);
            tvpHomeTitleBar.setVisibility(View.VISIBLE);
        }else{
            searchContainer.setVisibility(View.VISIBLE);
            asaaseMapTitleBar.setVisibility(View.VISIBLE);
            tvpHomeTitleBar.setVisibility(View.GONE);
        }

    }

    /**
     * setMarker runs on the calling thread, and the caller paths shown here are all UI callbacks.
     * callAsaaseGetAddress then runs on a new thread because it may query the spatial database,
     * and it posts its view changes back with runOnUiThread.
     */
    private void StartCallAsaaseGetAddress(final Double Latitude, final Double Longitude, final int Accuracy){
        // Start process of searching for anc populating digital address
        setMarker(new LatLng(Latitude, Longitude));
        Thread ThreadCallAsaaseAPI = new Thread(() -> callAsaaseGetAddress(Latitude, Longitude, Accuracy));
        ThreadCallAsaaseAPI.start();
    }

    private void callSaveAddress(){
        // With no resolved address the dialog is not shown; only the "no location found" message
        // appears.
        if(CodeDigitalAddress.isEmpty() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.save_location));
            LayoutInflater li = getLayoutInflater();
            View customLayout = li.inflate(R.layout.saveaddressdialog, null);
            EditText input = (EditText) customLayout.findViewById(R.id.saveaddresstitle);

            // Prefilled from locationTitle, which holds the previous title when the user answered
            // "No" to a duplicate prompt.
            input.setText(locationTitle);
            builder.setView(customLayout);

            RadioGroup radioLocationGroup = (RadioGroup)customLayout.findViewById(R.id.radiolocationtype);
            radioLocationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioButton = (RadioButton) customLayout.findViewById(checkedId);
                    // The title input is shown only when the checked button's text is exactly
                    // "Other"; any other type hides it.
                    if(radioButton.getText().toString().equals("Other")){
                        input.setVisibility(View.VISIBLE);
                    }else{
                        input.setVisibility(View.GONE);
                    }
                }
            });

            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked button's text becomes the location type saved with the address.
                    int selectedRadioButtonID = radioLocationGroup.getCheckedRadioButtonId();
                    RadioButton selectedRadioButton = (RadioButton) customLayout.findViewById(selectedRadioButtonID);
                    String selectedtype = selectedRadioButton.getText().toString();

                    locationTitle = input.getText().toString();

                    // If home or business type selected, assign this to the Address title
                    if(Utils.isHomeOrWorkAddress(selectedtype)){
                        locationTitle = selectedtype;
                    }

                    // Trimming first means a title of only spaces counts as empty and gets the
                    // "Enter location title" message.
                    locationTitle = locationTitle.trim();
                    if(!locationTitle.isEmpty()){
                        String duplicateMessage = "Duplicate names";
                        String addressType = locationTitle;

                        // A duplicate is flagged when the title already exists, when a home exists
                        // and "home" is chosen, or when a business exists and "work" is chosen.
                        // The later checks overwrite the message and name; e.g. choosing "Work"
                        // while a business exists gives "Duplicate Work Address".
                        boolean showDuplicationMessage = DBUtil.hasLocation(locationTitle);
                        if(DBUtil.hasHome() && selectedtype.toLowerCase().equals("home")){
                            duplicateMessage = "Duplicate Home Address";
                            addressType = "Home";
                            showDuplicationMessage = true;
                        }

                        if(DBUtil.hasBusiness() && selectedtype.toLowerCase().equals("work")){
                            duplicateMessage = "Duplicate Work Address";
                            addressType = "Work";
                            showDuplicationMessage = true;
                        }

                        if(showDuplicationMessage){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(duplicateMessage)
                                    .setMessage(addressType + " already exists. Do you want to replace existing location?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveAddressLocation(locationTitle, selectedtype);

                                            locationTitle = "";
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // "No" reopens the whole save dialog, with
                                            // locationTitle still holding the entered title.
                                            callSaveAddress();
                                        }
                                    })
                                    .show();
                        }else{
                            saveAddressLocation(locationTitle, selectedtype);

                            locationTitle = "";
                        }

                    } else {
                        // By this point the positive button has already closed the dialog, so only
                        // the message box remains.
                        Utils.ShowMsgBox(getActivity(), "Invalid location title", "Enter location title");
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AsaaseLog.write(getContext(), Const.MapPageSaveLocationCancel);
                }
            });
            builder.show();
        }else{
            Utils.ShowMsgBox(getActivity(), getString(R.string.no_location_found_title), getString(R.string.no_location_found_prompt));
        }
    }

    private void saveAddressLocation(String address_title, String address_type){
        String SavedDateTime = Utils.getDateTime();
        // CodeDigitalAddress fills two arguments. Coordinates and accuracy become strings by
        // concatenation, e.g. 5.6 gives "5.6" and -2 gives "-2".
        DBUtil.addLocation(address_title, CodeDigitalAddress, CodeStreetAddress, CodeDigitalAddress, CodeLatitude + "", CodeLongitude + "", CodeDistrict, CodeRegion, CodePostCode,
                address_type, CodeCountry, CodeUniversalAddress, CodeArea, CodeAccuracy + "", SavedDateTime);


        // Update the saved address list
        EventsBuss.PostMsgToFragment fDatabaseLoader = new EventsBuss.PostMsgToFragment("loadSavedAddress");
        GlobalBus.getsBus().post(fDatabaseLoader);

        if(Utils.isUserRegistered(getActivity())) {
            Map<String, String> saveAddressPayload = new HashMap<>();

            saveAddressPayload.put("Action", "SaveAddress");
            saveAddressPayload.put("MSISDN", Utils.getUserTelephone(getActivity()));
            saveAddressPayload.put("DeviceID", Utils.getDeviceID(getActivity()));
            saveAddressPayload.put("title", address_title);
            saveAddressPayload.put("address", CodeStreetAddress);
            saveAddressPayload.put("address_code", CodeDigitalAddress);
            // The payload carries CodeLatLon, which the location listener overwrites on every fix,
            // while the local row above uses CodeLatitude and CodeLongitude.
            saveAddressPayload.put("LatLong", CodeLatLon);
            saveAddressPayload.put("area", CodeArea);
            saveAddressPayload.put("country", CodeCountry);
            saveAddressPayload.put("worldaddress", CodeUniversalAddress);
            saveAddressPayload.put("postcode", CodePostCode);
            saveAddressPayload.put("accuracy", CodeAccuracy + "");
            saveAddressPayload.put("region", CodeRegion);
            saveAddressPayload.put("district", CodeDistrict);
            saveAddressPayload.put("locationtype", address_type);
            saveAddressPayload.put("verified", address_type);
            saveAddressPayload.put("timestamp", SavedDateTime);

            // The server reply is ignored, and an error is only logged. The success toast below
            // shows right away, whatever the request's outcome.
            apiReq.postEncrypted(saveAddressPayload, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {
                }

                @Override
                public void onError(boolean isNetworkError, String error) {
                    Log.d("saveaddress", "onResponseError: " + error);
                }
            });
            Toast.makeText(getActivity(), getString(R.string.location_saved_saved), Toast.LENGTH_SHORT).show();
        }else{
            // Unregistered users keep the address in the local table only and are told they are
            // not registered.
            Toast.makeText(getActivity(), getString(R.string.notregisteredprompt_when_saveaddress), Toast.LENGTH_LONG).show();
        }
        AsaaseLog.write(getContext(), Const.MapPageSaveLocationOkay);
    }
    private void callSaveHomeOrBusinessAddress(final String locationtype){
        if(CodeDigitalAddress.isEmpty() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Save Current Location");
            // Not cancelable, so only the Save or Cancel buttons close it.
            builder.setCancelable(false);
            LayoutInflater li = getLayoutInflater();
            View customLayout = li.inflate(R.layout.savehomebusinessaddressdialog, null);
            TextView labelText = (TextView) customLayout.findViewById(R.id.saveaddressmessagetext);
            labelText.setText("Save location as " + locationtype + " address?");
            builder.setView(customLayout);

            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAddressLocation(locationtype, locationtype);
                    // Runs after saving so the TVP title bar can give way to the normal search bar
                    // once a home or business address exists.
                    setTVPRegisterAddress();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AsaaseLog.write(getContext(), Const.MapPageSaveLocationCancel);
                }
            });
            builder.show();
        }else{
            Utils.ShowMsgBox(getActivity(), getString(R.string.no_location_found_title), getString(R.string.no_location_found_prompt));
        }
    }

    protected void setLocationPoint(){
        // Requires the last-location coordinates to be stored already; with the "" default,
        // Double.parseDouble throws NumberFormatException.
        String strLatitude = AppSharedPreferences.get(getActivity(), "", Const.LastLocationLatitude);
        String strLongitude = AppSharedPreferences.get(getActivity(), "", Const.LastLocationLongitude);
        latitude = Double.parseDouble(strLatitude);
        longitude = Double.parseDouble(strLongitude);

        DigitalAddress = AppSharedPreferences.get(getActivity(), "", Const.LastLocationDigitalAddress);
        StreetAddress = AppSharedPreferences.get(getActivity(), "", Const.LastLocationStreetAddress);
        District = AppSharedPreferences.get(getActivity(), "", Const.LastLocationDistrict);
        PostCode = AppSharedPreferences.get(getActivity(), "", Const.LastLocationPostCode);
        Region = AppSharedPreferences.get(getActivity(), "", Const.LastLocationRegion);
        Area = AppSharedPreferences.get(getActivity(), "", Const.LastLocationArea);
    }

    private void searchAddress(){

        SearchAddressCode = inputSearchAddress.getText().toString();
        SearchAddressCode = SearchAddressCode.trim();

        Utils.hideKeyboardFrom(getActivity(), inputSearchAddress); // hide keyboard
        // check to see if the string is in lat longitude formatting
        if(SearchAddressCode.contains(",")){
            try {
                String userInputCord = SearchAddressCode;
                userInputCord = userInputCord.replace(" ", "");
                String[] userInputCordItems = userInputCord.split(",");

                String userInputLat = userInputCordItems[0];
                String userInputLon = userInputCordItems[1];
                Double selectedLatitude = Double.parseDouble(userInputLat);
                Double selectedLongitude = Double.parseDouble(userInputLon);

                CodeLatitude = selectedLatitude;
                CodeLongitude = selectedLongitude;
                isAddressGenerated = false;

                StartCallAsaaseGetAddress(CodeLatitude, CodeLongitude, 2);
                // Stops here so a parsed coordinate pair is never also sent as an address code.
                return;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(SearchAddressCode.isEmpty() == false) {

            // Upper-casing and removing dashes and spaces turns input like "ga-123-4567" into
            // "GA1234567", with length 9.
            String normalizedCode = SearchAddressCode.toUpperCase();
            normalizedCode = normalizedCode.replace("-", "");
            normalizedCode = normalizedCode.replace(" ", "");

            int codeLength = normalizedCode.length();

            boolean checkMainDB = true;
            String AddressCountryCode = Utils.getUserCountryCode(getActivity());

            // For "gh" and "eq" users the characters from index 6 onward must all be digits; for
            // "GA1234567" that tail is "567".
            if ((AddressCountryCode.equals("gh") || AddressCountryCode.equals("eq")) && (codeLength > 6)) {
                String numberPortion = normalizedCode.substring(6);
                boolean isWoedaCode = true;
                isWoedaCode = TextUtils.isDigitsOnly(numberPortion);

                // Only normalized lengths 9 to 14 with a digit-only tail try the local spatial
                // database. A hit there skips the server request entirely.
                if(codeLength > 8 && codeLength < 15 && isWoedaCode == true) {
                    HashMap<String, String> LocationData = SpatialDBUtil.getLocationByCode(normalizedCode);
                    if (LocationData.isEmpty() == false) {
                        setLocationFromDB(LocationData);
                        checkMainDB = false;
                    }
                }
            }

            if(checkMainDB == true) {
                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.getting_location_information));
                pd.show();

                // The server receives the trimmed text as typed, not the normalized form used for
                // the local lookup.
                Map<String, String> sendParam = new HashMap<>();
                sendParam.put("Action", "GetLocation");
                sendParam.put("GPSName", SearchAddressCode);
                Log.d("searchaddress", "onResponse: " + SearchAddressCode);
                // Searched addresses are not the user's own, so the accuracy readout is hidden
                // once the controls update.
                isAddressGenerated = false;

                apiReq.postEncrypted(sendParam, new AsaaseApiResponse() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();

                        Log.d("TAG", "onResponse: " + response);

                        LocationRequestView.setVisibility(View.GONE);
                        // The response shape is picked by substring: "CenterLatitude" means one
                        // resolved address in "Table", "results" means a place list, and anything
                        // else means nothing was found.
                        if (response.contains("CenterLatitude")) {
                            try {
                                JSONArray topLevel = new JSONObject(response).getJSONArray("Table");
                                JSONObject json = topLevel.getJSONObject(0);

                                // Coordinates are read only when "GPSName" is present, otherwise
                                // they are null.
                                CodeLatitude = json.has("GPSName") ? json.getDouble("CenterLatitude") : null;
                                CodeLongitude = json.has("GPSName") ? json.getDouble("CenterLongitude") : null;
                                CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);
                                CodeDigitalAddress = json.has("GPSName") ? json.getString("GPSName") : "";
                                CodeStreetAddress = json.has("Street") ? json.getString("Street") : "";
                                CodeRegion = json.has("Region") ? json.getString("Region") : "";
                                CodeDistrict = json.has("District") ? json.getString("District") : "";
                                CodeArea = json.has("Area") ? json.getString("Area") : "";
                                CodePostCode = json.has("PostCode") ? json.getString("PostCode") : "";
                                CodeCountry = json.has("Country") ? json.getString("Country") : "";

                                CodeUniversalAddress = json.has("WorldAddress") ? json.getString("WorldAddress") : "";

                                // The fields are persisted first because the "LocSyncAddress"
                                // handler reloads them from preferences before it redraws.
                                SetCurrentAddressFromRequest();
                                sendMessageToLocation();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error getting address information", Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (response.contains("results")) {
                            try {

                                JSONArray results = new JSONObject(response).getJSONArray("results");

                                int resultCount = results.length();
                                if (resultCount > 0) {
                                    List<HashMap<String, String>> searchResultList = new ArrayList<>();
                                    placeSearchContainer.setVisibility(View.VISIBLE);
                                    // Cleared so that index i again matches row i of the new list.
                                    searchResultCoordinates.clear();

                                    for (int i = 0; i < results.length(); i++) {
                                        HashMap<String, String> searchAddress = new HashMap<>();
                                        String addressText = "", placeName = "";
                                        Double Latitude = 0.0, Longitude = 0.0;

                                        // The map is added before it is filled, which works
                                        // because the list holds the same HashMap object that is
                                        // filled below.
                                        searchResultList.add(searchAddress);

                                        JSONObject addrObject = results.getJSONObject(i);
                                        addressText = addrObject.has("formatted_address") ? addrObject.getString("formatted_address") : "";
                                        placeName = addrObject.has("name") ? addrObject.getString("name") : "";

                                        // A result without "geometry" keeps 0.0, 0.0 as its
                                        // coordinates.
                                        if (addrObject.has("geometry")) {
                                            JSONObject addrGeometry = addrObject.getJSONObject("geometry");
                                            JSONObject addrLocation = addrGeometry.getJSONObject("location");
                                            Latitude = addrLocation.getDouble("lat");
                                            Longitude = addrLocation.getDouble("lng");
                                        }
                                        searchAddress.put("listview_title", placeName);
                                        searchAddress.put("listview_discription", addressText);

                                        HashMap<String, Double> coordinates = new HashMap<>();
                                        coordinates.put("lon", Longitude);
                                        coordinates.put("lat", Latitude);

                                        searchResultCoordinates.add(coordinates);
                                    }

                                    String[] from = {"listview_title", "listview_discription"};
                                    int[] to = {R.id.listview_item_title, R.id.listview_item_short_description};
                                    SimpleAdapter lv_adapter = new SimpleAdapter(getActivity(), searchResultList, R.layout.labelvaluelistview, from,to);
                                    searchListView.setAdapter(lv_adapter);

                                    // The tap reads coordinates by position from the parallel
                                    // list, then runs the same lookup as a suggestion pick, at
                                    // accuracy 0.
                                    searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            placeSearchContainer.setVisibility(View.GONE);

                                            HashMap<String, Double> coordinates = searchResultCoordinates.get(position);
                                            CodeLatitude = coordinates.get("lat");
                                            CodeLongitude = coordinates.get("lon");
                                            CodeAccuracy = 0;
                                            isMakingRequest = false;
                                            StartCallAsaaseGetAddress(CodeLatitude, CodeLongitude, CodeAccuracy);
                                        }
                                    });
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.record_not_found), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.error_getting_address_information), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_location_available), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(boolean isNetworkError, String message) {
                        pd.dismiss();
                        isMakingRequest = false;
                        LocationRequestView.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.error_getting_address_information), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }else{
            // Reached when the trimmed text is empty, and also when it contains a comma but does
            // not parse as coordinates.
            Toast.makeText(getActivity(), getString(R.string.enter_a_valid_address), Toast.LENGTH_LONG).show();
        }
    }

    public void loadSearchedAddress(){

        List<HashMap<String, String>> addressList=new ArrayList<>();
        for(HashMap<String, String> addressObject : searchAddressList){
            HashMap<String, String> address=new HashMap<>();
            String addressTitle = "";
            String addressProperty = "";
            String Address = "";
            String Region = "";
            String District = "";
            String Area = "";

            if(addressObject.get("name") != null){
                addressTitle = addressObject.get("name");
            }
            if(addressObject.get("street") != null){
                addressProperty = addressObject.get("street");
            }
            if(addressObject.get("region") != null) {
                Region = addressObject.get("region") + " Region . ";
            }
            if(addressObject.get("district") != null) {
                District = addressObject.get("district") + " . ";
            }
            if(addressObject.get("area") != null) {
                Area = addressObject.get("area");
                if(Area.isEmpty() == false){
                    // Only the first letter of the area is upper-cased and the rest lower-cased.
                    // An empty area is skipped, since substring(0, 1) would throw on it.
                    Area = Area.substring(0, 1).toUpperCase() + Area.substring(1).toLowerCase();
                }
            }

            Address = Region + District + Area;


            address.put("listview_title", addressTitle);
            address.put("listview_subtitle", addressProperty);
            address.put("listview_discription",Address);

            addressList.add(address);
        }
        String[] from = { "listview_title","listview_subtitle", "listview_discription"};
        int[] to = { R.id.listview_item_title, R.id.listview_item_subtitle, R.id.listview_item_short_description};

        SimpleAdapter addressAdapter = new SimpleAdapter(getActivity(), addressList, R.layout.search_address_list_item, from, to);
        searchAddressListView.setAdapter(addressAdapter);
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            // The first marker uses the latitude and longitude fields, which hold their defaults
            // unless setLocationPoint ran earlier.
            setMarker(new LatLng(latitude, longitude));
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setCompassEnabled(true);

            // Show location button, hide map toolbar and turn on map gestures
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setTiltGesturesEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);

            // A tap moves the shown point to the tapped spot, marks the address as not the user's
            // own and looks it up at accuracy 2.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    latitude = point.latitude;
                    longitude = point.longitude;

                    CodeLatitude = latitude;
                    CodeLongitude = longitude;
                    isAddressGenerated = false;

                    StartCallAsaaseGetAddress(latitude, longitude, 2);
                    AsaaseLog.write(getContext(), Const.MapViewClick);
                }
            });

            labelMapType = (TextView) RootView.findViewById(R.id.button_map_view);
            labelSatelliteType = (TextView) RootView.findViewById(R.id.button_satellite_view);
            labelTerrainType = (TextView) RootView.findViewById(R.id.button_terrain_view);

            // TVP countries open on the normal map and all others on satellite; the matching label
            // is highlighted to match.
            if(Utils.isTvpCountry(getActivity())){
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                setActiveIndex(labelMapType);
            }else{
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                setActiveIndex(labelSatelliteType);
            }

            labelMapType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    setActiveIndex(labelMapType);
                    AsaaseLog.write(getContext(), Const.NavMapView);
                }
            });
            labelSatelliteType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    setActiveIndex(labelSatelliteType);
                    AsaaseLog.write(getContext(), Const.NavSatelliteView);
                }
            });
            labelTerrainType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    setActiveIndex(labelTerrainType);
                    AsaaseLog.write(getContext(), Const.NavTerrainView);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * All three labels are reset to white with black text before the chosen one is highlighted.
     * The order matters because setTextViewDrawableColor itself sets a white background, which the
     * grey highlight has to overwrite afterwards.
     */
    private void setActiveIndex(@Nullable TextView label) {
        setTextViewDrawableColor(labelMapType);
        labelMapType.setTextColor(getResources().getColor(R.color.black));

        setTextViewDrawableColor(labelTerrainType);
        labelTerrainType.setTextColor(getResources().getColor(R.color.black));

        setTextViewDrawableColor(labelSatelliteType);
        labelSatelliteType.setTextColor(getResources().getColor(R.color.black));

        if (label != null) {
            setTextViewDrawableColor(label);
            label.setBackgroundColor(getResources().getColor(R.color.md_grey_200));
            label.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Sets a white background and tints every present compound drawable with the primary dark
     * colour through SRC_IN. Null slots, where a side has no drawable, are skipped.
     */
    private void setTextViewDrawableColor(TextView textView) {
        textView.setBackgroundColor(getResources().getColor(R.color.white));
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void setMarker(LatLng mLatLan) {
        try{
            // Clearing first keeps at most one marker on the map. Before onMapReady, mMap is null
            // and the resulting NullPointerException is caught, so early calls only print a trace.
            mMap.clear();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLan, zoomLevel));
            markerOptions = new MarkerOptions();
            markerOptions.position(mLatLan);
            markerOptions.draggable(true);

            // The title comes from DigitalAddress, set by setLocationPoint, not from
            // CodeDigitalAddress.
            String markerTitle = Utils.formatAddress(DigitalAddress);
            markerOptions.title(markerTitle);
            mMap.addMarker(markerOptions);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void syncAddress() {
        // A new API client is created here, replacing the one made in onCreateView.
        apiReq = new AsaaseApi(getActivity());

        Map<String, String> sendParam = new HashMap<>();
        sendParam.put("Action", "GetUserAddress");
        sendParam.put("MSISDN", Utils.getUserTelephone(getActivity()));
        sendParam.put("DeviceID", Utils.getDeviceID(getActivity()));

        apiReq.postEncrypted(sendParam, new AsaaseApiResponse() {
            @Override
            public void onResponse(String response) {

                // The flag is set as soon as any response arrives, even if parsing fails below, so
                // this instance does not ask again.
                isAddressSynced = true;
                SQLiteHandler dbUtil = new SQLiteHandler(getActivity());

                try {
                    JSONObject topLevel = new JSONObject(response);
                    JSONArray table = topLevel.getJSONArray("Table");

                    for (int i = 0; i < table.length(); i++) {
                        JSONObject adress = table.getJSONObject(i);
                        String address_code = decode(adress.getString("DigitalAddress"));
                        // An entry is skipped when hasLocation already reports its code, so
                        // repeated syncs do not add duplicates.
                        boolean isUserAddresSaved = dbUtil.hasLocation(address_code);

                        if (!isUserAddresSaved) {
                            String address_title = decode(adress.getString("AddressTitle"));
                            String district = decode(adress.getString("District"));
                            String region = decode(adress.getString("Region"));
                            String location_type = decode(adress.getString("Verified"));
                            String savedDate = decode(adress.getString("SavedDate"));
                            String postCode = decode(adress.getString("PostCode"));
                            String street = decode(adress.getString("StreetName"));
                            // Area, WorldAddress, Accuracy and Country are optional and default to
                            // "". The other fields are read with getString, which throws if they
                            // are missing; that exception is caught below and ends the loop.
                            String area = adress.has("Area") ? decode(adress.getString("Area")) : "";
                            String LatLong = decode(adress.getString("LatLong"));
                            // LatLong is a single "lat,lon" string; e.g. "5.6,-0.2" gives latitude
                            // "5.6" and longitude "-0.2", stored as text.
                            String coords[] = LatLong.split(",");
                            String latitude = coords[0];
                            String longitude = coords[1];
                            String world_address = adress.has("WorldAddress") ? decode(adress.getString("WorldAddress")) : "";
                            String accuracy = adress.has("Accuracy") ? decode(adress.getString("Accuracy")) : "";
                            String country = adress.has("Country") ? decode(adress.getString("Country")) : "";


                            dbUtil.addLocation(address_title, address_code, street, address_code, latitude, longitude, district, region, postCode, location_type, country, world_address, area, accuracy, savedDate);
                        }
                    }

                    // UPDATE SAVED LOCATION FRAGMENTS
                    EventsBuss.PostMsgToFragment fDatabaseLoader = new EventsBuss.PostMsgToFragment("loadSavedAddress");
                    // Sent after the loop so the saved-address list reloads once with every new
                    // row.
                    GlobalBus.getsBus().post(fDatabaseLoader);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean isNetworkError, String error) {
                Log.e("error", "error occured: " + error);
            }
        });
    }

    public static String decode(String param) {
        try {
            // A "%" without two hex digits after it becomes "%25", and "+" becomes "%2B", so
            // URLDecoder keeps both literally instead of throwing or turning "+" into a space. For
            // example "50%off+x" becomes "50%25off%2Bx" and decodes back to "50%off+x".
            param = param.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            param = param.replaceAll("\\+", "%2B");
            param = URLDecoder.decode(param, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any decoding exception the partly escaped string is returned as it stands at that
        // point.
        return param;
    }

    private void setAddressItemLongClick(LinearLayout linearLayout, final String mapData){
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Index 0 of this menu copies the value and index 1 opens a map chooser, which is
                // how actionCode is matched below.
                final String[] ActionList = {
                        getString(R.string.copy_data), getString(R.string.view_on_map)};
                AlertDialog.Builder menuOption = new AlertDialog.Builder(getActivity());
                menuOption.setItems(ActionList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int actionCode) {
                        String contentText = "";
                        // mapData picks which shown field is copied. An unknown key leaves the
                        // text empty.
                        switch(mapData){
                            case "digitaladdress": contentText = CodeDigitalAddress; break;
                            case "postcode": contentText = CodePostCode; break;
                            case "street": contentText = CodeStreetAddress; break;
                            case "area": contentText = CodeArea; break;
                            case "district": contentText = CodeDistrict; break;
                            case "region": contentText = CodeRegion; break;
                            case "country": contentText = CodeCountry; break;
                            case "universal": contentText = CodeUniversalAddress; break;
                            case "latlon": contentText = CodeLatLon; break;
                        }
                        if(actionCode ==  0) {
                            ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(mapData, contentText);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getString(R.string.datacopied), Toast.LENGTH_SHORT).show();

                        }else{
                            final String[] MapAction = { getString(R.string.openstreetmap), getString(R.string.googlemap)};
                            AlertDialog.Builder verifyAddress = new AlertDialog.Builder(getActivity());
                            verifyAddress.setTitle(R.string.choose_map);
                            verifyAddress.setItems(MapAction, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int actionCode) {
                                    // The first map option opens MapActivity and the second opens
                                    // GoogleMapsActivity. Each receives only the key under
                                    // "mapdata", not the value.
                                    if(actionCode ==  0) {
                                        Bundle func_param=new Bundle();
                                        func_param.putString("mapdata",mapData);
                                        Intent gotoMap = new Intent(getActivity(), MapActivity.class);
                                        gotoMap.putExtras(func_param);
                                        startActivity(gotoMap);
                                    }else{
                                        Bundle func_param=new Bundle();
                                        func_param.putString("mapdata",mapData);
                                        Intent gotoMap = new Intent(getActivity(), GoogleMapsActivity.class);
                                        gotoMap.putExtras(func_param);
                                        startActivity(gotoMap);
                                    }
                                }});
                            verifyAddress.show();
                        }
                    }});
                menuOption.show();
                return true;
            }
        });
    }

    public void openNavigationOptionList(){
        ArrayList<MapOptionObject> optionlist = new ArrayList<>();
        // The order matters: position 0 is the built-in navigator and position 1 is Google Maps,
        // matching the checks in the click listener below.
        optionlist.add(new MapOptionObject(getString(R.string.belrerix_navigator), getString(R.string.offline_navigation), R.drawable.asaaseicon60));
        optionlist.add(new MapOptionObject(getString(R.string.google_navigator), getString(R.string.online_navigation), R.drawable.ic_google_maps_svgrepo_com));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.navigator_listview, null);

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(alert!= null){
                    alert.cancel();
                }
            }
        });

        builder.setView(convertView);

        ListView listView = (ListView) convertView.findViewById(R.id.mylistview);
        // The dialog is kept in the alert field so the Cancel button and the item click listener
        // can close it.
        alert = builder.create();
        alert.setTitle(R.string.choose_navigator);

        MapOptionAdapter menuadapter = new MapOptionAdapter(getActivity(), R.layout.navigator_listview_item, optionlist);
        listView.setAdapter(menuadapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alert.cancel();

                try {
                    if(position == 0){ // start route in the built-in navigator
                        Bundle RouteBundle = new Bundle();
                        Location currentLocation = getGpsLocation();
                        // The built-in route starts from the last known fix and ends at the shown
                        // address, passing its area, district, region and street.
                        if(currentLocation != null){
                            SelectedLang = Utils.getUserLanguageCode(getActivity());
                            RouteBundle.putString("Lang", SelectedLang);

                            Double StartLAT = currentLocation.getLatitude();
                            Double StartLON = currentLocation.getLongitude();

                            Double DestLAT = CodeLatitude;
                            Double DestLON = CodeLongitude;

                            RouteBundle.putDouble("StartLat", StartLAT);
                            RouteBundle.putDouble("StartLon", StartLON);
                            RouteBundle.putDouble("DestLat", DestLAT);
                            RouteBundle.putDouble("DestLon", DestLON);
                            RouteBundle.putString("DestArea", CodeArea);
                            RouteBundle.putString("DestDistrict", CodeDistrict);
                            RouteBundle.putString("DestRegion", CodeRegion);
                            RouteBundle.putString("DestStreet", CodeStreetAddress);

                            Intent routeIntent = new Intent(getActivity(), FamekoActivity.class);
                            routeIntent.putExtras(RouteBundle);
                            startActivity(routeIntent);
                        }else{
                            Utils.ShowMsgBox(getActivity(), "Invalid GPS Data", "GPS information not available at the moment");
                            getCurrentLocation();
                        }

                        AsaaseLog.write(getContext(), Const.MapViewAsaaseNavigator);
                    }else{  // open Google Maps navigation
                        // Unlike the non-"gh" path in onCreateView, this path calls startActivity
                        // directly. Any failure, such as no app able to handle the intent, lands
                        // in the catch below.
                        Uri navigationIntentUri = Uri.parse("google.navigation:q=" + CodeLatitude + "," + CodeLongitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        AsaaseLog.write(getActivity(), Const.MapViewGoogleNavigator);
                    }
                }catch (Exception ex){
                    Utils.ShowMsgBox(getActivity(), "", "Unable to start navigation");
                }

            }
        });

        alert.show();
    }

    public Location getGpsLocation() {
        Location lastKnownLocation = null;
        // getting GPS status
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off the user is told and null is returned. Without either location
        // permission, null is returned with no message.
        if (!isGPSEnabled && !isNetworkEnabled) {
            Utils.ShowMsgBox(getActivity(), "", getString(R.string.gps_not_enabled));
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // no location permission granted
            } else{
                // The GPS provider's cached fix is preferred whenever GPS is enabled, even if the
                // network provider has a newer one. The result can still be null when no fix has
                // been cached.
                if (isGPSEnabled) {
                    lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                else if (isNetworkEnabled) {
                    lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
        return lastKnownLocation;
    }


    private void getCurrentLocation(){
        // getting GPS status
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The panel is shown and Okay is disabled before any checks, so the panel appears even
        // when providers are off or permission is missing.
        LocationRequestView.setVisibility(View.VISIBLE);
        btnOkayRequestView.setEnabled(false);
        btnOkayRequestView.setBackgroundResource(R.drawable.buttondisabled);

        if (!isGPSEnabled && !isNetworkEnabled) {
            Utils.ShowMsgBox(getActivity(), "", getString(R.string.gps_not_enabled));
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without permission this returns quietly, leaving the panel up with Okay
                // disabled.
                return;
            }
            // When both providers are enabled, both feed the same listener, and each fix from
            // either one updates the panel.
            if (isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
            }
            if (isGPSEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);

            }
        }
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // The panel views are looked up again on every fix rather than being kept in fields.
            TextView labelLocationAccuracy = (TextView)RootView.findViewById(R.id.locationrequestgpsaccuracy);
            TextView labelLocationCoords = (TextView)RootView.findViewById(R.id.locationrequestgpscoordinates);
            ImageView locationRequestIcon = (ImageView)RootView.findViewById(R.id.locationrequesticonimage);

            final double Lat = location.getLatitude();
            final double Lon = location.getLongitude();
            // Every fix overwrites CodeLatLon, even while the shown address came from a tap or a
            // search.
            CodeLatLon = String.format("%f,%f", Lat, Lon);
            labelLocationCoords.setText(CodeLatLon);

            // The reported accuracy is rounded and reduced by 10, with a floor of 3. For example
            // 45 m gives 35 (red), 25 m gives 15 (orange), and 8 m gives -2, which is raised to 3
            // (green).
            CurrentAccuracy = Math.round(location.getAccuracy()) - 10;
            CurrentAccuracy = Math.max(3, CurrentAccuracy);

            labelLocationAccuracy.setText(getAccuracyInPercent(CurrentAccuracy) + "%");

            UserLatitude = location.getLatitude();
            UserLongitude = location.getLongitude();

            // Above 30 the Okay button stays disabled. From 11 to 30 a manual Okay is allowed. At
            // 10 or less the armed automatic lookup can also fire.
            if(CurrentAccuracy > 30) {
                // set red color
                locationRequestIcon.setColorFilter(Color.rgb(200, 0, 0));
                btnOkayRequestView.setEnabled(false);
                btnOkayRequestView.setBackgroundResource(R.drawable.buttondisabled);
            }else if(CurrentAccuracy > 10){
                // set orange color
                locationRequestIcon.setColorFilter(Color.rgb(240, 165, 0));
                btnOkayRequestView.setEnabled(true);
                btnOkayRequestView.setBackgroundResource(R.drawable.buttonsuccess);
            }else{
                // set green color
                locationRequestIcon.setColorFilter(Color.rgb(25, 205, 20));
                btnOkayRequestView.setEnabled(true);
                btnOkayRequestView.setBackgroundResource(R.drawable.buttonsuccess);

                if(shouldMakeRequest){
                    // The flag is cleared before the lookup starts, so later green fixes do not
                    // start repeated requests.
                    shouldMakeRequest = false;
                    isAddressGenerated = true;
                    StartCallAsaaseGetAddress(UserLatitude, UserLongitude, CurrentAccuracy);
                }
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener so location updates stop once the fragment is gone; the same call
        // in onPause already stops them whenever the fragment leaves the screen.
        mLocationManager.removeUpdates(mLocationListener);

        GlobalBus.getsBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
    }

    private void SetCurrentAddressFromRequest(){
        // Coordinates are stored as strings, e.g. "5.6", and getAddresses parses them back.
        // CodeAccuracy and isAddressGenerated keep their int and boolean types.
        AppSharedPreferences.put(getActivity(), CodeLatitude+ "", Const.LastLocationLatitude);
        AppSharedPreferences.put(getActivity(), CodeLongitude + "", Const.LastLocationLongitude);
        AppSharedPreferences.put(getActivity(), CodeAccuracy, Const.LastLocationAccuracy);
        AppSharedPreferences.put(getActivity(), CodeStreetAddress, Const.LastLocationStreetAddress);
        AppSharedPreferences.put(getActivity(), CodeDigitalAddress, Const.LastLocationDigitalAddress);
        AppSharedPreferences.put(getActivity(), CodeArea, Const.LastLocationArea);
        AppSharedPreferences.put(getActivity(), CodeDistrict, Const.LastLocationDistrict);
        AppSharedPreferences.put(getActivity(), CodePostCode, Const.LastLocationPostCode);
        AppSharedPreferences.put(getActivity(), CodeRegion, Const.LastLocationRegion);
        AppSharedPreferences.put(getActivity(), CodeCountry, Const.LastLocationCountry);

        // save coordinates of user
        AppSharedPreferences.put(getActivity(), UserLatitude+ "", Const.UserLastLatitude);
        AppSharedPreferences.put(getActivity(), UserLongitude+ "", Const.UserLastLongitude);
        AppSharedPreferences.put(getActivity(), isAddressGenerated, Const.IsGeneratedAddress);
    }

    @Subscribe
    public void getMessage(EventsBuss.PopulateLocationFragment f) {
        String Message = f.getMessage();
        if(Message.equals("setloadaddress")){
            HashMap<String, String> MapData = f.getLocation();
            // The marker moves before the fields are assigned, using a latitude and longitude that
            // must both be present and numeric.
            double mlatitude = Double.parseDouble(MapData.get("latitude"));
            double mlongitude = Double.parseDouble(MapData.get("longitude"));
            setMarker(new LatLng(mlatitude, mlongitude));

            CodeDigitalAddress = MapData.get("address");
            String latitude = MapData.get("latitude");
            String longitude = MapData.get("longitude");
            // Empty or missing coordinate strings become 0 here, and an empty accuracy string
            // becomes 0 below.
            CodeLatitude = (latitude != null && !latitude.isEmpty()) ? Double.parseDouble(latitude) : 0;
            CodeLongitude = (longitude != null && !longitude.isEmpty()) ? Double.parseDouble(longitude) : 0;
            CodeStreetAddress = MapData.get("street");
            CodeCountry = MapData.get("country");
            CodeDistrict = MapData.get("district");
            CodeRegion = MapData.get("region");
            CodePostCode = MapData.get("postcode");
            CodeUniversalAddress = MapData.get("world_address");
            CodeArea = MapData.get("area");
            String accuracy = MapData.get("accuracy");
            CodeAccuracy = (accuracy != null && !accuracy.isEmpty()) ? Integer.parseInt(accuracy) : 0;

            isAddressGenerated = false;
            // The separator here is ", " with plain double text, e.g. "5.6, -0.2", while the other
            // paths use "%f,%f", which gives "5.600000,-0.200000".
            CodeLatLon = CodeLatitude + ", " + CodeLongitude;

            // The labels are drawn from the fields directly; the values are then persisted and
            // "settab" is posted for the tab layout.
            updateAddressControls();

            SetCurrentAddressFromRequest();
            EventsBuss.PostMsgToFragment toTabLayout = new EventsBuss.PostMsgToFragment("settab");
            GlobalBus.getsBus().post(toTabLayout);
        }
    }


    @Subscribe
    public void getMessage(EventsBuss.PostMsgToFragment f) {
        String Message = f.getMessage();
        // This reply to the fragment's own "LocSyncAddress" post reloads the fields from
        // preferences before redrawing, so the redraw shows what SetCurrentAddressFromRequest has
        // just stored.
        if(Message.equals("LocSyncAddress")){
            getAddresses();
            updateAddressControls();
        }
    }

    ProgressBar locationIsSearchingDb;
    public void getAddresses(){
        try {
            // Missing coordinates default to "0.0" and therefore parse to 0.0. Any other exception
            // is printed and ends the reload, leaving the fields read so far.
            String LatitudeS = AppSharedPreferences.get(getActivity(), "0.0", Const.LastLocationLatitude);
            String LongitudeS = AppSharedPreferences.get(getActivity(), "0.0", Const.LastLocationLongitude);
            CodeLatitude = Double.parseDouble(LatitudeS);
            CodeLongitude = Double.parseDouble(LongitudeS);

            CodeAccuracy = AppSharedPreferences.get(getActivity(), 0, Const.LastLocationAccuracy);
            CodeStreetAddress = AppSharedPreferences.get(getActivity(), "", Const.LastLocationStreetAddress);
            // Country and universal address are not reloaded, so they keep their values from the
            // last lookup.
            CodeDigitalAddress= AppSharedPreferences.get(getActivity(), "", Const.LastLocationDigitalAddress);
            CodeArea = AppSharedPreferences.get(getActivity(), "", Const.LastLocationArea);
            CodeDistrict = AppSharedPreferences.get(getActivity(), "", Const.LastLocationDistrict);
            CodePostCode = AppSharedPreferences.get(getActivity(), "", Const.LastLocationPostCode);
            CodeRegion = AppSharedPreferences.get(getActivity(), "", Const.LastLocationRegion);


            String UserLatitudeS = AppSharedPreferences.get(getActivity(), "0.0", Const.UserLastLatitude);
            String UserLongitudeS = AppSharedPreferences.get(getActivity(), "0.0", Const.UserLastLongitude);

            UserLatitude  = Double.parseDouble(UserLatitudeS);
            UserLongitude  = Double.parseDouble(UserLongitudeS);

            isAddressGenerated = AppSharedPreferences.get(getActivity(), false, Const.IsGeneratedAddress);

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public void sendMessageToLocation(){
        // "LocSyncAddress" comes back to this fragment through its own subscription, while
        // "MapSyncAddress" goes out to any other subscriber.
        EventsBuss.PostMsgToFragment toMap = new EventsBuss.PostMsgToFragment("LocSyncAddress");
        GlobalBus.getsBus().post(toMap);

        EventsBuss.PostMsgToFragment noti = new EventsBuss.PostMsgToFragment("MapSyncAddress");
        GlobalBus.getsBus().post(noti);
    }

    public int getAccuracyInPercent(int Accuracy){
        int ValueAccuracy;
        // Percent is 10 divided by the accuracy, times 100, rounded and capped at 100. For example
        // 20 gives 50, 15 gives 67, and 3 gives 333, which is capped to 100.
        double AccuracyCalc = 10.0/Accuracy;
        AccuracyCalc = AccuracyCalc * 100;

        long RoundedAccuracy = Math.round(AccuracyCalc);
        ValueAccuracy = (int)Math.min(100, RoundedAccuracy);

        return ValueAccuracy;
    }

    public void updateAddressControls(){

        labelDigitalAddress.setText(Utils.formatCountryAddress(CodeDigitalAddress));
        labelStreet.setText(CodeStreetAddress);
        // Accuracy is shown only when positive. Above 20 it is drawn in the danger colour, from 11
        // to 20 in the warning colour, and at 10 or less in the success colour; e.g. 15 shows 67%
        // in warning.
        if(CodeAccuracy > 0){
            int EqAccuracy = getAccuracyInPercent( CodeAccuracy) ;
            String ValueAccuracy = String.format(getString(R.string.best_used_accuracy_prompt), EqAccuracy) + "%";
            labelAccurary.setText(ValueAccuracy);

            if(CodeAccuracy > 20) {
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.danger));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.danger));
            } else if(CodeAccuracy > 10){
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.warning));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.warning));
            }else {
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.success));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.success));
            }
        }

        // For addresses that are not the user's own, this clears the accuracy text and replaces
        // the colours set above with the primary colour.
        if(!isAddressGenerated) {
            labelAccurary.setText("");
            locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
            labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        }else{
            // Only the user's own address updates the UserLastLocation preferences.
            AppSharedPreferences.put(getActivity(), CodeArea, Const.UserLastLocationArea);
            AppSharedPreferences.put(getActivity(), CodeDistrict, Const.UserLastLocationDistrict);
            AppSharedPreferences.put(getActivity(), CodePostCode, Const.UserLastLocationPostCode);
            AppSharedPreferences.put(getActivity(), CodeRegion, Const.UserLastLocationRegion);
        }

        Log.d("updateaddress", "updateAddressControls: " + CodeLongitude + " " + CodeLatitude);
        setMarker(new LatLng(CodeLatitude, CodeLongitude));
    }

    public void callAsaaseGetAddressSilent(Double Latitude, final Double Longitude){
        // Drops the call while another request is in flight, so the street, area and country
        // details are simply not filled that time.
        if(!isMakingRequest){
            isMakingRequest = true;

            Map<String, String> sendParam = new HashMap<>();
            sendParam.put("Action", "GetGPSName");
            sendParam.put("Lati", Latitude + "");
            sendParam.put("Longi", Longitude + "");

            apiReq.postEncrypted(sendParam, new AsaaseApiResponse() {
                @Override
                public void onResponse(String response) {
                    isMakingRequest = false;
                    try {
                        JSONObject topLevel = new JSONObject(response);
                        JSONArray table = topLevel.getJSONArray("Table");
                        JSONObject json = table.getJSONObject(0);

                        // Only street, area and country are taken from the reply; the code,
                        // region, district and post code come from the local database.
                        CodeStreetAddress = json.has("Street") ? json.getString("Street") : "";
                        CodeArea = json.has("Area") ? json.getString("Area") : "";
                        // A reply without "Country" keeps "Ghana".
                        CodeCountry = json.has("Country") ? json.getString("Country") : "Ghana";

                        SetCurrentAddressFromRequest();
                        sendMessageToLocation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(boolean isNetworkError, String error) {
                    isMakingRequest = false;
                }
            });
        }
    }

    public void callAsaaseGetAddress(Double Latitude, final Double Longitude, final int UserAccuracy) {

        // Runs on the worker thread, so every view change is posted through runOnUiThread; the
        // labels show "..." and the spinner replaces the accuracy icon while searching.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelDigitalAddress.setText("...");
                labelStreet.setText("...");
                locationIsSearchingDb.setVisibility(View.VISIBLE);
                locationAccuracyIcon.setVisibility(View.GONE);
            }
        });

        String CurrentCountryCode = Utils.getUserCountryCode(getActivity());
        // Search the local database for supported countries
        if(CurrentCountryCode.equals("gh") || CurrentCountryCode.equals("eq")){
            HashMap<String, String> hm = SpatialDBUtil.getLocationByGPS(Latitude, Longitude);
            if (hm.isEmpty() == false) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLocationFromDB(hm);
                        locationIsSearchingDb.setVisibility(View.GONE);
                        locationAccuracyIcon.setVisibility(View.VISIBLE);
                    }
                });
                // On a database hit the server request is skipped entirely.
                return;
            }
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked and set on the UI thread, so only one GetGPSName request runs at a time;
                // a call made while one is in flight is dropped.
                if (isMakingRequest == false) {
                    locationIsSearchingDb.setVisibility(View.GONE);
                    locationAccuracyIcon.setVisibility(View.VISIBLE);
                    isMakingRequest = true;

                    CodeLatitude = Latitude;
                    CodeLongitude = Longitude;
                    // A value below 1 is stored as -2: search picks pass 0 and become -2, while
                    // map taps keep 2.
                    CodeAccuracy = (UserAccuracy >= 1) ? UserAccuracy : -2;

                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setCancelable(false);
                    pd.setMessage(getString(R.string.getting_location_information));
                    pd.show();

                    Map<String, String> sendParam = new HashMap<>();
                    sendParam.put("Action", "GetGPSName");
                    sendParam.put("Lati", Latitude + "");
                    sendParam.put("Longi", Longitude + "");

                    apiReq.postEncrypted(sendParam, new AsaaseApiResponse() {
                        @Override
                        public void onResponse(String response) {
                            isMakingRequest = false;
                            LocationRequestView.setVisibility(View.GONE);
                            try {
                                JSONObject topLevel = new JSONObject(response);
                                JSONArray table = topLevel.getJSONArray("Table");
                                JSONObject json = table.getJSONObject(0);

                                // CodeLatLon is built from the coordinates that were sent, not
                                // from anything in the reply.
                                CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);
                                CodeDigitalAddress =  json.has("GPSName") ? json.getString("GPSName") : "";
                                CodeStreetAddress = json.has("Street") ? json.getString("Street") : "";
                                CodeRegion = json.has("Region") ? json.getString("Region") : "";
                                CodeDistrict = json.has("District") ? json.getString("District") : "";
                                CodeArea = json.has("Area") ? json.getString("Area") : "";
                                CodePostCode = json.has("PostCode") ? json.getString("PostCode") : "";
                                CodeCountry = json.has("Country") ? json.getString("Country") : "Ghana";
                                CodeUniversalAddress =  CodeDigitalAddress;
                                // The universal address falls back to the digital code when the
                                // reply has no "WorldAddress".
                                CodeUniversalAddress = json.has("WorldAddress") ? json.getString("WorldAddress") : CodeDigitalAddress;

                                SetCurrentAddressFromRequest();
                                sendMessageToLocation();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error getting address information", Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The isShowing check skips dismissing a dialog that is no longer
                            // showing.
                            if(pd.isShowing())
                                pd.dismiss();
                        }

                        @Override
                        public void onError(boolean isNetworkError, String error) {
                            pd.dismiss();
                            isMakingRequest = false;
                            LocationRequestView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }


    public void setLocationFromDB(HashMap<String, String> GPSData){
        // Expects "GPSName", "Latitude" and "Longitude" in the row; the coordinates are parsed as
        // doubles.
        LocationRequestView.setVisibility(View.GONE);

        CodeDigitalAddress = GPSData.get("GPSName");
        CodeLatitude = Double.parseDouble(GPSData.get("Latitude"));
        CodeLongitude = Double.parseDouble(GPSData.get("Longitude"));
        CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);

        // Uses the latest fix's adjusted accuracy even when the point came from a typed code; with
        // no fix yet, CurrentAccuracy is 0 and this becomes -2.
        CodeAccuracy = (CurrentAccuracy >= 1) ? CurrentAccuracy : -2;

        CodePostCode = GPSData.get("PostCode");
        CodeRegion = GPSData.get("Region");
        CodeDistrict = GPSData.get("District");
        CodeArea = "";

        // The universal address prefixes "GH-" to the code, the country is fixed to "Ghana", and
        // the street and area start empty.
        CodeUniversalAddress =  "GH-" + CodeDigitalAddress;
        CodeCountry = "Ghana";
        CodeStreetAddress = "";

        SetCurrentAddressFromRequest();
        sendMessageToLocation();

        // The local row has no street or area, so a background GetGPSName request fills the
        // street, area and country afterwards and then announces the change again.
        callAsaaseGetAddressSilent(CodeLatitude, CodeLongitude);
    }
}
