/*
 * Base activity that, on each creation, applies the app language saved in the "MobileDialer"
 * preferences to the resource configuration, then shows the update dialog when an update is
 * available and marked mandatory. Subclasses get this by calling super.onCreate before their own
 * setup.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {


    private static final String TAG = "RootActivity";
    private SharedPreferences prefs;
    static {
        // Turns on AppCompat's support for vector drawables referenced from resources, once, when
        // the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // Any failure here, such as a saved position outside the array, is only printed, so the
        // current locale stays in place.
        try {
            Log.e(TAG, "Init Language is called");
            // The position defaults to 0 and indexes country_array; for example, position 2 makes
            // the third entry the locale's language.
            int iso = prefs.getInt("language_iso_position", 0);
            Log.e(TAG, "iso:" + iso);
            Resources res = getBaseContext().getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            String[] countries = getResources().getStringArray(R.array.country_array);
            conf.locale = new Locale(countries[iso]);
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mandatory update check
        if (DialerUtils.isUpdateAvailable() && SIPProvider.getStunInfo().mandatoryAutoUpdate) {
            DialerUtils.showUpdateDialog(BaseActivity.this , 0);
        }
    }
}
