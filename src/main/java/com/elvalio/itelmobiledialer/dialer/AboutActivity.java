/*
 * Fills a fixed layout once at creation; the only lookup that can fail is the version, which then
 * falls back to a string resource.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * About page (More page entry 10): the operator's icon, the app's name and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.title_about);

        ((ImageView) findViewById(R.id.about_icon)).setImageDrawable(ImageLoader.getInstance(this).getDefaultIcon());
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);

        String version;
        try {
            // Looks up this app's own package with flags 0, requesting no extra sections, since
            // only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is a checked exception, so it must be caught even for the
            // app's own package; the screen then shows the unknown string instead.
            version = getString(R.string.unknown);
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
