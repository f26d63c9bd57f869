package com.belrerix.vokacom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrerix.vokacom.util.Const;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Runs the app as a user would under Robolectric: the API server from stubs/ with the app's
 * settings pointed at it, granted permissions, the main looper and the network run together, and
 * the screens the app asks for started in turn.
 */
public class AppRunner {
    private static ApiServer server;

    public static ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer("stubs/apiserver/places.csv");
        }
        Const.ApiDataUrl = server.url() + "/GetAPIData.aspx";
        Const.LookupUrl = server.url() + "/jsWebCall.aspx";
        return server;
    }

    /** A first launch: SplashPage's key exchange, ending on ChooseLanguage. */
    public static ChooseLanguage firstLaunch() throws Exception {
        server();
        grantLocation();
        return follow(Robolectric.buildActivity(SplashPage.class).setup().get(), ChooseLanguage.class);
    }

    /** After the key exchange and Ghana chosen, a user who verified the number and gave a name. */
    public static MainActivity loggedIn(String telephone) throws Exception {
        ChooseLanguage choose = firstLaunch();
        shadowOf((android.widget.ListView) choose.findViewById(R.id.CountryListView)).performItemClick(0);
        shadowOf(choose).getNextStartedActivity();
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), telephone, Const.UserTelephone);
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), "Ama Mensah", Const.UserName);
        AppSharedPreferences.put(RuntimeEnvironment.getApplication(), true, Const.UserLogin);
        return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Clicks a dialog's button (DialogInterface.BUTTON_POSITIVE and so on). */
    public static void press(int button) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row i of a list dialog (AlertDialog.Builder.setItems). */
    public static void pick(int i) {
        shadowOf(((android.support.v7.app.AlertDialog) dialog()).getListView()).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends android.support.v4.app.Fragment> T fragment(MainActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** A GPS fix from the location manager; the accuracy is in metres. */
    public static void fix(double lat, double lon, float accuracy) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String pref(String key) {
        return AppSharedPreferences.get(RuntimeEnvironment.getApplication(), "", key);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** As a user tapping "Allow" on the location prompt. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits for the activity to start another screen and returns that screen's intent. */
    public static Intent nextScreen(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts and shows the screen the intent names, as the system would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextScreen(from);
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Expected " + type.getSimpleName() + " from " + from.getClass().getSimpleName() + ", got " + intent);
        }
        return open(type, intent);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The screen's name and the texts it shows, then those of a dialog over it. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        String text = "== " + activity.getClass().getSimpleName() + "\n   " + String.join(" | ", texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            text += "\n   [dialog] " + String.join(" | ", dialogTexts);
        }
        return text;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
