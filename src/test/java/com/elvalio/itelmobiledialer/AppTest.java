package com.elvalio.itelmobiledialer;

import android.content.Intent;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stubs.StandIns;

/**
 * Base of the tests that run the app from its start: the stand-ins on free loopback ports, the
 * app's settings pointed at them, and an AppHost to launch RootActivity with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    protected StandIns standIns;
    protected AppHost host;

    @Before
    public void startStandIns() {
        // The flag is static and outlives a test, and startToTabs waits for it to turn false.
        // Setting it true before each launch keeps a previous test's false from ending the wait at
        // once.
        RootActivity.isSplashShowing = true;
        Map<String, Integer> ports = new HashMap<>();
        for (String name : new String[] {"provisioning", "switch", "topup", "money", "report"}) ports.put(name, 0);
        standIns = StandIns.start(ports);
        // provisioning_server takes host:port only, while recharge_report_server takes a full URL
        // with its scheme.
        host = new AppHost()
                .pointAt("provisioning_server", "127.0.0.1:" + standIns.portOf("provisioning"))
                .pointAt("recharge_report_server", "http://127.0.0.1:" + standIns.portOf("report"));
    }

    @After
    public void stopStandIns() {
        standIns.stop();
    }

    /** Stores an account as a signed-up user has it. */
    protected AppTest account(String user, String password) {
        host.pointAt("username", user).pointAt("password", password);
        return this;
    }

    /** Launches RootActivity and waits until it swaps its splash for the tabs (null when it does not). */
    protected RootActivity startToTabs() {
        RootActivity root = host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        // The wait is up to 30 s. It returns null when the splash still shows by then, so callers
        // must check the result.
        return host.waitFor(() -> RootActivity.isSplashShowing ? null : root, 30000);
    }

    /** Taps the More page (tab 4) entry with that label, as a user does; returns the More page. */
    protected <T extends android.app.Activity> T tapMoreEntry(RootActivity root, int label) {
        // The More tab is opened first so its grid is in root's view tree before it is looked up.
        T more = tab(root, 4);
        android.view.View grid = root.findViewById(com.elvalio.mobiledialer.telenor_1551956360311_87025.R.id.grid_buttons);
        // Measures and lays out the grid at a fixed 1080x1920 so its entries exist as laid-out
        // views before the text search.
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        String text = root.getString(label);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        grid.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        // The message lists the texts the grid does show, so a renamed or missing label can be
        // seen in the failure.
        if (found.isEmpty()) throw new AssertionError("no More entry " + text + " in " + AppHost.visibleTexts(grid));
        // Only the first match is clicked when several entries carry the same text.
        found.get(0).performClick();
        host.step();
        return more;
    }

    /** Opens tab index of the started RootActivity (0 calls, 1 contacts, 2 dial pad, 3 settings, 4 more). */
    protected <T extends android.app.Activity> T tab(RootActivity root, int index) {
        return host.showTab(root, index);
    }
}
