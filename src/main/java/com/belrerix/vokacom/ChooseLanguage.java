package com.belrerix.vokacom;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a country, stores its name, code, language and language code, applies the
 * locale, then opens the telephone login screen.
 */
public class ChooseLanguage extends AppCompatActivity {

    // Array of strings to store Country Name

    String[] listCountries={
            "Ghana",
            "Equatorial Guinea",
            "Liberia",
            "Botswana",
            "Namibia",
            "Mauritius",
            "South Africa"
    };
    /**
     * The five parallel arrays are matched by index; they must stay the same length and order, as
     * row i of the list uses element i of each.
     */
    String[] listCountryCode={
            "gh",
            "eq",
            "lr",
            "bw",
            "na",
            "mu",
            "sa"
    };
    // Array of integers points to images stored in /res/drawable-/
    int[] listviewImage = {
            R.drawable.ghflag,
            R.drawable.eqflag,
            R.drawable.lrflag,
            R.drawable.bw,
            R.drawable.naflag,
            R.drawable.muflag2,
            R.drawable.saflag
    };

    /**
     * Index 1 pairs Equatorial Guinea with Spanish; every other row uses English.
     */
    String[] listLanguages={
            "English",
            "Spanish",
            "English",
            "English",
            "English",
            "English",
            "English"
    };
    String[] listLanguagesCode={
            "en",
            "es",
            "en",
            "en",
            "en",
            "en",
            "en"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);

        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

        for (int i = 0; i < listCountries.length; i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("listview_title", listCountries[i]);
            hm.put("listview_discription", listLanguages[i]);

            // SimpleAdapter binds a string to an ImageView by parsing it as a resource id, so the
            // drawable id is passed as text.
            hm.put("listview_image", Integer.toString(listviewImage[i]));
            aList.add(hm);
        }

        // Keys used in Hashmap
        String[] from = { "listview_image", "listview_title", "listview_discription" };

        // Ids of views in the item layout
        int[] to = { R.id.listview_image, R.id.listview_item_title, R.id.listview_item_short_description };

        // Instantiating an adapter to store each items
        // R.layout.simpleimagelistview defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.simpleimagelistview, from, to);

        // Getting a reference to the country listview
        ListView listView = ( ListView ) findViewById(R.id.CountryListView);


        // Setting the adapter to the listView
        listView.setAdapter(adapter);

        //event handler for item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position is the row index and indexes the parallel arrays directly.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                //When user selects a country/language store its Name and ID
                //Save it on APP Preferences
                AppSharedPreferences.put(ChooseLanguage.this, listCountries[position], Const.UserCountry );
                AppSharedPreferences.put(ChooseLanguage.this, listCountryCode[position], Const.UserCountryCode );
                AppSharedPreferences.put(ChooseLanguage.this, listLanguages[position], Const.UserLanguage );
                AppSharedPreferences.put(ChooseLanguage.this, listLanguagesCode[position], Const.UserLanguageCode );

                //Build the locale code from the selected country and language

                String String_language_country_iso_code = Utils.GetUserLocale(listCountryCode[position], listLanguagesCode[position]);
                // The locale only changes these app resources for this process; it is not saved
                // here, so the stored codes are what later screens can reread.
                setLocale(String_language_country_iso_code);

                Intent intent2 = new Intent(ChooseLanguage.this, UserLoginTelephone.class);
                startActivity(intent2  );

            }
        });

    }

    public void setLocale(String lang) {

        // The whole combined string becomes the Locale language, so any country part in it is not
        // parsed out as a region.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // updateConfiguration mutates the shared Resources; screens already drawn keep their old
        // text until recreated.
        res.updateConfiguration(conf, dm);
    }
}
