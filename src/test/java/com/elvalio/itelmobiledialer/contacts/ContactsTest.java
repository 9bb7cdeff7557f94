package com.elvalio.itelmobiledialer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RateActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.InitialsDrawable;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.dialer.data.db.CallLogDatabase;
import common.data.local.contacts.ContactDirectory;

/** The contacts tab, presence subscriptions, contact names in the logs, rates. */
public class ContactsTest extends AppTest {
    /** A 1x1 PNG, the photo of a contact. */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", android.util.Base64.DEFAULT);
    /**
     * Numbers taken from the "startcall" extra of dial-pad broadcasts, in arrival order; tests
     * compare the whole list, so order and duplicates count.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        // Needed because the provider's insert and delete throw SecurityException without
        // WRITE_CONTACTS, which would break contact() and PhoneContacts.delete.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // A new provider instance builds a new in-memory database in onCreate, so every test
        // starts with no contacts.
        PhoneContacts.install();
        // Cached names and photos from an earlier test would otherwise appear in this test's lists
        // and logs.
        ContactDirectory.nameByNumber.clear();
        ContactDirectory.photoByNumber.clear();
        // Clearing the private singleton through reflection makes CallLogDatabase.getInstance
        // build a new database bound to this test's app.
        java.lang.reflect.Field db = CallLogDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // a RootActivity of an earlier test must not hear this one's broadcasts
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Reset so that registered() waits for this test's registration rather than seeing the
        // flag left by an earlier test.
        SIPProvider.registered = false;
        account("1001", "1234");
        // Registered after the singleton reset, so it listens on the same instance the app will
        // use in this test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only dial-pad broadcasts that carry a number to call are recorded; other
                // broadcasts on this filter are ignored.
                if (intent.hasExtra("startcall")) calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    /** This test's engine stops, so that it cannot register at the next test's switch (its statics are shared). */
    @After
    public void stopEngine() throws Exception {
        // The engine sits in a private field of the running service, so it is reached through
        // reflection; nothing is stopped if the service or its engine was never created.
        java.lang.reflect.Field f = DialerService.class.getDeclaredField("sipProvider");
        f.setAccessible(true);
        Object service = host.services.get(DialerService.class);
        if (service != null && f.get(service) != null) ((SIPProvider) f.get(service)).stop();
    }

    /**
     * Returns the id from PhoneContacts.add, which the subscription test later passes to
     * PhoneContacts.delete.
     */
    private long contact(String name, boolean starred, byte[] photo, String... numbers) {
        return PhoneContacts.add(host.app.getContentResolver(), name, starred, photo, numbers);
    }

    private RootActivity registered() {
        RootActivity root = startToTabs();
        assertNotNull(root);
        // Both sides must agree: the app's static flag alone could turn true before the switch has
        // stored the registration. waitFor returns null on timeout, which fails the assertNotNull.
        assertNotNull(host.waitFor(() -> SIPProvider.registered && standIns.voipSwitch.account("1001").isRegistered(), 15000));
        return root;
    }

    /**
     * Index 0 is the page of all contacts and index 1 the favourites page, which lists only
     * starred contacts in the first test.
     */
    private static ContactsFragment page(PhoneBookActivity book, int index) {
        return (ContactsFragment) book.getSupportFragmentManager().getFragments().get(index);
    }

    /** The page's rows as the list builds them. */
    private static List<View> rows(ContactsFragment page) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = page.getListAdapter();
        // Passing a null convert view makes the adapter inflate a new row for each position, so
        // rows can be read without the list laying them out on screen.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, page.getListView()));
        return rows;
    }

    private static String text(View row, int id) {
        View v = row.findViewById(id);
        // A hidden parent yields an empty string, so a letter header appears only on the first row
        // of its letter: "B:Bert Holm" is followed by ":Bob Dale".
        return ((View) v.getParent()).getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private List<String> names(ContactsFragment page, int count) {
        // A timeout is not reported here; the rows read anyway then fail the caller's assertEquals
        // with the actual list.
        host.waitFor(() -> page.getListAdapter().getCount() == count, 5000);
        List<String> names = new ArrayList<>();
        for (View row : rows(page)) names.add(text(row, R.id.header) + ":" + text(row, R.id.tvName));
        return names;
    }

    private String screen(Activity activity) {
        // Joining with "|" lets assertions check texts shown next to each other, such as a name
        // directly followed by its number.
        return String.join("|", AppHost.visibleTexts(activity.getWindow().getDecorView()));
    }

    @Test
    public void contactsTabListsAllWithHeadersAndPhotosAndStarredAsFavourites() {
        contact("Bob Dale", true, null, "+4790011111");
        contact("Anna Berg", false, PNG, "+47 900 67 890");
        contact("Bert Holm", false, null, "+4790022222");
        contact("Carl Eng", true, null, "+4790033333");
        contact("No Number", false, null);
        RootActivity root = registered();
        PhoneBookActivity book = tab(root, 1);

        ContactsFragment all = page(book, 0);
        // The contact without a number is left out, so only four of the five rows show. Rows are
        // sorted by name, and Bob Dale shares Bert Holm's B header.
        assertEquals(List.of("A:Anna Berg", "B:Bert Holm", ":Bob Dale", "C:Carl Eng"), names(all, 4));
        List<String> index = AppHost.visibleTexts(all.getView().findViewById(R.id.side_index));
        assertEquals(List.of("A", "B", "C"), index);
        // Row 1 is Bert Holm, who has no photo, so an initials drawable is shown and no image
        // request is attached to the view.
        ImageView initials = rows(all).get(1).findViewById(R.id.contact_image);
        assertTrue(initials.getDrawable() instanceof InitialsDrawable);
        assertEquals(null, initials.getTag());
        // a contact with a photo hands its photo to the image loader (the request rides on the view's tag)
        assertNotNull(rows(all).get(0).findViewById(R.id.contact_image).getTag());

        // Only Bob Dale and Carl Eng were saved as starred.
        assertEquals(List.of("B:Bob Dale", "C:Carl Eng"), names(page(book, 1), 2));
    }

    @Test
    public void contactsTabSearchesIndexesAddsAndCallsThroughTheDialPad() {
        contact("Anna Berg", false, null, "+47 900 67 890", "+4790099999");
        contact("Bob Dale", false, null, "+4790011111");
        contact("Carl Eng", false, null, "+4790033333");
        RootActivity root = registered();
        tab(root, 2);
        PhoneBookActivity book = tab(root, 1);
        ContactsFragment all = page(book, 0);
        names(all, 3);

        // the side index: a touch in the lower third of the strip picks C
        View strip = all.getView().findViewById(R.id.side_index);
        assertNotNull(host.waitFor(() -> strip.getHeight() > 0, 5000));
        long now = SystemClock.uptimeMillis();
        // With three letters, each letter takes a third of the strip's height. A y of 5/6 of the
        // height is the middle of the lower third; for a height of 300 it is 250, inside 200–300,
        // which gives C.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, strip.getHeight() * 5 / 6f, 0));
        host.step();
        assertEquals("C", ((TextView) all.getView().findViewById(R.id.scroll_text)).getText().toString());

        // a row with one number calls it from the dial pad; one with two asks which
        rows(all).get(1).findViewById(R.id.content).performClick();
        host.step();
        assertEquals(List.of("+4790011111"), calls);
        assertEquals(2, ((TabHost) root.findViewById(android.R.id.tabhost)).getCurrentTab());
        // Row 0 is Anna Berg, who has two numbers, so a chooser dialog opens instead of a call.
        rows(all).get(0).findViewById(R.id.content).performClick();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second number, +4790099999.
        choice.getListView().performItemClick(null, 1, 1);
        host.step();
        assertEquals(List.of("+4790011111", "+4790099999"), calls);

        // search from the field, then the add button takes the typed name along
        ((TextView) all.getView().findViewById(R.id.searchText)).setText("car");
        // Only "Carl Eng" starts with "car", so the list narrows to one row.
        assertEquals(List.of("C:Carl Eng"), names(all, 1));
        all.getView().findViewById(R.id.add_contact).performClick();
        host.step();
        // The insert intent opens the phone's contacts app, so the host records it as an outside
        // intent; the typed search text becomes the new contact's name.
        Intent add = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
        assertEquals("car", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ((TextView) all.getView().findViewById(R.id.searchText)).setText("");
        // Clearing the field must restore all three rows before the toolbar search is tried.
        names(all, 3);

        // search from the toolbar, and add contact from its menu
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        host.waitFor(() -> toolbar.getMenu().findItem(R.id.app_bar_search) != null, 5000);
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("bo", false);
        assertEquals(List.of("B:Bob Dale"), names(all, 1));
        // Counting the outside intents before and after proves that the menu action sent exactly
        // one new intent.
        int before = host.outsideIntents.size();
        toolbar.getMenu().performIdentifierAction(R.id.add_contact, 0);
        host.step();
        assertEquals(before + 1, host.outsideIntents.size());
        assertEquals(Intent.ACTION_INSERT, host.outsideIntents.get(before).getAction());
    }

    @Test
    public void addingAndRemovingPhoneContactsSubscribesAndUnsubscribesAtTheSwitch() {
        // A second switch account whose number +4790055555 belongs to the contact "Other" saved
        // below.
        standIns.voipSwitch.addAccount("1003", "pw", "+4790055555", "1.00", "USD");
        registered();
        Set<String> none = Set.of();
        // Registration alone subscribes nothing while the phone book is empty.
        assertEquals(none, standIns.voipSwitch.subscriptionsOf("1001"));
        // The cast turns the varargs into an array holding one null, so the provider stores a
        // phone row with no number; such a row must add no subscription.
        contact("No number", false, null, (String) null);
        long friend = contact("Friend", false, null, "+47 900 67 890");
        // a second contact saved within the 2 s window is subscribed too, once the window is over
        contact("Other", false, null, "+4790055555");
        assertNotNull(host.waitFor(() -> standIns.voipSwitch.subscriptionsOf("1001").size() == 2, 8000));
        // The test expects the Friend number to map to account 1002 at the switch and Other's
        // number to 1003.
        assertEquals(Set.of("1002", "1003"), standIns.voipSwitch.subscriptionsOf("1001"));
        // Runs past the 2 s window opened by the saves, so the deletion is handled on its own.
        host.run(2100);
        PhoneContacts.delete(host.app.getContentResolver(), friend);
        // After Friend is deleted, only the subscription to 1003 may remain.
        assertNotNull(host.waitFor(() -> standIns.voipSwitch.subscriptionsOf("1001").equals(Set.of("1003")), 8000));
    }

    @Test
    public void topUpAndMoneyLogsShowContactNamesOnceContactsAreLoaded() {
        CallLogDatabase db = CallLogDatabase.getInstance(host.app);
        // Log rows store the number without "+" or spaces, while the contact below is saved as
        // "+47 900 67 890", so a name only appears if the lookup compares digits.
        db.insert(7, "4790067890", "10", 1, System.currentTimeMillis());
        db.addTransaction(new dialer.data.local.database.TransactionRecord(8, "4790067890", "", 1, System.currentTimeMillis()));
        RootActivity root = registered();
        tapMoreEntry(root, R.string.menu_topup);
        TopUpLogReportActivity topUps = host.last(TopUpLogReportActivity.class);
        // Before any contact matches, the row shows the number followed by "Unknown".
        assertNotNull(host.waitFor(() -> screen(topUps).contains("4790067890|Unknown"), 5000));

        contact("Anna Berg", false, null, "+47 900 67 890");
        // The log screen must pick up the new contact without being reopened; the name then comes
        // before the number.
        assertNotNull(host.waitFor(() -> screen(topUps).contains("Anna Berg|4790067890"), 5000));

        tapMoreEntry(root, R.string.menu_mobile_money);
        Activity money = host.last(com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity.class);
        assertNotNull(host.waitFor(() -> screen(money).contains("Anna Berg|4790067890"), 5000));
    }

    @Test
    public void ratesShowTheSwitchRateForTypedAndPickedNumbersAndOnTheDialPad() {
        // Numbers starting 4791 are charged 0.25 at the switch.
        standIns.voipSwitch.setRate("4791", "0.25");
        contact("Anna Berg", false, null, "+47 91 00 00 01");
        RootActivity root = registered();
        tapMoreEntry(root, R.string.menu_rates);
        RateActivity rates = host.last(RateActivity.class);
        TextView output = rates.findViewById(R.id.output);
        ((TextView) rates.findViewById(R.id.input)).setText("4412345");
        // 4412345 does not start with 4791, so the switch answers with a different rate, 0.03.
        assertNotNull(host.waitFor(() -> output.getText().toString().equals("0.03 USD/min"), 5000));

        rates.onClick(rates.findViewById(R.id.add_contact));
        host.step();
        Intent pick = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider holds a single phone row, that of Anna Berg; its data id builds the result
        // the contact picker would return.
        long row;
        try (Cursor c = host.app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            row = c.getLong(0);
        }
        shadowOf(rates).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                android.content.ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row)));
        // The picked "+47 91 00 00 01" is entered with its non-digits removed, giving 4791000001.
        assertEquals("4791000001", ((TextView) rates.findViewById(R.id.input)).getText().toString());
        assertNotNull(host.waitFor(() -> output.getText().toString().equals("0.25 USD/min"), 5000));

        // the dial pad: rate and the minutes the balance of 12.50 buys
        tab(root, 2);
        ((TextView) root.findViewById(R.id.number)).setText("4791000001");
        TextView duration = root.findViewById(R.id.duration);
        // 12.50 divided by 0.25 per minute gives 50 minutes, shown as 50:00.
        assertNotNull(host.waitFor(() -> duration.getText().toString().equals("Duration: 50:00 min"), 5000));
        assertEquals("Rate: 0.25", ((TextView) root.findViewById(R.id.rate)).getText().toString());
        // a rate that comes before any balance shows no duration
        SIPProvider.balance = null;
        ((TextView) root.findViewById(R.id.number)).setText("47910000012");
        assertNotNull(host.waitFor(() -> duration.getText().length() == 0, 5000));
        assertEquals("Rate: 0.25", ((TextView) root.findViewById(R.id.rate)).getText().toString());
        // Puts the static back so later tests in the same run do not start with a null balance.
        SIPProvider.balance = "";
    }

    @Test
    public void noRateShowsRateNotAvailableAndClearsTheDialPad() {
        standIns.voipSwitch.removeRate("");
        RootActivity root = registered();
        tab(root, 2);
        TextView rate = root.findViewById(R.id.rate);
        ((TextView) root.findViewById(R.id.number)).setText("4791");
        // Any non-empty text means a rate for 4791 arrived and is shown.
        assertNotNull(host.waitFor(() -> rate.getText().length() > 0, 5000));
        ((TextView) root.findViewById(R.id.number)).setText("999123");
        // A number with no rate at the switch must clear the rate shown for the previous number.
        assertNotNull(host.waitFor(() -> rate.getText().length() == 0, 5000));

        tapMoreEntry(root, R.string.menu_rates);
        RateActivity rates = host.last(RateActivity.class);
        ((TextView) rates.findViewById(R.id.input)).setText("999123");
        TextView output = rates.findViewById(R.id.output);
        // The rates screen says so in words instead of leaving the output empty.
        assertNotNull(host.waitFor(() -> output.getText().toString().equals("Rate Not Available"), 5000));
    }

    @Test
    public void withoutContactsPermissionTheTabIsEmptyAndLogsShowNumbers() {
        contact("Anna Berg", false, null, "+47 900 67 890");
        // The provider's query throws SecurityException when READ_CONTACTS is denied; the app must
        // handle this without crashing.
        host.denied.add(Manifest.permission.READ_CONTACTS);
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run; the cause
        // is kept when an exception wraps another.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e.getCause() != null ? e.getCause() : e));
        try {
            CallLogDatabase.getInstance(host.app).insert(7, "4790067890", "10", 1, System.currentTimeMillis());
            RootActivity root = registered();
            PhoneBookActivity book = tab(root, 1);
            host.run(1000);
            // The contact exists, yet the tab must show no rows because it cannot be read.
            assertEquals(0, page(book, 0).getListAdapter().getCount());
            tapMoreEntry(root, R.string.menu_topup);
            TopUpLogReportActivity topUps = host.last(TopUpLogReportActivity.class);
            assertNotNull(host.waitFor(() -> screen(topUps).contains("4790067890|Unknown"), 5000));
            // An empty list proves that the denied read crashed no thread.
            assertEquals(List.of(), crashes);
        } finally {
            // Clears the handler so it cannot collect crashes from later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void notRegisteredRatesAreRefusedAndContactChangesSubscribeNothing() {
        // A wrong password makes the switch refuse registration.
        account("1001", "wrong");
        RootActivity root = startToTabs();
        // Waits until the switch has received a REGISTER, then gives its refusal 1 s to arrive
        // before checking the flag.
        assertNotNull(host.waitFor(() -> standIns.voipSwitch.lastRequest("REGISTER") != null, 5000));
        host.run(1000);
        assertTrue(!SIPProvider.registered);
        contact("Friend", false, null, "+47 900 67 890");
        tapMoreEntry(root, R.string.menu_rates);
        // No rates screen may open while unregistered.
        assertEquals(null, host.last(RateActivity.class));
        tab(root, 2);
        ((TextView) root.findViewById(R.id.number)).setText("4791");
        host.run(1500);
        assertEquals("", ((TextView) root.findViewById(R.id.rate)).getText().toString());
        // Neither the dial-pad rate lookup nor the new contact may send a request to the switch.
        assertEquals(null, standIns.voipSwitch.lastRequest("RATE"));
        assertEquals(null, standIns.voipSwitch.lastRequest("SUBSCRIBE"));
    }
}
