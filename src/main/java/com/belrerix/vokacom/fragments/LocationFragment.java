/*
 * Shows one current address and keeps it up to date from four sources: the device position, typed
 * "lat,lon" coordinates, a typed code, or a server place search. Coordinate and code lookups try
 * the local spatial database first and ask the server only when it has no match. Each lookup
 * writes the shared Code* fields, persists them to shared preferences, and then posts
 * "LocSyncAddress" on the bus; this fragment's own subscriber reloads those preferences and
 * redraws the labels. A location listener fed by network and GPS updates reports live accuracy,
 * and a fix that is good enough starts a lookup that was waiting for it. The fragment also saves
 * the shown address locally and, for registered users, on the server, and on creation it copies
 * the server's saved addresses into SQLite.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.AppSharedPreferences;
import com.belrerix.vokacom.GoogleMapsActivity;
import com.belrerix.vokacom.MapActivity;
import com.belrerix.vokacom.R;
import com.belrerix.vokacom.application.GlobalBus;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.db.SpatialiteDBUtil;
import com.belrerix.vokacom.model.EventsBuss;
import com.belrerix.vokacom.util.AsaaseApi;
import com.belrerix.vokacom.util.AsaaseApiResponse;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;
import com.squareup.otto.Subscribe;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup path overwrites the Code* fields with the address on screen. Saving, copying, the
 * labels and the persisted last location all read those same fields.
 */
public class LocationFragment extends Fragment {
    View RootView;
    ProgressBar locationIsSearchingDb;
    /**
     * These fields hold the address on screen, not the device position. They start empty, so the
     * save button's isEmpty check refuses to save until some lookup has succeeded.
     */
    String CodeDigitalAddress = "";
    String CodeStreetAddress = "";
    String CodePostCode = "";
    String CodeArea = "";
    String CodeDistrict = "";
    String CodeRegion = "";
    String CodeCountry = "";
    String CodeUniversalAddress = "";
    String SearchAddressCode;
    String CodeLatLon = "";
    String SelectedLang = "English";
    SQLiteHandler DBUtil;
    SpatialiteDBUtil SpatialDBUtil;
    Button getLocationAddress, btnCloseRequestView, btnOkayRequestView, btnCloseSearch, btnSaveAddress;
    ImageButton btnSearchAddress;
    TextView labelDigitalAddress, labelStreet, labelArea, labelDistrict, labelAccurary,
            labelCountry, labelRegion, labelUniversalAddress, labelPostcode, labelLatLon;
    EditText inputSearchAddress;
    ListView searchListView;
    ImageView locationAccuracyIcon;
    LinearLayout placeSearchContainer, LocationRequestView;
    /**
     * Runs parallel to the rows of the search result list: index i holds "lat" and "lon" for row
     * i. It must be cleared and refilled together with the adapter rows so that a clicked position
     * maps to the right coordinates.
     */
    List<HashMap<String, Double>> searchResultCoordinates = new ArrayList<HashMap<String, Double>>();
    /**
     * CodeLatitude and CodeLongitude belong to the shown address. UserLatitude and UserLongitude
     * hold the last live fix from mLocationListener and stay null until the first fix arrives.
     */
    Double CodeLatitude, CodeLongitude, UserLatitude, UserLongitude;
    /**
     * CurrentAccuracy is the adjusted live accuracy: 0 before any fix and never below 3 after one.
     * CodeAccuracy is the accuracy stored with the shown address; values below 1 mean no accuracy
     * prompt is drawn.
     */
    int CodeAccuracy, CurrentAccuracy = 0;
    /**
     * isMakingRequest allows one GetGPSName request at a time. shouldMakeRequest marks a lookup
     * that waits for a good fix. isAddressSynced stops this instance from syncing again once
     * syncAddress has had a response.
     */
    boolean isMakingRequest = false, shouldMakeRequest = false, isAddressSynced = false;
    AsaaseApi apiReq;
    /**
     * True when the shown address came from the device position; false for searched, typed or
     * loaded addresses. When false, updateAddressControls clears the accuracy text and uses the
     * primary color.
     */
    Boolean isAddressGenerated = false;

    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    protected LocationListener locationListener;
    /**
     * With both limits at 0, each provider delivers every update it produces, with no minimum time
     * or distance between them.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 0;
    public static final int LOCATION_UPDATE_MIN_TIME = 0;
    protected LocationManager mLocationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RootView = inflater.inflate(R.layout.location_fragment, container, false);
        // The fragment registers here and unregisters in onDestroy, so the @Subscribe methods
        // receive events from view creation until destruction.
        GlobalBus.getsBus().register(this);

        Utils.getUserCountryCode(getActivity());
        final ScrollView RootContainer = (ScrollView) RootView.findViewById(R.id.page_container);
        apiReq = new AsaaseApi(getActivity());
        DBUtil = new SQLiteHandler(getActivity());
        SpatialDBUtil = new SpatialiteDBUtil(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        labelDigitalAddress = (TextView) RootView.findViewById(R.id.codedigitaladdress);
        locationIsSearchingDb = (ProgressBar) RootView.findViewById(R.id.locationsearchingfromdb);
        labelAccurary = (TextView) RootView.findViewById(R.id.codeaccuracy);
        labelStreet = (TextView) RootView.findViewById(R.id.codestreet);
        labelArea = (TextView) RootView.findViewById(R.id.codearea);
        labelPostcode = (TextView) RootView.findViewById(R.id.codepostcode);
        labelDistrict = (TextView) RootView.findViewById(R.id.codedistrict);
        labelRegion = (TextView) RootView.findViewById(R.id.coderegion);
        labelCountry = (TextView) RootView.findViewById(R.id.codecountry);
        labelUniversalAddress = (TextView) RootView.findViewById(R.id.codeuniversaladdress);
        labelLatLon = (TextView) RootView.findViewById(R.id.codelatlon);
        locationAccuracyIcon = (ImageView) RootView.findViewById(R.id.locationaccuracyicon);
        placeSearchContainer = (LinearLayout) RootView.findViewById(R.id.place_search_container);
        searchListView = (ListView) RootView.findViewById(R.id.searchResultListView);

        inputSearchAddress = (EditText) RootView.findViewById(R.id.txtSearchAddress);

        // Only the key-down of Enter is consumed and starts a search. The key-up and every other
        // key return false and reach the EditText as usual.
        inputSearchAddress.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if the event is a key down event on the enter button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchAddress();
                    AsaaseLog.write(getContext(), Const.GPSViewSearchEnter);
                    return true;
                }
                return false;
            }
        });

        btnSearchAddress = (ImageButton) RootView.findViewById(R.id.btnSearchAddress);
        btnSearchAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAddress();
                AsaaseLog.write(getContext(), Const.GPSViewSearchEnter);
            }
        });
        ImageView TVPAdvert = (ImageView) RootView.findViewById(R.id.tvpbanner);
        // The banner stays visible only when Utils.isTvpCountry reports true for this activity.
        if (!Utils.isTvpCountry(getActivity())) {
            TVPAdvert.setVisibility(View.GONE);
        }
        LocationRequestView = (LinearLayout) RootView.findViewById(R.id.map_location_request);
        getLocationAddress = (Button) RootView.findViewById(R.id.btnrequestgetaddress);
        getLocationAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This flag marks a pending lookup. mLocationListener starts it by itself as soon
                // as a fix with adjusted accuracy of 20 or less arrives.
                shouldMakeRequest = true;
                isAddressGenerated = true;
                // The last fix is reused only when this session's live reading has an accuracy
                // from 1 to 10. Otherwise location updates are started, and the lookup happens in
                // onLocationChanged once a fix is good enough.
                if (UserLatitude != null && UserLongitude != null && CurrentAccuracy <= 10 && CurrentAccuracy > 0) {
                    StartCallAsaaseGetAddress(UserLatitude, UserLongitude, CurrentAccuracy);
                } else {
                    // Example: with CurrentAccuracy 15 the cached fix is not reused, because this
                    // path needs 10 or less. Updates start here, and a later fix still at 15
                    // starts the lookup from onLocationChanged, since that path accepts up to 20.
                    getCurrentLocation();
                }
                AsaaseLog.write(getContext(), Const.GPSViewGetAddress);
            }
        });
        btnCloseRequestView = (Button) RootView.findViewById(R.id.btnlocationrequestclose);
        btnCloseRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag stops the next good fix from starting a lookup. Location
                // updates keep arriving until onPause or onDestroy removes the listener.
                shouldMakeRequest = false;
                LocationRequestView.setVisibility(View.GONE);
                AsaaseLog.write(getContext(), Const.GPSViewGetAddress);
            }
        });

        btnOkayRequestView = (Button) RootView.findViewById(R.id.btnlocationrequestokay);
        btnOkayRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationRequestView.setVisibility(View.GONE);
                // Uses the last live fix as it stands. mLocationListener disables this button
                // while the adjusted accuracy is above 30.
                StartCallAsaaseGetAddress(UserLatitude, UserLongitude, CurrentAccuracy);
                AsaaseLog.write(getContext(), Const.GPSViewOkayGSPSearch);
            }
        });
        btnCloseSearch = (Button) RootView.findViewById(R.id.btnclosesearch);
        btnCloseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeSearchContainer.setVisibility(View.GONE);
                AsaaseLog.write(getContext(), Const.GPSViewGetAddress);
            }
        });

        btnSaveAddress = (Button) RootView.findViewById(R.id.btnsaveaddress);
        btnSaveAddress.setOnClickListener(new View.OnClickListener() {
            // The field lives in the listener object, so each save overwrites it with the title
            // typed into the dialog.
            String locationTitle = "";

            @Override
            public void onClick(View view) {
                // Saving is offered only after some lookup has filled CodeDigitalAddress.
                // Otherwise a message box says that no location was found.
                if (!CodeDigitalAddress.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.save_location));

                    final EditText input = new EditText(getActivity());
                    // The title is prefilled with the street name, which can be empty when the
                    // lookup returned none.
                    input.setText(CodeStreetAddress);
                    input.setHint(getString(R.string.enter_location_title));
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationTitle = input.getText().toString();
                            String AddressTimeStamp = Utils.getDateTime();
                            // The digital address fills both the second and the fourth argument.
                            // The coordinates are passed as text, so a null Double becomes "null".
                            // Every new record starts with verified set to "false".
                            DBUtil.addLocation(locationTitle, CodeDigitalAddress, CodeStreetAddress, CodeDigitalAddress,
                                    "" + CodeLatitude, "" + CodeLongitude, CodeDistrict, CodeRegion, CodePostCode, "false",
                                    CodeCountry, CodeUniversalAddress, CodeArea, "" + CodeAccuracy, AddressTimeStamp);

                            // Posted after the local insert, so a subscriber that reloads saved
                            // addresses already sees the new row.
                            EventsBuss.PostMsgToFragment PostMsg = new EventsBuss.PostMsgToFragment("loadSavedAddress");
                            GlobalBus.getsBus().post(PostMsg);


                            // Every user keeps the local copy; only registered users also send it
                            // to the server.
                            if (Utils.isUserRegistered(getActivity())) {
                                Map<String, String> params = new HashMap<>();
                                params.put("Action", "SaveAddress");
                                params.put("msisdn", Utils.getUserTelephone(getActivity()));
                                params.put("deviceid", Utils.getDeviceID(getActivity()));
                                params.put("title", locationTitle);
                                params.put("address", CodeStreetAddress);
                                params.put("address_code", CodeDigitalAddress);
                                params.put("LatLong", CodeLatLon);
                                params.put("area", CodeArea);
                                params.put("country", CodeCountry);
                                params.put("worldaddress", CodeUniversalAddress);
                                params.put("postcode", CodePostCode);
                                params.put("accuracy", "" + CodeAccuracy);
                                params.put("region", CodeRegion);
                                params.put("district", CodeDistrict);
                                params.put("verified", "false");
                                params.put("timestamp", AddressTimeStamp);

                                // Both callbacks are empty, so the toast below appears as soon as
                                // the request is issued, whatever the server replies.
                                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                                    @Override
                                    public void onResponse(String res) {

                                    }

                                    @Override
                                    public void onError(boolean hasError, String errorMessage) {
                                    }
                                });

                                Toast.makeText(getActivity(), getString(R.string.location_saved_saved), Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(getActivity(), getString(R.string.notregisteredprompt_when_saveaddress), Toast.LENGTH_LONG).show();
                            }
                            AsaaseLog.write(getContext(), Const.MapPageSaveLocationOkay);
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
                } else {
                    Utils.ShowMsgBox(getActivity(), getString(R.string.no_location_found_title), getString(R.string.no_location_found_prompt));
                }
            }
        });

        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_digital), "digitaladdress");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_postcode), "postcode");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_street), "street");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_area), "area");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_district), "district");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_region), "region");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_universal), "universal");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_country), "country");
        setAddressItemLongClick((LinearLayout) RootView.findViewById(R.id.address_latlon), "latlon");

        if (Utils.isUserRegistered(getActivity()) && !isAddressSynced) {
            syncAddress();
        }


        return RootView;
    }

    /**
     * Downloads the user's saved addresses and inserts those whose decoded digital address is not
     * yet in SQLite, so repeated syncs add no duplicates. onCreateView calls this for registered
     * users until this instance has had one response.
     */
    public void syncAddress() {
        apiReq = new AsaaseApi(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("Action", "GetUserAddress");
        params.put("MSISDN", Utils.getUserTelephone(getActivity()));
        params.put("DeviceID", Utils.getDeviceID(getActivity()));

        apiReq.postEncrypted(params, new AsaaseApiResponse() {
            @Override
            public void onResponse(String res) {
                // The flag is set on any response, including one that later fails to parse, so a
                // parse failure does not cause a retry from this instance.
                isAddressSynced = true;
                SQLiteHandler DBUtil = new SQLiteHandler(getActivity());
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(res);
                    JSONArray Locations = jsonObj.getJSONArray("Table");
                    // A JSONException on any row ends the whole loop. Rows inserted before it
                    // stay, and the "loadSavedAddress" event below is then not posted.
                    for (int i = 0; i < Locations.length(); i++) {
                        JSONObject LocObj = Locations.getJSONObject(i);
                        String LocationGPea = decode(LocObj.getString("DigitalAddress"));
                        if (!DBUtil.hasLocation(LocationGPea)) {
                            // LatLong holds one "lat,lon" string. For example, "5.6,-0.2" becomes
                            // "5.6" and "-0.2", which are stored as text without parsing.
                            String[] setLatLon = decode(LocObj.getString("LatLong")).split(",");
                            String Latitude = setLatLon[0];
                            String Longitude = setLatLon[1];
                            String StreetName = decode(LocObj.getString("StreetName"));
                            String Region = decode(LocObj.getString("Region"));
                            String Verified = decode(LocObj.getString("Verified"));
                            String AddressTitle = decode(LocObj.getString("AddressTitle"));
                            String PostCode = decode(LocObj.getString("PostCode"));
                            String District = decode(LocObj.getString("District"));
                            String AddressTimeStamp = decode(LocObj.getString("SavedDate"));
                            String Area = "";
                            String WorldAddress = "";
                            String Country = "";
                            // Area, WorldAddress, Accuracy and Country are optional and default to
                            // "". The other keys are read with getString, which throws a
                            // JSONException when a key is absent.
                            if (LocObj.has("Area")) {
                                Area = decode(LocObj.getString("Area"));
                            }
                            if (LocObj.has("WorldAddress")) {
                                WorldAddress = decode(LocObj.getString("WorldAddress"));
                            }
                            String AddressAccuracy = "";
                            if (LocObj.has("Accuracy")) {
                                AddressAccuracy = decode(LocObj.getString("Accuracy"));
                            }
                            if (LocObj.has("Country")) {
                                Country = decode(LocObj.getString("Country"));
                            }
                            DBUtil.addLocation(AddressTitle, LocationGPea, StreetName, LocationGPea,
                                    Latitude, Longitude, District, Region, PostCode, Verified,
                                    Country, WorldAddress, Area, AddressAccuracy, AddressTimeStamp);
                        }
                    }

                    EventsBuss.PostMsgToFragment PostMsg = new EventsBuss.PostMsgToFragment("loadSavedAddress");
                    GlobalBus.getsBus().post(PostMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(boolean hasError, String errorMessage) {

            }
        });
    }

    /**
     * Decodes percent-encoded text from the server and returns the input unchanged in meaning when
     * it contains stray '%' or '+' characters.
     */
    public static String decode(String coded) {
        String decoded = coded;

        try {
            // escape stray '%' and keep literal '+' so URLDecoder does not fail or turn them into spaces
            decoded = decoded.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            decoded = decoded.replaceAll("\\+", "%2B");
            decoded = URLDecoder.decode(decoded, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decoded;

    }

    /**
     * A long press on one address row offers to copy its value or view it on a map. mapData names
     * which Code* field the row shows and is also the key passed to the map screens.
     */
    private void setAddressItemLongClick(final LinearLayout layout, final String mapData) {
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] optionItems = {getString(R.string.copy_data), getString(R.string.view_on_map)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(optionItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String DataToCopy = "";
                        // The field is read when an option is chosen, not when the listener is
                        // set, so the copy matches the address shown at that moment. A key not
                        // listed here copies "".
                        switch (mapData) {
                            case "digitaladdress":
                                DataToCopy = CodeDigitalAddress;
                                break;
                            case "postcode":
                                DataToCopy = CodePostCode;
                                break;
                            case "street":
                                DataToCopy = CodeStreetAddress;
                                break;
                            case "area":
                                DataToCopy = CodeArea;
                                break;
                            case "district":
                                DataToCopy = CodeDistrict;
                                break;
                            case "region":
                                DataToCopy = CodeRegion;
                                break;
                            case "country":
                                DataToCopy = CodeCountry;
                                break;
                            case "universal":
                                DataToCopy = CodeUniversalAddress;
                                break;
                            case "latlon":
                                DataToCopy = CodeLatLon;
                                break;
                        }
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip label is the field key, and the clip text is that field's
                            // current value.
                            ClipData clip = ClipData.newPlainText(mapData, DataToCopy);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getString(R.string.datacopied), Toast.LENGTH_SHORT).show();
                            AsaaseLog.write(getContext(), Const.GPSViewCopyData);
                        } else {
                            AsaaseLog.write(getContext(), Const.GPSViewViewOnMap);
                            String[] mapOptionItems = {getString(R.string.openstreetmap), getString(R.string.googlemap)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.choose_map);
                            builder.setItems(mapOptionItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        Bundle b = new Bundle();
                                        // Only the field key goes into "mapdata", not its value.
                                        // Both map activities receive the same bundle.
                                        b.putString("mapdata", mapData);
                                        Intent intent = new Intent(getActivity(), MapActivity.class);
                                        intent.putExtras(b);
                                        startActivity(intent);
                                        AsaaseLog.write(getContext(), Const.GPSViewMapOpenStreet);
                                    } else {
                                        Bundle b = new Bundle();
                                        b.putString("mapdata", mapData);
                                        Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
                                        intent.putExtras(b);
                                        startActivity(intent);
                                        AsaaseLog.write(getContext(), Const.GPSViewMapGoogle);
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * Resolves the search box text in one of three ways. A "lat,lon" pair goes to the coordinate
     * lookup. A code-like string is first looked up in the spatial database. Anything else, and
     * any code with no local match, goes to the server GetLocation action.
     */
    private void searchAddress() {
        SearchAddressCode = inputSearchAddress.getText().toString();
        SearchAddressCode = SearchAddressCode.trim();
        Utils.hideKeyboardFrom(getActivity(), inputSearchAddress);

        // Example: "5.6, -0.2" loses its spaces and parses to 5.6 and -0.2, which are looked up
        // with accuracy 2. If either part fails to parse, as in "Main St, Town", or only one part
        // remains, as in "5.6,", the exception is caught and the text falls through to the text
        // search.
        boolean isGeoCode = SearchAddressCode.contains(",");
        if (isGeoCode) {
            try {
                String[] geoParts = SearchAddressCode.replace(" ", "").split(",");
                String Latitude = geoParts[0];
                String Longitude = geoParts[1];
                Double setLatitude = Double.parseDouble(Latitude);
                Double setLongitude = Double.parseDouble(Longitude);
                isAddressGenerated = false;
                StartCallAsaaseGetAddress(setLatitude, setLongitude, 2);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!SearchAddressCode.isEmpty()) {
            // Example: "ab-123 4567" becomes "AB1234567": length 9, and the part after the sixth
            // character, "567", is all digits, so the spatial database is queried by code. Only
            // lengths 9 to 14 qualify, and an empty result still falls back to the server.
            String matchSearchAddress = SearchAddressCode.toUpperCase().replace("-", "").replace(" ", "");
            boolean searchDb = true;
            int addressLength = matchSearchAddress.length();
            if (addressLength > 6) {
                String lastChars = matchSearchAddress.substring(6);
                boolean numericValue = TextUtils.isDigitsOnly(lastChars);
                if (addressLength > 8 && addressLength < 15 && numericValue) {
                    HashMap<String, String> Place = SpatialDBUtil.getLocationByCode(matchSearchAddress);
                    if (!Place.isEmpty()) {
                        setLocationFromDB(Place);
                        searchDb = false;
                    }
                }
            }
            if (searchDb) {
                // The dialog cannot be cancelled by the user; only onResponse or onError dismisses
                // it.
                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.getting_location_information));
                pd.show();

                Map<String, String> params = new HashMap<>();
                params.put("Action", "GetLocation");
                params.put("GPSName", SearchAddressCode);
                // A searched address did not come from the device position, so the accuracy
                // display is suppressed for it.
                isAddressGenerated = false;
                apiReq.postEncrypted(params, new AsaaseApiResponse() {
                    @Override
                    public void onResponse(String res) {
                        pd.dismiss();
                        LocationRequestView.setVisibility(View.GONE);
                        // The reply shape is chosen by substring. Text containing "CenterLatitude"
                        // is read as one resolved code under "Table". Otherwise text containing
                        // "results" is read as a list of places. Anything else means no location
                        // was found.
                        if (res.contains("CenterLatitude")) {
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(res);
                                JSONArray LocationDetails = jsonObj.getJSONArray("Table");
                                JSONObject LocObj = LocationDetails.getJSONObject(0);
                                // The coordinates are taken only when the row has "GPSName";
                                // otherwise they stay null. CodeAccuracy is not touched here and
                                // keeps the previous address's value.
                                CodeLatitude = null;
                                if (LocObj.has("GPSName")) {
                                    CodeLatitude = LocObj.getDouble("CenterLatitude");
                                }
                                CodeLongitude = null;
                                if (LocObj.has("GPSName")) {
                                    CodeLongitude = LocObj.getDouble("CenterLongitude");
                                }

                                //codelatlon
                                CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);

                                //codedigitaladdress
                                CodeDigitalAddress = "";
                                if (LocObj.has("GPSName")) {
                                    CodeDigitalAddress = LocObj.getString("GPSName");
                                }

                                //codestreet
                                CodeStreetAddress = "";
                                if (LocObj.has("Street")) {
                                    CodeStreetAddress = LocObj.getString("Street");
                                }

                                //coderegion
                                CodeRegion = "";
                                if (LocObj.has("Region")) {
                                    CodeRegion = LocObj.getString("Region");
                                }

                                //codedistrict
                                CodeDistrict = "";
                                if (LocObj.has("District")) {
                                    CodeDistrict = LocObj.getString("District");
                                }
                                CodeArea = "";
                                if (LocObj.has("Area")) {
                                    CodeArea = LocObj.getString("Area");
                                }

                                //codepostcode
                                CodePostCode = "";
                                if (LocObj.has("PostCode")) {
                                    CodePostCode = LocObj.getString("PostCode");
                                }
                                //codecountry
                                CodeCountry = "";
                                if (LocObj.has("Country")) {
                                    CodeCountry = LocObj.getString("Country");
                                }

                                //codeuniversal
                                CodeUniversalAddress = "";
                                if (LocObj.has("WorldAddress")) {
                                    CodeUniversalAddress = LocObj.getString("WorldAddress");
                                }

                                // The order matters: persist first, then announce. The
                                // "LocSyncAddress" handler reloads the fields from shared
                                // preferences, so swapping these two calls would redraw the labels
                                // from the previous address.
                                SetCurrentAddressFromRequest();
                                sendMessageToMapView();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error getting address information", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if(res.contains("results"))
                        {
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(res);
                                JSONArray ResultsArray = jsonObj.getJSONArray("results");

                                int Length = ResultsArray.length();
                                if(Length > 0) {
                                    List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
                                    placeSearchContainer.setVisibility(View.VISIBLE);
                                    // Cleared before filling so that index i of this list always
                                    // matches row i of the new adapter.
                                    searchResultCoordinates.clear();
                                    for (int i = 0; i < ResultsArray.length(); i++) {

                                        HashMap<String, String> map = new HashMap<String, String>();
                                        String name = "";
                                        String address = "";
                                        // A result without "geometry" keeps 0.0, 0.0 and still
                                        // gets its own row.
                                        Double lat = 0.0, lon = 0.0;
                                        // The map is added to the list before its entries are put.
                                        // The list holds the same object, so the entries put
                                        // further down still show in the row.
                                        fillMaps.add(map);
                                        JSONObject LocObj = ResultsArray.getJSONObject(i);
                                        if (LocObj.has("formatted_address")) {
                                            address = LocObj.getString("formatted_address");
                                        }
                                        if (LocObj.has("name")) {
                                            name = LocObj.getString("name");
                                        }
                                        if (LocObj.has("geometry")) {
                                            JSONObject geoEntry = LocObj.getJSONObject("geometry");
                                            JSONObject geoLoc = geoEntry.getJSONObject("location");
                                            lat = geoLoc.getDouble("lat");
                                            lon = geoLoc.getDouble("lng");
                                        }
                                        map.put("listview_title", name);
                                        map.put("listview_discription", address);
                                        HashMap<String, Double> GetCoordinates = new HashMap<String, Double>();
                                        GetCoordinates.put("lon", lon);
                                        GetCoordinates.put("lat", lat);
                                        searchResultCoordinates.add(GetCoordinates);
                                    }
                                    String[] from = {"listview_title", "listview_discription"};
                                    int[] to = {R.id.listview_item_title, R.id.listview_item_short_description};
                                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.labelvaluelistview, from, to);
                                    searchListView.setAdapter(adapter);
                                    searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            placeSearchContainer.setVisibility(View.GONE);

                                            //Get the correct coordinates for index
                                            HashMap<String, Double> currentObject = searchResultCoordinates.get(position);
                                            // The row position indexes the parallel coordinate
                                            // list. Accuracy 0 means a server lookup stores -2,
                                            // and a database hit uses the live accuracy if one
                                            // exists.
                                            CodeLatitude = currentObject.get("lat");
                                            CodeLongitude = currentObject.get("lon");
                                            CodeAccuracy = 0;
                                            // Resetting the flag means this pick is not skipped by
                                            // callAsaaseGetAddress's isMakingRequest check, even
                                            // while an earlier request is still marked as pending.
                                            isMakingRequest = false;
                                            StartCallAsaaseGetAddress(CodeLatitude, CodeLongitude, CodeAccuracy);
                                        }
                                    });
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), getString(R.string.record_not_found), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.error_getting_address_information), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_location_available), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(boolean hasError, String errorMessage) {
                        pd.dismiss();
                        isMakingRequest = false;
                        LocationRequestView.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.error_getting_address_information), Toast.LENGTH_LONG).show();
                    }
                });
            }


        } else {
            Toast.makeText(getActivity(), getString(R.string.enter_a_valid_address), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the shown address from a spatial database row with the keys GPSName, Latitude,
     * Longitude, PostCode, Region and District. Street and area are cleared here and filled by the
     * silent server request at the end. Latitude and Longitude go through parseDouble, which
     * throws on an absent or non-numeric value.
     */
    public void setLocationFromDB(HashMap<String, String> Place) {
        LocationRequestView.setVisibility(View.GONE);
        CodeDigitalAddress = Place.get("GPSName");
        CodeLatitude = Double.parseDouble(Place.get("Latitude"));
        CodeLongitude = Double.parseDouble(Place.get("Longitude"));
        CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);
        // Example: a live CurrentAccuracy of 12 is kept as 12. With no fix yet (0), the value
        // becomes -2, which updateAddressControls treats as no accuracy.
        CodeAccuracy = (CurrentAccuracy >= 1) ? CurrentAccuracy : -2;
        CodePostCode = Place.get("PostCode");
        CodeRegion = Place.get("Region");
        CodeDistrict = Place.get("District");
        CodeArea = "";
        // The universal address is the digital address with a fixed "GH-" prefix. The country
        // comes from Utils.getUserCountry, not from the database row.
        CodeUniversalAddress = "GH-" + CodeDigitalAddress;
        CodeCountry = Utils.getUserCountry(getActivity());
        CodeStreetAddress = "";
        SetCurrentAddressFromRequest();
        sendMessageToMapView();

        // This request shows no dialog and overwrites only street and area. It is skipped when
        // isMakingRequest is already true, and then those two fields stay empty.
        callAsaaseGetAddressSilent(CodeLatitude, CodeLongitude);
    }

    /**
     * Runs callAsaaseGetAddress on a new thread, so its spatial database query happens off the UI
     * thread. Every view change inside that method goes through runOnUiThread.
     */
    private void StartCallAsaaseGetAddress(final Double latitude, final Double longitude, final int accuracy) {
        new Thread(() -> callAsaaseGetAddress(latitude, longitude, accuracy)).start();
    }

    /**
     * Asks the server for the name at these coordinates without a progress dialog and takes only
     * Street and Area from the first row, keeping the other Code* fields. It does nothing while
     * another request is marked in flight; onResponse and onError both clear the flag.
     */
    public void callAsaaseGetAddressSilent(final Double latitude, final Double longitude) {
        if (!isMakingRequest) {
            isMakingRequest = true;
            Map<String, String> params = new HashMap<>();
            params.put("Action", "GetGPSName");
            params.put("Lati", "" + latitude);
            params.put("Longi", "" + longitude);

            apiReq.postEncrypted(params, new AsaaseApiResponse() {
                @Override
                public void onResponse(String res) {
                    isMakingRequest = false;
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(res);
                        JSONArray LocationDetails = jsonObj.getJSONArray("Table");
                        JSONObject LocObj = LocationDetails.getJSONObject(0);
                        // The coordinates come from the arguments, not from the reply, so the
                        // shown position is exactly the one that was asked about.
                        CodeLatitude = latitude;
                        CodeLongitude = longitude;

                        //codelatlon
                        CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);

                        //codestreet
                        CodeStreetAddress = "";
                        if (LocObj.has("Street")) {
                            CodeStreetAddress = LocObj.getString("Street");
                        }

                        //codearea
                        CodeArea = "";
                        if (LocObj.has("Area")) {
                            CodeArea = LocObj.getString("Area");
                        }

                        SetCurrentAddressFromRequest();
                        sendMessageToMapView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(boolean hasError, String errorMessage) {
                    isMakingRequest = false;
                }
            });
        }
    }

    /**
     * Shows the request panel and starts updates from each enabled provider into the shared
     * mLocationListener. With no provider enabled, it shows a message instead. With neither fine
     * nor coarse permission granted, it returns without requesting updates and leaves the panel
     * visible.
     */
    private void getCurrentLocation() {
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationRequestView.setVisibility(View.VISIBLE);
        if (!isGPSEnabled && !isNetworkEnabled) {
            Utils.ShowMsgBox(getActivity(), "", getString(R.string.gps_not_enabled));
        } else {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Both providers can be registered at once. Their fixes reach the same listener, so
            // the panel and the User* fields reflect the latest fix from either provider.
            if (isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        LOCATION_UPDATE_MIN_TIME,
                        LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
            }
            if (isGPSEnabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_MIN_TIME,
                        LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
            }
        }
    }

    /**
     * Receives every fix requested by getCurrentLocation. It updates the request panel, the live
     * User* coordinates and CurrentAccuracy, and fires the pending lookup once the fix is good
     * enough.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            TextView LabelAccuracy = (TextView) RootView.findViewById(R.id.locationrequestgpsaccuracy);
            TextView LabelLatLng = (TextView) RootView.findViewById(R.id.locationrequestgpscoordinates);
            ImageView LocationStatusImg = (ImageView) RootView.findViewById(R.id.locationrequesticonimage);
            if (location != null) {
                CodeLatLon = String.format("%f,%f", location.getLatitude(), location.getLongitude());
                LabelLatLng.setText(CodeLatLon);
                // getAccuracy is a radius in meters, rounded and reduced by 10, with a floor of 3.
                // Examples: 27.6 m gives 18, which is green at 56%; 8 m gives -2, raised to 3,
                // which shows 100%; 45 m gives 35, which is red and disables the Okay button.
                CurrentAccuracy = Math.round(location.getAccuracy()) - 10;
                CurrentAccuracy = Math.max(3, CurrentAccuracy);
                LabelAccuracy.setText(getAccuracyInPercent(CurrentAccuracy) + "%");
                UserLatitude = location.getLatitude();
                UserLongitude = location.getLongitude();
                if (CurrentAccuracy > 30) {
                    LocationStatusImg.setColorFilter(Color.rgb(200, 0, 0));
                    btnOkayRequestView.setEnabled(false);
                    btnOkayRequestView.setBackgroundResource(R.drawable.buttondisabled);
                } else if (CurrentAccuracy > 20) {
                    LocationStatusImg.setColorFilter(Color.rgb(240, 165, 0));
                    btnOkayRequestView.setEnabled(true);
                    btnOkayRequestView.setBackgroundResource(R.drawable.buttonsuccess);
                } else {
                    LocationStatusImg.setColorFilter(Color.rgb(25, 205, 20));
                    btnOkayRequestView.setEnabled(true);
                    btnOkayRequestView.setBackgroundResource(R.drawable.buttonsuccess);
                    // The flag is cleared before the thread starts, so one button press yields at
                    // most one automatic lookup. Later fixes only update the panel.
                    if (shouldMakeRequest) {
                        shouldMakeRequest = false;
                        isAddressGenerated = true;
                        StartCallAsaaseGetAddress(UserLatitude, UserLongitude, CurrentAccuracy);
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener here and in onPause stops updates whenever the fragment leaves the
        // foreground. They resume only when getCurrentLocation runs again from the button.
        mLocationManager.removeUpdates(mLocationListener);
        GlobalBus.getsBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Writes the shown address, the last live fix and isAddressGenerated under the Const keys that
     * getAddresses reads back. CodeUniversalAddress is not written. A null Double is stored as the
     * text "null".
     */
    private void SetCurrentAddressFromRequest() {
        AppSharedPreferences.put(getActivity(), "" + CodeLatitude, Const.LastLocationLatitude);
        AppSharedPreferences.put(getActivity(), "" + CodeLongitude, Const.LastLocationLongitude);
        AppSharedPreferences.put(getActivity(), CodeAccuracy, Const.LastLocationAccuracy);
        AppSharedPreferences.put(getActivity(), CodeStreetAddress, Const.LastLocationStreetAddress);
        AppSharedPreferences.put(getActivity(), CodeDigitalAddress, Const.LastLocationDigitalAddress);
        AppSharedPreferences.put(getActivity(), CodeArea, Const.LastLocationArea);
        AppSharedPreferences.put(getActivity(), CodeDistrict, Const.LastLocationDistrict);
        AppSharedPreferences.put(getActivity(), CodePostCode, Const.LastLocationPostCode);
        AppSharedPreferences.put(getActivity(), CodeRegion, Const.LastLocationRegion);
        AppSharedPreferences.put(getActivity(), CodeCountry, Const.LastLocationCountry);
        AppSharedPreferences.put(getActivity(), "" + UserLatitude, Const.UserLastLatitude);
        AppSharedPreferences.put(getActivity(), "" + UserLongitude, Const.UserLastLongitude);
        AppSharedPreferences.put(getActivity(), isAddressGenerated.booleanValue(), Const.IsGeneratedAddress);
    }

    @Subscribe
    public void getMessage(EventsBuss.PopulateLocationFragment msg) {
        if (msg.getMessage().equals("setloadaddress")) {
            HashMap<String, String> location = msg.getLocation();
            CodeDigitalAddress = location.get("address");
            String setLat = location.get("latitude");
            String setLon = location.get("longitude");
            CodeLongitude = (setLon != null && !setLon.isEmpty()) ? Double.parseDouble(setLon) : 0.0;
            CodeLatitude = (setLat != null && !setLat.isEmpty()) ? Double.parseDouble(setLat) : 0.0;
            CodeStreetAddress = location.get("street");
            CodeCountry = location.get("country");
            CodeDistrict = location.get("district");
            CodeRegion = location.get("region");
            CodePostCode = location.get("postcode");
            CodeUniversalAddress = location.get("world_address");
            CodeArea = location.get("area");
            String accuracy = location.get("accuracy");
            CodeAccuracy = (accuracy != null && !accuracy.isEmpty()) ? Integer.parseInt(accuracy) : 0;
            isAddressGenerated = false;

            // Unlike the other paths, this uses Double's toString with ", ", giving "5.6, -0.2"
            // rather than the "%f,%f" form "5.600000,-0.200000".
            CodeLatLon = (CodeLatitude + ", " + CodeLongitude);
            updateAddressControls();
            SetCurrentAddressFromRequest();
            EventsBuss.PostMsgToFragment PostMsg = new EventsBuss.PostMsgToFragment("settab");
            GlobalBus.getsBus().post(PostMsg);
        }
    }

    @Subscribe
    public void getMessage(EventsBuss.PostMsgToFragment PostMsg) {
        if (PostMsg.getMessage().equals("LocSyncAddress")) {
            getAddresses();
            updateAddressControls();
        }
    }

    /**
     * Restores the fields with the defaults "0.0", 0, "" and false. A stored "null" makes
     * parseDouble throw; the catch then leaves every field from that point on with its previous
     * value. The universal address is not persisted, so it is rebuilt from the digital address.
     */
    public void getAddresses() {
        try {
            CodeLatitude = Double.parseDouble(AppSharedPreferences.get(getActivity(), "0.0", Const.LastLocationLatitude));
            CodeLongitude = Double.parseDouble(AppSharedPreferences.get(getActivity(), "0.0", Const.LastLocationLongitude));
            CodeAccuracy = AppSharedPreferences.get(getActivity(), 0, Const.LastLocationAccuracy);
            CodeStreetAddress = AppSharedPreferences.get(getActivity(), "", Const.LastLocationStreetAddress);
            CodeDigitalAddress = AppSharedPreferences.get(getActivity(), "", Const.LastLocationDigitalAddress);
            CodeArea = AppSharedPreferences.get(getActivity(), "", Const.LastLocationArea);
            CodeDistrict = AppSharedPreferences.get(getActivity(), "", Const.LastLocationDistrict);
            CodePostCode = AppSharedPreferences.get(getActivity(), "", Const.LastLocationPostCode);
            CodeRegion = AppSharedPreferences.get(getActivity(), "", Const.LastLocationRegion);
            UserLatitude = Double.parseDouble(AppSharedPreferences.get(getActivity(), "0.0", Const.UserLastLatitude));
            UserLongitude = Double.parseDouble(AppSharedPreferences.get(getActivity(), "0.0", Const.UserLastLongitude));
            CodeCountry = AppSharedPreferences.get(getActivity(), "", Const.LastLocationCountry);
            CodeUniversalAddress = CodeDigitalAddress;
            CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);
            isAddressGenerated = AppSharedPreferences.get(getActivity(), false, Const.IsGeneratedAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts two events. This fragment's own subscriber reacts to "LocSyncAddress";
     * "MapSyncAddress" is for other subscribers.
     */
    public void sendMessageToMapView() {
        EventsBuss.PostMsgToFragment PostMsg = new EventsBuss.PostMsgToFragment("LocSyncAddress");
        GlobalBus.getsBus().post(PostMsg);

        EventsBuss.PostMsgToFragment PostMsgMap = new EventsBuss.PostMsgToFragment("MapSyncAddress");
        GlobalBus.getsBus().post(PostMsgMap);
    }

    /**
     * Computes 10 divided by the accuracy, as a percent rounded and capped at 100. Examples: 20
     * gives 50, 15 gives 67, 10 gives 100, and 3 gives 333, which is capped to 100. Callers pass
     * live values of 3 or more, or, from updateAddressControls, only values above 0.
     */
    public int getAccuracyInPercent(int CodeAccuracy) {
        long percent = Math.round(10.0 / CodeAccuracy * 100.0);
        return (int) Math.min(100.0, percent);
    }

    /**
     * Copies the Code* fields into the labels. An accuracy above 20 is colored danger, 11 to 20
     * warning, and 1 to 10 success. A value of 0 or below skips the prompt and keeps the previous
     * colors. When isAddressGenerated is false, the last block clears the text and uses the
     * primary color.
     */
    public void updateAddressControls() {

        labelDigitalAddress.setText(Utils.formatCountryAddress(CodeDigitalAddress));
        labelPostcode.setText(CodePostCode);
        labelStreet.setText(CodeStreetAddress);
        labelDistrict.setText(CodeDistrict);
        labelCountry.setText(CodeCountry);
        labelRegion.setText(CodeRegion);
        labelArea.setText(CodeArea);
        labelUniversalAddress.setText(Utils.formatAddress(CodeUniversalAddress));
        labelLatLon.setText(CodeLatLon);

        if (CodeAccuracy > 0) {
            String accuracyPrompt = String.format(getString(R.string.best_used_accuracy_prompt), getAccuracyInPercent(CodeAccuracy));
            accuracyPrompt += "%";
            labelAccurary.setText(accuracyPrompt);

            if (CodeAccuracy > 20) {
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.danger));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.danger));
            } else if (CodeAccuracy > 10) {
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.warning));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.warning));
            } else {
                locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.success));
                labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.success));
            }
        }
        if (!isAddressGenerated){
            labelAccurary.setText("");
            locationAccuracyIcon.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));
            labelDigitalAddress.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Tries the spatial database first, and a hit goes to setLocationFromDB on the UI thread. A
     * miss sends GetGPSName to the server behind a progress dialog, unless a request is already
     * marked in flight. Callers run this through StartCallAsaaseGetAddress.
     */
    public void callAsaaseGetAddress(final Double latitude, final Double longitude, final int accuracy) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationIsSearchingDb.setVisibility(View.VISIBLE);
                locationAccuracyIcon.setVisibility(View.GONE);
            }
        });
        // The database query runs on the calling thread, which is why callers start this method on
        // a worker thread.
        final HashMap<String, String> LocalLocation = SpatialDBUtil.getLocationByGPS(latitude, longitude);
        if (!LocalLocation.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLocationFromDB(LocalLocation);
                    locationIsSearchingDb.setVisibility(View.GONE);
                    locationAccuracyIcon.setVisibility(View.VISIBLE);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is read and set inside this UI-thread runnable. Its other writers
                    // run on the UI thread, or in request callbacks on whatever thread AsaaseApi
                    // uses.
                    if (!isMakingRequest) {
                        locationIsSearchingDb.setVisibility(View.GONE);
                        locationAccuracyIcon.setVisibility(View.VISIBLE);
                        isMakingRequest = true;
                        // Example: accuracy 18 is kept, the 0 from a list pick becomes -2, and
                        // typed coordinates pass 2 and keep it.
                        CodeAccuracy = (accuracy >= 1) ? accuracy : -2;

                        final ProgressDialog pd = new ProgressDialog(getActivity());
                        pd.setCancelable(false);
                        pd.setMessage(getString(R.string.getting_location_information));
                        pd.show();

                        Map<String, String> params = new HashMap<>();
                        params.put("Action", "GetGPSName");
                        params.put("Lati", "" + String.valueOf(latitude));
                        params.put("Longi", "" + String.valueOf(longitude));

                        apiReq.postEncrypted(params, new AsaaseApiResponse() {
                            @Override
                            public void onResponse(String res) {
                                // The flag is cleared before parsing, so a malformed reply does
                                // not block later lookups.
                                isMakingRequest = false;
                                LocationRequestView.setVisibility(View.GONE);
                                JSONObject jsonObj = null;
                                try {
                                    Log.d("RESponsedee", "onResponse: "+res);
                                    jsonObj = new JSONObject(res);
                                    JSONArray LocationDetails = jsonObj.getJSONArray("Table");
                                    JSONObject LocObj = LocationDetails.getJSONObject(0);
                                    CodeLatitude = latitude;
                                    CodeLongitude = longitude;

                                    //codelatlon
                                    CodeLatLon = String.format("%f,%f", CodeLatitude, CodeLongitude);

                                    //codedigitaladdress
                                    CodeDigitalAddress = "";
                                    if (LocObj.has("GPSName")) {
                                        CodeDigitalAddress = LocObj.getString("GPSName");
                                    }

                                    //codestreet
                                    CodeStreetAddress = "";
                                    if (LocObj.has("Street")) {
                                        CodeStreetAddress = LocObj.getString("Street");
                                    }

                                    //coderegion
                                    CodeRegion = "";
                                    if (LocObj.has("Region")) {
                                        CodeRegion = LocObj.getString("Region");
                                    }

                                    //codedistrict
                                    CodeDistrict = "";
                                    if (LocObj.has("District")) {
                                        CodeDistrict = LocObj.getString("District");
                                    }
                                    CodeArea = "";
                                    if (LocObj.has("Area")) {
                                        CodeArea = LocObj.getString("Area");
                                    }

                                    //codepostcode
                                    CodePostCode = "";
                                    if (LocObj.has("PostCode")) {
                                        CodePostCode = LocObj.getString("PostCode");
                                    }
                                    //codecountry
                                    CodeCountry = "Ghana";
                                    if (LocObj.has("Country")) {
                                        CodeCountry = LocObj.getString("Country");
                                    }

                                    //codeuniversal
                                    CodeUniversalAddress = CodeDigitalAddress;
                                    if (LocObj.has("WorldAddress")) {
                                        CodeUniversalAddress = LocObj.getString("WorldAddress");
                                    }

                                    // Same persist-then-announce order as in searchAddress, so the
                                    // "LocSyncAddress" reload reads the new values.
                                    SetCurrentAddressFromRequest();
                                    sendMessageToMapView();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Error getting address information", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The dialog is dismissed on the success path, the
                                // parse-failure path and in onError.
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }

                            @Override
                            public void onError(boolean hasError, String errorMessage) {
                                pd.dismiss();
                                isMakingRequest = false;
                                LocationRequestView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }
    }
}
