package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The phone's part of the app's start under Robolectric: it launches an activity, creates the
 * services and opens the activities that the app asks for, and runs the main looper while the
 * app's threads talk to the stand-ins on loopback.
 */
public final class AppHost {
    /**
     * One instance per service class, as on a phone; kept in creation order.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, Service> services = new LinkedHashMap<>();
    public final List<Activity> activities = new ArrayList<>();
    /** Intents without a component of this app (ACTION_CALL, ACTION_VIEW ...), in order. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /** Permissions the user denies when the app asks; the others are allowed. */
    public final Set<String> denied = new HashSet<>();
    /**
     * Requests already answered; getLastRequestedPermission keeps returning the same request, and
     * each must be answered once.
     */
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /**
     * Rises across all services, from 1.
     */
    private int startId;
    private long lastStep;

    public AppHost pointAt(String key, String value) {
        // commit writes synchronously, so the value is there before the app reads it.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString(key, value).commit();
        return this;
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = open(cls, intent);
        // One turn lets the services and activities the activity asks for at startup come up.
        step();
        return activity;
    }

    /** Opens the activity without running what it asks for yet. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /** Runs the app until the condition holds (returned) or the time is over (null). */
    public <T> T waitFor(Supplier<T> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            T value = condition.get();
            // A Boolean false counts as not yet; any other non-null value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) return null;
            // The 40 ms pause gives the app's own threads time to run between turns.
            try { Thread.sleep(40); } catch (InterruptedException e) { return null; }
        }
    }

    public void run(long millis) {
        // The condition is never met, so this always runs the full time.
        waitFor(() -> null, millis);
    }

    /** One turn: the main looper's clock follows real time and runs what is due, then the services and activities asked for. */
    public void step() {
        long now = System.currentTimeMillis();
        // The first turn does not advance the clock; later turns advance it by the real time
        // passed, e.g. 40 ms, so delayed posts fire on time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
        lastStep = now;
        ShadowApplication shadowApp = shadowOf(app);
        // Iterates a copy, so the loop is unaffected if the list grows meanwhile.
        for (Activity activity : new ArrayList<>(activities)) answerPermissions(activity);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
        while ((intent = shadowApp.getNextStartedActivity()) != null) startActivity(intent);
        // Runs at once what the newly created components posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's last permission request as the user does: Allow, or Deny for what is in denied. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // add fails for a request answered in an earlier turn.
        if (request == null || !answered.add(request)) return;
        // Entries start at 0, PERMISSION_GRANTED, so only denials need writing.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (denied.contains(permission)) {
                // The permission state changes before the callback, so checkSelfPermission inside
                // it agrees with the results.
                shadowOf(app).denyPermissions(permission);
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(app).grantPermissions(permission);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        if (cls == null) return;
        Service service = services.get(cls);
        if (service == null) {
            // Created once; later starts of the same class only reach onStartCommand.
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(intent);
            ComponentName name = new ComponentName(app, cls);
            // bindService returns this binder from now on; connections bound before the service
            // existed are told now.
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
        // Intents aimed at other apps are recorded, not run.
        if (cls == null) {
            outsideIntents.add(intent);
            return;
        }
        activities.add(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents have no component; a class not on the classpath is also treated as
        // outside the app.
        if (component == null) return null;
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the current tab's screen inside the tab host, as TabActivity's LocalActivityManager does
     * on a phone: the tab activity's window (not added to the window manager) goes in the tab content.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T showTab(Activity root, int index) {
        TabHost tabHost = root.findViewById(android.R.id.tabhost);
        showIndicators(tabHost);
        tabHost.setCurrentTab(index);
        tabHost.getTabWidget().setCurrentTab(index);
        Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(intent), intent);
        // The tab's getParent() returns the root, as under a TabActivity.
        shadowOf(controller.get()).setParent(root);
        // visible() is left out so the tab's window is not added to the window manager.
        Activity tab = controller.create().start().postCreate(null).resume().get();
        activities.add(tab);
        ViewGroup frame = tabHost.getTabContentView();
        // Only one tab's window shows at a time; the previous tab activity stays in activities and
        // is not paused.
        frame.removeAllViews();
        View window = tab.getWindow().getDecorView();
        window.setIsRootNamespace(false);   // unlike a phone, root.findViewById reaches the tab's views too
        frame.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        step();
        return (T) tab;
    }

    /** Moves the tab indicators, which Robolectric's TabHost adds to itself, into the TabWidget as a phone's TabHost does. */
    private static void showIndicators(TabHost tabHost) {
        // Every child after the first is an indicator; width 0 with weight 1 gives each an equal
        // share of the widget.
        while (tabHost.getChildCount() > 1) {
            View indicator = tabHost.getChildAt(1);
            tabHost.removeViewAt(1);
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, indicator.getLayoutParams().height, 1));
            tabHost.getTabWidget().addView(indicator);
        }
    }

    /**
     * The most recently opened activity of the class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) return (T) activities.get(i);
        }
        return null;
    }

    /** The texts of the views that show, in tree order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are left out.
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
