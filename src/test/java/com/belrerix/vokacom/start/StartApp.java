package com.belrerix.vokacom.start;

import static com.belrerix.vokacom.AppRunner.*;

import android.app.Activity;
import android.content.Intent;

import com.belrerix.vokacom.ChooseLanguage;
import com.belrerix.vokacom.MainActivity;
import com.belrerix.vokacom.SplashPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches SplashPage against the API server from stubs/, with the
 * location permission granted, and prints each screen until the app rests on its next one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("API server at " + server().url());
        grantLocation();
        Activity splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        System.out.println(screen(splash));
        Intent next = nextScreen(splash);
        if (next == null) {
            System.out.println(screen(splash));
            return;
        }
        Class<? extends Activity> type = next.getComponent().getClassName().equals(MainActivity.class.getName())
                ? MainActivity.class : ChooseLanguage.class;
        Activity screen = open(type, next);
        System.out.println(screen(screen));
    }
}
