/*
 * Drives the sign-in flow under Robolectric from the splash screen through language choice,
 * telephone entry, SMS code confirmation and name entry to the main screen, checking each step
 * against a local ApiServer. Tests start the server and the first launch through the AppRunner
 * helpers, then read results back from shared preferences, started-activity intents and on-screen
 * text. Screens are reached either by following the intent the previous screen started or by
 * building the activity directly after seeding preferences, so a test can begin partway through
 * the flow.
 */
package com.belrerix.vokacom;

import static com.belrerix.vokacom.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** From the launcher to a logged-in main screen, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {


    @Test
    public void firstLaunchExchangesKeysAndOpensChooseLanguage() throws Exception {
        ApiServer server = server();
        firstLaunch();
        // The stored API address is the server's base URL with "/api" appended, and the API key
        // saved alongside it must be exactly 16 characters long.
        assertEquals(server.url() + "/api", pref(Const.APIURL));
        assertEquals(16, pref(Const.APIKey).length());
        assertFalse(pref(Const.APIAndroidKey).isEmpty());
    }

    @Test
    public void unreachableServerShowsRetryPromptAndTryAgainRunsTheExchange() throws Exception {
        ApiServer server = server();
        grantLocation();
        // Port 1 on the loopback address normally has no listener, so the first data fetch fails
        // and the splash screen must show its retry dialog rather than start another screen.
        Const.ApiDataUrl = "http://127.0.0.1:1/GetAPIData.aspx";
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        assertTrue(waitFor(() -> dialog() != null && screen(splash).contains("Unable to fetch required data.")));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Pointing the splash screen's own URL field back at the live server lets the retry
        // succeed once it is pressed.
        splash.apiurlString = server.url() + "/GetAPIData.aspx";
        // A refused second request offers the retry too.
        android.app.Dialog first = dialog();
        splash.SetRSAEncryption("refused");
        // Holding the first dialog lets this wait require a newly shown dialog, rather than
        // matching the one still on screen from the first failure.
        assertTrue(waitFor(() -> dialog() != null && dialog() != first && screen(splash).contains("Unable to fetch required data.")));
        // The positive button reruns the exchange against the live server, which leads on to
        // ChooseLanguage.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ChooseLanguage.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void returningUserGoesToMainActivityWithDeepLinkAddress() throws Exception {
        firstLaunch();
        // Marking the user as logged in after the first launch sends the splash screen straight to
        // MainActivity, and the link's da parameter must arrive unchanged as the address extra.
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), true, Const.UserLogin);
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.addressmap.example/map?da=GA5430841"));
        SplashPage splash = Robolectric.buildActivity(SplashPage.class, link).setup().get();
        Intent next = nextScreen(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GA5430841", next.getStringExtra("address"));
    }

    @Test
    public void chooseLanguageStoresCountryAndLanguage() throws Exception {
        ChooseLanguage choose = firstLaunch();
        ListView list = choose.findViewById(R.id.CountryListView);
        // Clicking position 1 of the country list stores that row's country name, country code and
        // language code together before telephone login opens.
        shadowOf(list).performItemClick(1);
        assertEquals("Equatorial Guinea", pref(Const.UserCountry));
        assertEquals("eq", pref(Const.UserCountryCode));
        assertEquals("es", pref(Const.UserLanguageCode));
        assertEquals(UserLoginTelephone.class.getName(), nextScreen(choose).getComponent().getClassName());
    }

    @Test
    public void telephoneLoginRequestsSmsCodeAndSkipLeavesUserUnregistered() throws Exception {
        ApiServer server = server();
        firstLaunch();
        UserLoginTelephone login = Robolectric.buildActivity(UserLoginTelephone.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_telephone)).setText("0244000001");
        login.findViewById(R.id.button_send_telephone).performClick();
        // follow turns the started intent into a live ConfirmTelephoneCode; by then the server
        // must have issued a code for the entered number, and the screen's message repeats that
        // number.
        ConfirmTelephoneCode confirm = follow(login, ConfirmTelephoneCode.class);
        assertNotNull(server.smsCode("0244000001"));
        assertTrue(((TextView) confirm.findViewById(R.id.textview_confirm_code_msg)).getText().toString().contains("0244000001"));

        UserLoginTelephone skip = Robolectric.buildActivity(UserLoginTelephone.class).setup().get();
        // Skipping login reaches the main screen without recording a registration, so
        // Utils.isUserRegistered stays false.
        skip.findViewById(R.id.button_skip_login).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(skip).getComponent().getClassName());
        assertFalse(Utils.isUserRegistered(skip));
    }

    /**
     * Opens a fresh telephone login screen, submits the number and returns the confirmation screen
     * it leads to; callers need a running server and a completed first launch.
     */
    private static ConfirmTelephoneCode requestCode(String telephone) {
        UserLoginTelephone login = Robolectric.buildActivity(UserLoginTelephone.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_telephone)).setText(telephone);
        login.findViewById(R.id.button_send_telephone).performClick();
        return follow(login, ConfirmTelephoneCode.class);
    }

    /**
     * Types the code and presses verify; any server check happens afterwards, so callers wait for
     * its outcome.
     */
    private static void enterCode(ConfirmTelephoneCode confirm, String code) {
        ((EditText) confirm.findViewById(R.id.editText_confirm_code)).setText(code);
        confirm.findViewById(R.id.button_verify_code).performClick();
    }

    @Test
    public void confirmCodeRefusesWrongCodesAndOpensUserLoginWithKnownNames() throws Exception {
        ApiServer server = server();
        firstLaunch();
        ConfirmTelephoneCode confirm = requestCode("0244000002");

        enterCode(confirm, "12");
        // A two-digit code is refused at once, without waiting, so this rejection shows before any
        // server reply is needed.
        assertTrue(screen(confirm).contains(confirm.getString(R.string.prompt_code_verification_fail)));
        String right = server.smsCode("0244000002");
        // The wrong code is chosen to differ from the real one: 1111 when the server issued 0000,
        // otherwise 0000, so the server's invalid-code reply is always reached.
        enterCode(confirm, right.equals("0000") ? "1111" : "0000");
        assertTrue(waitFor(() -> screen(confirm).contains(confirm.getString(R.string.invalid_code_msg_prompt))));

        enterCode(confirm, right);
        UserLogin userLogin = follow(confirm, UserLogin.class);
        // A first-time number opens the name form with an empty first name.
        assertEquals("", ((EditText) userLogin.findViewById(R.id.editText_first_name)).getText().toString());
        ((EditText) userLogin.findViewById(R.id.editText_first_name)).setText("Kofi");
        ((EditText) userLogin.findViewById(R.id.editText_last_name)).setText("Boateng");
        userLogin.findViewById(R.id.button_user_login).performClick();
        // This name submission is what the second confirmation below must return for the same
        // telephone.
        nextScreen(userLogin);

        // A returning user gets the names given before.
        ConfirmTelephoneCode again = Robolectric.buildActivity(ConfirmTelephoneCode.class).setup().get();
        enterCode(again, right);
        Intent next = nextScreen(again);
        assertEquals("Kofi", next.getStringExtra("FirstName"));
        assertEquals("Boateng", next.getStringExtra("LastName"));
    }

    @Test
    public void resendWithinAMinuteIsRefusedWithTheServersMessage() throws Exception {
        firstLaunch();
        ConfirmTelephoneCode confirm = requestCode("0244000003");
        // Asking for a new code right after the first request is refused, and the server's own
        // wait message is shown on the confirmation screen.
        confirm.findViewById(R.id.button_send_code_again).performClick();
        assertTrue(waitFor(() -> screen(confirm).contains("Please wait a minute")));
    }

    @Test
    public void userLoginStoresNameLogsInAndMainShowsItInTheDrawer() throws Exception {
        firstLaunch();
        // Seeding the telephone lets the name screen open directly without the code steps; the
        // drawer must later show this number.
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), "0244000004", Const.UserTelephone);
        UserLogin userLogin = Robolectric.buildActivity(UserLogin.class).setup().get();
        ((EditText) userLogin.findViewById(R.id.editText_first_name)).setText("Esi");
        ((EditText) userLogin.findViewById(R.id.editText_last_name)).setText("Owusu");
        userLogin.findViewById(R.id.button_user_login).performClick();
        MainActivity main = follow(userLogin, MainActivity.class);
        // The name is stored as first and last name joined by one space, here Esi Owusu, and the
        // drawer header shows the same string.
        assertEquals("Esi Owusu", pref(Const.UserName));
        assertTrue(AppSharedPreferences.get(main, false, Const.UserLogin));
        assertEquals("Esi Owusu", ((TextView) main.findViewById(R.id.active_username_textview)).getText().toString());
        assertEquals("0244000004", ((TextView) main.findViewById(R.id.active_user_telephone_textview)).getText().toString());
    }
}
