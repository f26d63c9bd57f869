/*
 * Covers the remaining screens under Robolectric against a local ApiServer: emergency calls and
 * location sends, address registration, mailbox verification, push messages, offline map
 * downloads, web pages, language switching and sign-out. Most tests seed the last known address
 * and user details in shared preferences, drive a screen through clicks and dialog buttons, then
 * check the requests the server recorded by Action and field values, the next started intent and
 * the text on screen. Unreachable endpoints are simulated by pointing a URL at a closed local
 * port, and Robolectric shadows supply permissions, notifications, the download manager and
 * Firebase topics.
 */
package com.belrerix.vokacom;

import static com.belrerix.vokacom.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrerix.vokacom.callapplication.CallingActivityEasyLibPhone;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.util.Const;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import apiserver.ApiServer;

/** Emergency, registration, mailbox, messages, downloads, pages, language, sign out. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    /**
     * Waits until the server has recorded a request with the given Action whose field key equals
     * value; a request without that field never matches, because value.equals(null) is false.
     */
    private static boolean received(ApiServer server, String action, String key, String value) {
        return waitFor(() -> server.requests.stream().anyMatch(r -> action.equals(r.get("Action")) && value.equals(r.get(key))));
    }

    /**
     * Writes a complete last-known location, digital address and generated flag into preferences;
     * only the accuracy varies, which lets the registration test cross its accuracy check.
     */
    private static void storeLastAddress(int accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        AppSharedPreferences.put(app, "5.5603", Const.LastLocationLatitude);
        AppSharedPreferences.put(app, "-0.2101", Const.LastLocationLongitude);
        AppSharedPreferences.put(app, "GA1234951", Const.LastLocationDigitalAddress);
        AppSharedPreferences.put(app, accuracy, Const.LastLocationAccuracy);
        AppSharedPreferences.put(app, true, Const.IsGeneratedAddress);
    }

    @Test
    public void emergencyCallSendsLocationThenDialsTheService() throws Exception {
        ApiServer server = server();
        MainActivity main = loggedIn("0244000030");
        storeLastAddress(5);
        // Choosing entry 1 from the emergency list starts the calling screen with 113 as the
        // number extra.
        shadowOf(main).clickMenuItem(R.id.menu_send_to_emergency_009);
        pick(1);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals("113", call.getStringExtra("number"));

        // CALL_PHONE is granted before the calling screen opens, so it sends the location and goes
        // on to dial instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallingActivityEasyLibPhone calling = open(CallingActivityEasyLibPhone.class, call);
        // The location report carries the service name as CallType, and after it comes the
        // ACTION_CALL intent for tel:113.
        assertTrue(received(server, "SendEmergency", "CallType", "Police Service"));
        Intent dial = nextScreen(calling);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:113", dial.getDataString());
        // The report's DigitalAddress and lat fields are the values written by storeLastAddress.
        assertTrue(server.requests.stream().anyMatch(r -> "GA1234951".equals(r.get("DigitalAddress")) && "5.5603".equals(r.get("lat"))));
    }

    @Test
    public void callWithoutPermissionIsRefusedAndUnregisteredUserIsReminded() throws Exception {
        server();
        // An anonymous telephone counts as unregistered, so a service button shows a reminder to
        // register instead of starting a call.
        MainActivity main = loggedIn(Const.AnonymousTelephone);
        main.findViewById(R.id.fire_service_menu).performClick();
        assertTrue(screen(main).contains(main.getString(R.string.prompt_register_on_asaase_msg)));

        // With a real number stored, the ambulance button starts the calling screen, which asks
        // for the call permission because none was granted.
        AppSharedPreferences.put(main, "0244000031", Const.UserTelephone);
        main.findViewById(R.id.ambulance_service_menu).performClick();
        CallingActivityEasyLibPhone calling = open(CallingActivityEasyLibPhone.class, shadowOf(main).getNextStartedActivity());
        assertTrue(waitFor(() -> shadowOf(calling).getLastRequestedPermission() != null));
        // Robolectric records the permission request without answering it, so the denial is
        // delivered by calling the result callback directly.
        calling.onRequestPermissionsResult(9, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You don't assign permission.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendLocationConfirmsAndReportsSentOrNotSent() throws Exception {
        ApiServer server = server();
        firstLaunch();
        storeLastAddress(5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendLocationActivity.class)
                .putExtra("service_name", "Ambulance Service").putExtra("service_type", "ambulance");
        SendLocationActivity send = open(SendLocationActivity.class, intent);
        // The stored GA1234951 is shown as GA-123-4951, split after the second and fifth
        // characters.
        assertTrue(screen(send).contains("GA-123-4951 to Ambulance Service"));
        ((EditText) send.findViewById(R.id.location_information)).setText("Two people hurt");
        send.findViewById(R.id.send_location).performClick();
        // Sending asks for confirmation first; the request goes out only after the positive
        // button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(received(server, "SendEmergency", "Msg", "Two people hurt"));
        assertTrue(waitFor(() -> screen(send).contains(send.getString(R.string.sent_completed))));

        // Pointing the API address at a closed local port makes the second send fail and the
        // screen report it as not sent.
        AppSharedPreferences.put(send, "http://127.0.0.1:1/api", Const.APIURL);
        send.findViewById(R.id.send_location).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> screen(send).contains(send.getString(R.string.location_not_sent))));
    }

    @Test
    public void registrationNeedsAnAccurateAddressAndALongEnoughIdThenSendsTheStoredAddress() throws Exception {
        ApiServer server = server();
        loggedIn("0244000032");
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), "lr", Const.UserCountryCode);
        StartVerification start = Robolectric.buildActivity(StartVerification.class).setup().get();
        // The code image follows the stored country code, so "lr" selects R.drawable.codelr.
        assertEquals(R.drawable.codelr, shadowOf(((ImageView) start.findViewById(R.id.codeimg)).getDrawable()).getCreatedFromResId());
        storeLastAddress(12);
        // An accuracy of 12 is refused with a prompt to generate an address first; 6 is accepted
        // below, so the limit lies between those values.
        start.findViewById(R.id.buttonstartverification).performClick();
        assertTrue(screen(start).contains(start.getString(R.string.prompt_generate_address_before_registration)));

        storeLastAddress(6);
        start.findViewById(R.id.buttonstartverification).performClick();
        SelectRegistration register = follow(start, SelectRegistration.class);
        EditText id = register.findViewById(R.id.editText_id_number);
        // Four characters are refused as an invalid id number, while GHA-123456789 passes.
        id.setText("1234");
        register.findViewById(R.id.buttonContinueAddressRegistration).performClick();
        assertTrue(screen(register).contains(register.getString(R.string.prompt_for_invalid_id_number)));
        id.setText("GHA-123456789");
        register.findViewById(R.id.buttonContinueAddressRegistration).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirmation the registration request carries the stored address, longitude and
        // accuracy as strings, and the user returns to the main screen.
        assertTrue(received(server, "RegisterCustomer", "DigitalAddress", "GA1234951"));
        assertTrue(server.requests.stream().anyMatch(r -> "-0.2101".equals(r.get("lon")) && "6".equals(r.get("Accuracy"))));
        assertEquals(MainActivity.class.getName(), nextScreen(register).getComponent().getClassName());
    }

    @Test
    public void mailboxRequestStoresPendingBoxAndTheCodeFromTheBoxCompletesIt() throws Exception {
        ApiServer server = server();
        MainActivity main = loggedIn("0244000033");
        // The message menu opens the mailbox request while no request is pending, and the PIN
        // screen once one is.
        shadowOf(main).clickMenuItem(R.id.menu_message);
        StartPostOfficeRegistration request = follow(main, StartPostOfficeRegistration.class);
        EditText box = request.findViewById(R.id.editTextMailboxnumber);
        box.setText("123");
        request.findViewById(R.id.buttonstartverification).performClick();
        // "123" is rejected as a box number; "P.O. 1234" is accepted and, once confirmed, stored
        // as the pending box.
        assertTrue(screen(request).contains("Invalid Box Number"));
        box.setText("P.O. 1234");
        request.findViewById(R.id.buttonstartverification).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> AppSharedPreferences.get(main, false, Const.HasRequestedMailBoxVerification)));
        assertEquals("P.O. 1234", pref(Const.MailBoxVerificationBoxNumber));

        shadowOf(main).clickMenuItem(R.id.menu_message);
        MailBoxVerificationPin pin = follow(main, MailBoxVerificationPin.class);
        EditText code = pin.findViewById(R.id.editText_mailbox_pin);
        String right = server.boxCode("P.O. 1234");
        // The wrong PIN is chosen to differ from the server's: 1111 if the real one is 0000,
        // otherwise 0000.
        code.setText(right.equals("0000") ? "1111" : "0000");
        pin.findViewById(R.id.button_verify_mailbox_pin).performClick();
        assertTrue(waitFor(() -> screen(pin).contains(pin.getString(R.string.invalid_code_msg_prompt))));
        // A wrong PIN leaves the pending flag set.
        assertTrue(AppSharedPreferences.get(main, false, Const.HasRequestedMailBoxVerification));
        code.setText(right);
        pin.findViewById(R.id.button_verify_mailbox_pin).performClick();
        // The default of true means a missing value still reads as pending, so the wait ends only
        // once the flag is stored as false.
        assertTrue(waitFor(() -> !AppSharedPreferences.get(main, true, Const.HasRequestedMailBoxVerification)));
    }

    @Test
    public void pushMessagesAreStoredNotifiedAndListedNewestFirst() throws Exception {
        FirebaseNotification service = Robolectric.setupService(FirebaseNotification.class);
        Map<String, String> first = new HashMap<>();
        first.put("title", "Holiday");
        first.put("message", "Post offices close at noon.");
        // This message has no timestamp field, so its row shows 0 where the second message shows
        // its timestamp.
        service.onMessageReceived(new RemoteMessage(first, null));
        Map<String, String> second = new HashMap<>();
        second.put("title", "New codes");
        second.put("message", "Weija has new addresses.");
        second.put("timestamp", "2026-12-18 09:00");
        service.onMessageReceived(new RemoteMessage(second, "Weija has new addresses."));
        NotificationManager notifications = (NotificationManager) service.getSystemService(NotificationManager.class);
        // The notification at id 15 must be the latest message, and its channel must be registered
        // with the notification manager.
        android.app.Notification posted = shadowOf(notifications).getNotification(15);
        assertEquals("New codes", posted.extras.getString("android.title"));
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
        // A new token subscribes the device to the news and android topics.
        service.onNewToken("token");
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(java.util.Arrays.asList("news", "android")));

        PostMasterBroadcast list = Robolectric.buildActivity(PostMasterBroadcast.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // Both messages are stored, and the list shows the newer one first.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertTrue(screen(list).contains("New codes | Weija has new addresses. | 2026-12-18 09:00 | Holiday | Post offices close at noon. | 0"));
    }

    @Test
    public void mainSubscribesTheUsersTelephoneAndLastLocationTopics() throws Exception {
        server();
        firstLaunch();
        Application app = RuntimeEnvironment.getApplication();
        AppSharedPreferences.put(app, "0244000034", Const.UserTelephone);
        AppSharedPreferences.put(app, "Weija Junction", Const.UserLastLocationArea);
        AppSharedPreferences.put(app, "Greater Accra", Const.UserLastLocationRegion);
        // Opening the main screen subscribes to topics built from preferences: the telephone as
        // stored, and the area and region in lower case with spaces removed, so Weija Junction
        // becomes weijajunction.
        open(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(java.util.Arrays.asList("0244000034", "weijajunction", "greateraccra")));
    }

    @Test
    public void offlineDownloadEnqueuesARegionAndUnpacksFinishedArchives() throws Exception {
        OfflineDownload download = Robolectric.buildActivity(OfflineDownload.class).setup().get();
        ListView regions = download.findViewById(R.id.offline_listview);
        assertTrue(waitFor(() -> regions.getAdapter() != null));
        // The region list loads asynchronously and must hold 10 regions.
        assertEquals(10, regions.getAdapter().getCount());
        // Clicking the first region enqueues exactly one download of its archive file.
        shadowOf(regions).performItemClick(0);
        DownloadManager manager = (DownloadManager) download.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("https://www.mapdata.example/Offline/gdb.vok", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());

        File archive = new File(download.getExternalFilesDir(null), "gdb.vok");
        // A real zip holding gdb.sqlite is written where the finished download lands, so
        // completion has something to unpack.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("gdb.sqlite"));
            zip.write("region data".getBytes());
        }
        // Ashanti is still being written when Greater Accra completes.
        shadowOf(regions).performItemClick(1);
        // Writing only the two bytes PK leaves a file that is not a complete archive, like one
        // still being written.
        File partial = new File(download.getExternalFilesDir(null), "adb.vok");
        java.nio.file.Files.write(partial.toPath(), "PK".getBytes());
        // Completion of download id 0 must unpack only the finished archive: its gdb.sqlite lands
        // in the app files directory, the archive is deleted, its row gets the ok_48 image and the
        // partial file stays.
        download.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue(waitFor(() -> !archive.exists() && String.valueOf(R.drawable.ok_48).equals(((Map<?, ?>) regions.getAdapter().getItem(0)).get("listview_image"))));
        assertTrue(new File(download.getFilesDir(), "gdb.sqlite").exists());
        assertTrue(partial.exists());
        // Clicking a region whose data is already unpacked shows a toast instead of downloading
        // again.
        shadowOf(regions).performItemClick(0);
        assertEquals("Greater Accra region map data already exist!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensPagesSwitchesLanguageAndSignsOut() throws Exception {
        MainActivity main = loggedIn("0244000035");
        main.findViewById(R.id.privacy_nav_menu).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // Drawer page links are built from Const.webUrl and the page name, with the current
        // language and country as query parameters.
        assertEquals(Const.webUrl + "privacypolicy?lang=en&country=gh", page.getStringExtra("link"));
        AppWebView web = open(AppWebView.class, page);
        // The web screen loads the link extra unchanged and uses the page's name as its title.
        assertEquals(page.getStringExtra("link"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Privacy Policy", web.getSupportActionBar().getTitle());

        // Choosing Spanish stores es, finishes the main screen and starts the splash screen again
        // so the new language takes effect.
        main.findViewById(R.id.spanish_language).performClick();
        assertEquals("es", pref(Const.UserLanguageCode));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        SplashPage relaunched = open(SplashPage.class, splash);
        assertEquals("ge", relaunched.getResources().getConfiguration().locale.getLanguage());

        MainActivity again = open(MainActivity.class, new Intent(main, MainActivity.class));
        // Sign-out needs confirmation; it sets the stored telephone to an empty string, clears the
        // login flag and returns to the splash screen.
        again.findViewById(R.id.signoutmenu).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", pref(Const.UserTelephone));
        assertFalse(AppSharedPreferences.get(again, false, Const.UserLogin));
        assertEquals(SplashPage.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendLocationAndStaffScreensShowTheirLayouts() {
        // Both screens are only inflated and checked for a phrase in their layouts.
        assertTrue(screen(Robolectric.buildActivity(SendLocation.class).setup().get()).contains("emergency service"));
        assertTrue(screen(Robolectric.buildActivity(FamekoPersonelActivity.class).setup().get()).contains("Navigation staff"));
    }
}
