/*
 * Hosts the main screen: a three-page ViewPager with tabs (map, GPS view, address book), a side
 * drawer, a toolbar menu, and a bottom navigation bar that is shown only on the second and third
 * pages. onCreate requests fine-location permission, fills the toolbar and drawer from shared
 * preferences, wires the drawer and tab listeners, and subscribes to Firebase Messaging topics
 * built from stored user data. Each bottom-bar action first reloads the last saved start and
 * destination from shared preferences through getCurrentLocation, then opens route choice, Street
 * View, a map picker or a share sheet. Emergency calls from the drawer and from the toolbar both
 * go through placeCall, and an Otto bus message can send the pager back to its first page.
 */
package com.belrerix.vokacom;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.Adapter.MapOptionAdapter;
import com.belrerix.vokacom.application.GlobalBus;
import com.belrerix.vokacom.callapplication.CallingActivityEasyLibPhone;
import com.belrerix.vokacom.fragments.AddressBookFragment;
import com.belrerix.vokacom.fragments.LocationFragment;
import com.belrerix.vokacom.fragments.MapFragment;
import com.belrerix.vokacom.model.EventsBuss;
import com.belrerix.vokacom.objects.MapOptionObject;
import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code passed to requestPermissions in onCreate; onRequestPermissionsResult acts only
     * when it gets this same value back.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    DrawerLayout drawer;
    BottomNavigationView bottomNavigation;
    MapFragment mapFragment;
    /**
     * Current position, parsed by getCurrentLocation from the stored user latitude and longitude;
     * null until a parse succeeds.
     */
    Double StartLat,StartLon;
    /**
     * Destination coordinates, parsed by getCurrentLocation; while either is still null, the
     * bottom bar shows a prompt instead of acting.
     */
    Double DestLat, DestLon;
    /**
     * Holds the navigator-choice dialog built in openNavigationOptionList, so that listeners
     * created before the dialog exists can still cancel it.
     */
    AlertDialog alert;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Icons are indexed by tab position, so their order must match the order of the fragments
     * added in setupViewPager.
     */
    private int[] tabIcons = {R.drawable.ic_globe, R.drawable.ic_pin, R.drawable.ic_map};
    /**
     * Dialed by placeCall: index 0 uses this number, 1 uses PoliceNumber, and any other index uses
     * FireNumber.
     */
    String AmbulanceNumber = "112";
    String PoliceNumber = "113";
    String FireNumber = "112";
    String CurrentVersion = "2021.07.19";
    //User default language
    String SelectedLang = "en";
    /**
     * Empty until getCurrentLocation reads a stored digital address; while it is empty, every
     * bottom-bar action is refused.
     */
    String DigitalAddress = "";
    /**
     * Filled by getCurrentLocation from the last-location preferences; each starts as an empty
     * string.
     */
    String CodeArea = "", CodeDistrict ="", CodePostCode ="",CodeRegion = "",CodeStreetAddress ="", CodeCountry="";
    /**
     * Updated by the page-change listener and read by onBackPressed to decide between returning to
     * page 0 and offering to exit.
     */
    private int currentPage = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister to avoid having invalid references to activity
        GlobalBus.getsBus().unregister(this);
    }

    @Subscribe
    public void getMessage(EventsBuss.PostMsgToFragment postMsgToFragment) {
        if (postMsgToFragment.getMessage().equals("settab")){
            viewPager.setCurrentItem(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Registers the UI context to the bus
        GlobalBus.getsBus().register(this);

        // Location permission is requested only when it is not already granted; a refusal is
        // handled in onRequestPermissionsResult, which closes the activity.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            // Check Permissions Now
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.FOREGROUND_SERVICE
                    },
                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }

        Utils.getUserCountryCode(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String CountryName = Utils.getUserCountry(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon3);
        // Only the subtitle text is changed: a country name containing "Equatorial Guinea" has
        // that part shown in its Spanish form, and every other name passes through unchanged.
        CountryName = CountryName.replace("Equatorial Guinea","Guinea Ecuatorial");
        getSupportActionBar().setSubtitle(CountryName);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottomNavBar);
        // Hidden at start because the pager opens on page 0 (map); onPageSelected shows the bar
        // again for pages 1 and 2.
        bottomNavigation.setVisibility(View.GONE);

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Reloads coordinates and the digital address from preferences on every tap, so
                // each action uses the most recently saved location rather than values from an
                // earlier tap.
                getCurrentLocation();

                // Returning true after the message box still marks the tapped item as handled,
                // even though no action runs.
                if(DestLat == null || DestLon == null || DigitalAddress.isEmpty() ) {
                    Utils.ShowMsgBox(MainActivity.this, getString(R.string.no_address_generated), getString(R.string.get_address_prompt));
                    return true;
                }
                switch (item.getItemId()) {
                    case R.id.nav_route:
                        AsaaseLog.write(getApplicationContext(), Const.GPSViewNavRoute);
                        openNavigationOptionList();
                        break;
                    case R.id.nav_street:
                        // Double concatenation uses Java's decimal form, for example 5.6037 and
                        // -0.187 give "cbll=5.6037,-0.187". The intent is pinned to the Google
                        // Maps package, so it resolves only where that app is installed; elsewhere
                        // a toast says so.
                        Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + DestLat + "," + DestLon );
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        Utils.startMapsApp(MainActivity.this, mapIntent);
                        AsaaseLog.write(getApplicationContext(), Const.GPSViewNavStreetView);
                        break;
                    case R.id.nav_map:
                        // The item order in this list decides the branch below: index 0 opens
                        // MapActivity, and any other index opens GoogleMapsActivity.
                        final String[] mapList = {getString(R.string.openstreetmap), getString(R.string.googlemap)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.choose_map);
                        builder.setItems(mapList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    startActivity(new Intent(MainActivity.this, MapActivity.class));
                                    AsaaseLog.write(getApplicationContext(), Const.GPSViewMapOpenStreet);
                                } else {
                                    startActivity(new Intent(MainActivity.this, GoogleMapsActivity.class));
                                    AsaaseLog.write(getApplicationContext(), Const.GPSViewMapGoogle);
                                }
                            }
                        });
                        builder.show();
                        AsaaseLog.write(getApplicationContext(), Const.GPSViewNavMaps);
                        break;
                    case R.id.nav_share:
                        // This local variable shadows the field of the same name and reads the
                        // stored value directly, so the share text does not depend on the field.
                        String DigitalAddress = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationDigitalAddress);
                        String Address = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationStreetAddress);
                        String MapLink = "https://www.addressmap.example/map?da=" + DigitalAddress;

                        // Builds three lines separated by ";\n": the formatted digital address,
                        // the street address, and a map link that ends with the raw, unformatted
                        // digital address.
                        String ShareAddress = getString(R.string.digital_address) + ": " + Utils.formatAddress(DigitalAddress) + ";\n"
                                + getString(R.string.address) + ": " + Address + ";\n"
                                + getString(R.string.maps) + ": " + MapLink;
                        Intent ShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        ShareIntent.setType("text/plain");
                        ShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.share_digital_Address));
                        ShareIntent.putExtra(Intent.EXTRA_TEXT, ShareAddress);
                        // The chooser lets the user pick any app that accepts plain text; the
                        // subject extra is used only by apps that support one.
                        startActivity(Intent.createChooser(ShareIntent, getString(R.string.share_digital_Address)));
                        AsaaseLog.write(getApplicationContext(), Const.GPSViewNavShare);
                        break;
                }
 		        return true;
            }

        });



        //update menu bar name and phone number
        TextView knowyouraddress = (TextView) findViewById(R.id.knowyouraddress);
        TextView active_username_textview = (TextView) findViewById(R.id.active_username_textview);
        TextView active_user_telephone_textview = (TextView) findViewById(R.id.active_user_telephone_textview);
        String username = AppSharedPreferences.get(this,"",Const.UserName);
        String phone = AppSharedPreferences.get(this,"",Const.UserTelephone);
        active_username_textview.setText(username);
        active_user_telephone_textview.setText(phone);
        //Check if location is tvp location
        if(Utils.isTvpCountry(this)){
            // Regions where isTvpCountry is true get this fixed label in place of the layout's own
            // text.
            knowyouraddress.setText("MyUniversalAddress");
        }

        TextView versionlabel = (TextView) findViewById(R.id.versionlabel);
        versionlabel.setText("Version " + CurrentVersion);
        //set up click on navigation items
        setUpNavigationItemClicks();
        // set up tabs
        setUpTabsActivity();
        StartFireBaseSubscribe();
    }
    //StartFirebaseSubscribe
    private void StartFireBaseSubscribe()
    {
        // A single try block wraps every subscription, so an exception on one topic skips all the
        // topics after it.
        try
        {
            if(Utils.isUserRegistered(this)) {
                // The stored telephone number is used as the topic name exactly as it is stored,
                // without the space removal applied to the location topics below.
                String phone = Utils.getUserTelephone(this);
                //Subscribe User to receive messages over id
                FirebaseMessaging.getInstance().subscribeToTopic(phone);
            }

            String lastLocationArea = AppSharedPreferences.get(this, "", Const.UserLastLocationArea);
            // Location topics drop spaces and lowercase the text; for example "North District"
            // becomes the topic "northdistrict". An empty preference means no subscription for
            // that level.
            if (!lastLocationArea.isEmpty()) {
                lastLocationArea = lastLocationArea.replace(" ", "");
                lastLocationArea = lastLocationArea.toLowerCase();
                //Subscribe User to receive messages over location
                FirebaseMessaging.getInstance().subscribeToTopic(lastLocationArea);
            }

            String code = AppSharedPreferences.get(this, "", Const.UserLastLocationDistrict);
            if (!code.isEmpty()) {
                code = code.replace(" ", "");
                code = code.toLowerCase();
                //Subscribe User to receive messages over location
                FirebaseMessaging.getInstance().subscribeToTopic(code);
            }

            code = AppSharedPreferences.get(this, "", Const.UserLastLocationRegion);
            if (!code.isEmpty()) {
                code = code.replace(" ", "");
                code = code.toLowerCase();
                //Subscribe User to receive messages over location
                FirebaseMessaging.getInstance().subscribeToTopic(code);
            }

            code = AppSharedPreferences.get(this, "", Const.UserLastLocationPostCode);
            if (!code.isEmpty()) {
                code = code.replace(" ", "");
                code = code.toLowerCase();
                //Subscribe User to receive messages over location
                FirebaseMessaging.getInstance().subscribeToTopic(code);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getCurrentLocation() {
        try {
            //Current location
            String currLoclat = AppSharedPreferences.get(this, "", Const.UserLastLatitude);
            String currLoclon = AppSharedPreferences.get(this, "", Const.UserLastLongitude);
            //end location
            String lat = AppSharedPreferences.get(this, "", Const.LastLocationLatitude);
            String lon = AppSharedPreferences.get(this, "", Const.LastLocationLongitude);
            // Read before any parsing, so the digital address is refreshed even when a coordinate
            // parse fails later.
            DigitalAddress = AppSharedPreferences.get(this, "", Const.LastLocationDigitalAddress);
            // Double.parseDouble throws on an empty or non-numeric string. The catch then leaves
            // this field and every later field at its previous value, so a missing current
            // location also leaves DestLat and DestLon unset, and the bottom bar reports that no
            // address exists.
            StartLat = Double.parseDouble(currLoclat);
            StartLon = Double.parseDouble(currLoclon);
            DestLat = Double.parseDouble(lat);
            DestLon = Double.parseDouble(lon);
            // last location address details
            CodeStreetAddress = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationStreetAddress);
            CodeDistrict = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationDistrict);
            CodePostCode = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationPostCode);
            CodeRegion = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationRegion);
            CodeArea = AppSharedPreferences.get(MainActivity.this, "", Const.LastLocationArea);
            SelectedLang = AppSharedPreferences.get(this, "", Const.UserLanguageCode);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    // code to handle navigation items sidebar
    private void setUpNavigationItemClicks() {
        // Every listener below captures these two finals; the lambdas use activity rather than
        // this when they start screens and finish.
        final DrawerLayout drawerLayout = ((DrawerLayout) this.findViewById(R.id.drawer_layout));
        final MainActivity activity = this;
        LinearLayout offlinedownloadlayout = (LinearLayout) findViewById(R.id.offlinedownload);
        offlinedownloadlayout.setOnClickListener(view -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, OfflineDownload.class));
            com.belrerix.vokacom.util.AsaaseLog.write(getApplicationContext(), Const.SideMenuOfflineDownload);
        });

        Button registeraddress = (Button) findViewById(R.id.buttonregisteraddress);
        registeraddress.setOnClickListener(view -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, StartVerification.class));
            com.belrerix.vokacom.util.AsaaseLog.write(getApplicationContext(), Const.SideMenuBtnRegisterAddress);
        });

        LinearLayout ambulanceservice = (LinearLayout) findViewById(R.id.ambulance_service_menu);
        ambulanceservice.setOnClickListener(view -> {
            // Emergency entries keep the drawer open and go through placeCall, which requires a
            // registered user.
            activity.placeCall(0);
            AsaaseLog.write(getApplicationContext(), Const.SideMenuAmbulanceService);
        });

        LinearLayout policeservice = (LinearLayout) findViewById(R.id.police_service_menu);
        policeservice.setOnClickListener(view -> {
            activity.placeCall(1);
            AsaaseLog.write(getApplicationContext(), Const.SideMenuPoliceService);
        });

        LinearLayout fireservice = (LinearLayout) findViewById(R.id.fire_service_menu);
        fireservice.setOnClickListener(view -> {
            activity.placeCall(2);
            AsaaseLog.write(getApplicationContext(), Const.SideMenuFireService);
        });

        LinearLayout postmastermessages = (LinearLayout) findViewById(R.id.postmastermessages);
        postmastermessages.setOnClickListener(view -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, PostMasterBroadcast.class));
            AsaaseLog.write(getApplicationContext(), Const.SideMenuPostMasterMsg);
        });

        // check if TVP is active
        if (Utils.isTvpCountry(this)) {
            TextView emergencylabel = (TextView) findViewById(R.id.emergency_menu_label);
            emergencylabel.setVisibility(View.GONE);
            policeservice.setVisibility(View.GONE);
            ambulanceservice.setVisibility(View.GONE);
            fireservice.setVisibility(View.GONE);
        }

        LinearLayout EnglishLang = (LinearLayout) findViewById(R.id.english_language);
        // Each language entry stores both a code and a display name, restarts from SplashPage, and
        // finishes this activity, so the main screen is rebuilt from scratch.
        EnglishLang.setOnClickListener(view -> {
            AppSharedPreferences.put(activity,"en",Const.UserLanguageCode);
            AppSharedPreferences.put(activity,"English",Const.UserLanguage);
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, SplashPage.class));
            AsaaseLog.write(getApplicationContext(), Const.SideMenuEnglishLang);
            activity.finish();
        });
        LinearLayout SpanishLang = (LinearLayout) findViewById(R.id.spanish_language);
        SpanishLang.setOnClickListener(view -> {
            AppSharedPreferences.put(activity,"es",Const.UserLanguageCode);
            AppSharedPreferences.put(activity,"Spanish",Const.UserLanguage);
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, SplashPage.class));
            AsaaseLog.write(getApplicationContext(), Const.SideMenuSpanishLang);
            activity.finish();
        });
        LinearLayout FrenchLang = (LinearLayout) findViewById(R.id.french_language);
        FrenchLang.setOnClickListener(view -> {
            AppSharedPreferences.put(activity,"fr",Const.UserLanguageCode);
            AppSharedPreferences.put(activity,"French",Const.UserLanguage);
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, SplashPage.class));
            AsaaseLog.write(getApplicationContext(), Const.SideMenuFrenchLang);
            activity.finish();
        });

        LinearLayout helpmenu = (LinearLayout) findViewById(R.id.help_nav_menu);
        helpmenu.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            // The link is Const.webUrl followed by "help?lang=" with the user language code and
            // "&country=" with the user country code. The privacy and terms entries below use the
            // same pattern with a different path.
            Intent webview = new Intent(activity, AppWebView.class);
            webview.putExtra("link",Const.webUrl + "help?lang="+
                    Utils.getUserLanguageCode(activity)+"&country="+Utils.getUserCountryCode(activity));
            webview.putExtra("title", activity.getString(R.string.help));
            AsaaseLog.write(getApplicationContext(), Const.SideMenuHelp);
            activity.startActivity(webview);
        });

        LinearLayout privacypolicymenu = (LinearLayout) findViewById(R.id.privacy_nav_menu);
        privacypolicymenu.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            Intent webview = new Intent(activity, AppWebView.class);
            webview.putExtra("link",Const.webUrl + "privacypolicy?lang="+
                    Utils.getUserLanguageCode(activity)+"&country="+Utils.getUserCountryCode(activity));
            webview.putExtra("title", activity.getString(R.string.privacy_policy));
            activity.startActivity(webview);
            AsaaseLog.write(getApplicationContext(), Const.SideMenuPrivacyPolicy);
        });

        LinearLayout termsandconditionsmenu = (LinearLayout) findViewById(R.id.terms_condition_nav_menu);
        termsandconditionsmenu.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            Intent webview = new Intent(activity, AppWebView.class);
            webview.putExtra("link",Const.webUrl + "termsandconditions?lang="+
                    Utils.getUserLanguageCode(activity)+"&country="+Utils.getUserCountryCode(activity));
            webview.putExtra("title", activity.getString(R.string.terms_condition));
            activity.startActivity(webview);
            AsaaseLog.write(getApplicationContext(), Const.SideMenuTermsAndConditions);
        });

        LinearLayout signoffmenu = (LinearLayout) findViewById(R.id.signoutmenu);
        // Sign-out needs confirmation. Only the positive button wipes every shared preference and
        // restarts at SplashPage; cancel does nothing.
        signoffmenu.setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.sign_out_from_asaase_prompt))
                    .setTitle(activity.getString(R.string.sign_out_from_asaase_title))
                    .setPositiveButton(activity.getString(R.string.sign_out), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(activity, activity.getString(R.string.sign_out_from_asaase_completed), Toast.LENGTH_LONG).show();
                                AppSharedPreferences.clearAll(activity);
                                activity.startActivity(new Intent(activity, SplashPage.class));
                                activity.finish();
                       }
                    }) .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
            builder.show();
            com.belrerix.vokacom.util.AsaaseLog.write(getApplicationContext(), Const.SideMenuSignout);
        });
    }

    private void setUpTabsActivity() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps all fragments alive, so switching tabs does not
        // recreate the map or the lists.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the map and hides the bottom bar; page 1 (GPS view) and any higher
                // page (address book) show it.
                if (position == 0){
                    bottomNavigation.setVisibility(View.GONE);
                    AsaaseLog.write(getApplicationContext(), Const.TabMapView);
                } else if(position == 1) {
                    bottomNavigation.setVisibility(View.VISIBLE);
                    AsaaseLog.write(getApplicationContext(), Const.TabGPSView);
                }else {
                    bottomNavigation.setVisibility(View.VISIBLE);
                    AsaaseLog.write(getApplicationContext(), Const.TabAddressBook);
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The order matters: the adapter must be set before setupWithViewPager creates the tabs,
        // and setupTabIcons needs those tabs to exist.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
    }

    private void setupTabIcons() {
        // getTabAt returns null for a missing index, so exactly three pages must be added in
        // setupViewPager.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    private void setupViewPager(ViewPager viewPager) {
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
        // Stored in a field because onBackPressed asks this fragment whether the app may exit.
        mapFragment = new MapFragment();
        adapter.addFrag(mapFragment, getString(R.string.mapviewtab));
        adapter.addFrag(new LocationFragment(), getString(R.string.tabgpsview));
        adapter.addFrag(new AddressBookFragment(), getString(R.string.address_book));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The map fragment is consulted on every back press that does not close the drawer.
            // Its answer is overridden when another page is showing: back then just returns to the
            // map.
            boolean exitapp = mapFragment.exitApplication();
            if(this.currentPage != 0) {
                exitapp = false;
                this.viewPager.setCurrentItem(0);
            }
            if( exitapp ) {
                // Only the positive button finishes the task; the negative button shares this
                // listener and falls through without any action.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            finishAffinity();
                            finish();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to exist?").setPositiveButton("Exists", dialogClickListener).setNegativeButton("Cancel", dialogClickListener).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // check if TVP is active
        if (Utils.isTvpCountry(this)) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.getMenu().findItem(R.id.menu_send_to_emergency_009).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_message).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send_to_emergency_009) {
            AsaaseLog.write(getApplicationContext(), Const.MenuBarSendEmergency);
            // The order of the dialog items matches placeCall's indices: 0 ambulance, 1 police, 2
            // fire.
            final String[] items = {getString(R.string.ambulance_service), getString(R.string.police_service), getString(R.string.fire_service)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.emergency_service);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    placeCall(which);
                }
            });
            builder.show();
            return true;
        }

        if (item.getItemId() == R.id.menu_message) {
            // A registered user goes to PIN entry if mailbox verification was already requested,
            // otherwise to registration. An unregistered user is reminded to register, and the
            // item then falls through to the super call.
            if (Utils.isUserRegistered(this)) {
                // check if user has requested mailbox verification and
                // redirect user to the appropriate activity
                Boolean HasRequestedMailBoxVerification = AppSharedPreferences.get(this, false, Const.HasRequestedMailBoxVerification);
                if (HasRequestedMailBoxVerification) {
                    // create mailbox
                    startActivity(new Intent(this, MailBoxVerificationPin.class));
                } else {
                    // capture mailbox information
                    startActivity(new Intent(this, StartPostOfficeRegistration.class));
                }
                return true;
            } else {
                Utils.remindUserToRegister(this);
            }
        }
        // Toggles the left drawer from the toolbar button, using the drawer field set in onCreate.
        if (item != null && item.getItemId() == R.id.menu_nav_btn) {
            AsaaseLog.write(getApplicationContext(), Const.MenuBarSideMenu);

            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            } else {
                drawer.openDrawer(Gravity.LEFT);
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }



    public void placeCall(int position) {
        if (Utils.isUserRegistered(this)) {
            String title = "";
            String phone = "";
            int resource = 0;

            // Any position other than 0 or 1 selects the fire service, so the callers' indices 0
            // to 2 cover all three cases.
            if (position == 0) {
                title = "Ambulance Service";
                phone = AmbulanceNumber;
                resource = R.drawable.ic_ambulance_svgrepo_com;
            } else if (position == 1) {
                title = "Police Service";
                phone = PoliceNumber;
                resource = R.drawable.ic_police_svgrepo_com;
            } else {
                title = "Fire Service";
                phone = FireNumber;
                resource = R.drawable.ic_fire_truck_svgrepo_com;
            }
            CallingActivityEasyLibPhone.placeCall(this, phone, title, phone, resource);
        } else {
            Utils.remindUserToRegister(this);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every drawer menu item just closes the drawer; the item id is read but not used to
        // branch.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // result of the location permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {

                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    Toast.makeText(this, getString(R.string.location_permission_denied_msg), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

    }

    public void openNavigationOptionList() {

        ArrayList<MapOptionObject> options = new ArrayList<>();
        // The list order fixes the click handling below: position 0 is the in-app offline
        // navigator, position 1 is Google online navigation.
        options.add(new MapOptionObject(getString(R.string.belrerix_navigator), "Offline navigation", R.drawable.asaaseicon60));
        options.add(new MapOptionObject(getString(R.string.google_navigator), "Online navigation", R.drawable.ic_google_maps_svgrepo_com));

        AlertDialog.Builder Dialogbuilder = new AlertDialog.Builder(this);
        View convertView = this.getLayoutInflater().inflate(R.layout.navigator_listview, null);

        // Set up the buttons
        Dialogbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(alert != null ) {
                    alert.cancel();
                }
            }
        });

        Dialogbuilder.setView(convertView);
        ListView listView = (ListView) convertView.findViewById(R.id.mylistview);
        // The dialog is created before the item listener is attached, so the listener can cancel
        // the stored alert when an item is tapped.
        alert = Dialogbuilder.create();
        alert.setTitle(R.string.choose_navigator);

        listView.setAdapter(new MapOptionAdapter(this, R.layout.navigator_listview_item, options));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alert.cancel();
                // The in-app navigator receives the language and both coordinate pairs as Bundle
                // extras. putDouble unboxes the Double fields, so they must have been parsed by
                // getCurrentLocation.
                if (position == 0) {
                    Bundle b1 = new Bundle();
                    b1.putString("Lang", SelectedLang);
                    b1.putDouble("StartLat", StartLat);
                    b1.putDouble("StartLon", StartLon);
                    b1.putDouble("DestLat", DestLat);
                    b1.putDouble("DestLon", DestLon);
                    Intent NavigatorService = new Intent(MainActivity.this, FamekoActivity.class);
                    NavigatorService.putExtras(b1);
                    startActivity(NavigatorService);
                    AsaaseLog.write(MainActivity.this, Const.MapViewAsaaseNavigator);
                }else{
                    // Like the Street View intent, this is pinned to the Google Maps package and
                    // starts turn-by-turn directions to the destination, for example
                    // "google.navigation:q=5.6037,-0.187".
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + DestLat + "," + DestLon );
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    Utils.startMapsApp(MainActivity.this, mapIntent);
                    AsaaseLog.write(MainActivity.this, Const.MapViewGoogleNavigator);
                }
            }
        });
        alert.show();
    }
}
