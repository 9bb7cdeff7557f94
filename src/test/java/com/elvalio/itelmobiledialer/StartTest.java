package com.elvalio.itelmobiledialer;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationContextHolder;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.Test;

import java.util.Set;

/** The program's start: the application, RootActivity's splash, the service, then the tabs. */
public class StartTest extends AppTest {

    @Test
    public void applicationStartsWithItsContextHolder() {
        // host.app is the application Robolectric created from the manifest.
        assertTrue(host.app instanceof BaseApplication);
        // assertSame requires the holder to return that very application instance, not a wrapper
        // around it.
        assertSame(host.app, ApplicationContextHolder.getContext());
        // A non-empty app name shows the holder resolves string resources through that context.
        assertTrue(ApplicationContextHolder.getString(R.string.app_name).length() > 0);
    }

    @Test
    public void rootShowsSplashStartsServiceThenTabs() {
        account("1001", "1234");
        // open does not wait for the tabs, unlike startToTabs, so the splash state can be checked
        // first.
        RootActivity root = host.open(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(RootActivity.isSplashShowing);
        // one request for the dangerous permissions the app uses (AppHost answers it as Allow)
        assertEquals(Set.of(READ_CONTACTS, READ_PHONE_STATE, CALL_PHONE, PROCESS_OUTGOING_CALLS, RECORD_AUDIO, SEND_SMS,
                RECEIVE_SMS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE, POST_NOTIFICATIONS),
                Set.of(shadowOf(root).getLastRequestedPermission().requestedPermissions));
        // The splash image view exists only while the splash is on screen; the same lookup must
        // give null once the tabs show.
        assertNotNull(root.findViewById(R.id.splash_bg_image_view));
        // a missed-call notification tapped while the splash shows, before there are tabs
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(root, new Intent().putExtra("missed", "missed"));
        // Delivers the new intent and lets the service start it triggers run.
        host.step();
        // host.services holds the services started so far, keyed by their class.
        assertNotNull(host.services.get(DialerService.class));

        // Waits up to 30 s for RootActivity to clear isSplashShowing, returning the activity then
        // and null on timeout.
        assertNotNull(host.waitFor(() -> RootActivity.isSplashShowing ? null : root, 30000));
        assertNull(root.findViewById(R.id.splash_bg_image_view));
        assertNotNull(host.waitFor(() -> standIns.voipSwitch.account("1001").isRegistered() ? true : null, 10000));
    }
}
