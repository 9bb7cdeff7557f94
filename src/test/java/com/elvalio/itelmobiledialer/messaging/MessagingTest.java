/*
 * Exercises the dialer's messaging paths end to end: SMS composed in the UI and sent through the
 * switch, chat and group commands sent as GUI broadcasts, messages, group notices and presence
 * sent from the switch, and Firebase push messages. Results are checked in three places: the
 * switch's logs, the app's SQLite tables read through CallLogDatabase, and the UI, toasts and
 * notifications. The @Before method clears static singletons, adds switch account 1003 and sets
 * credentials for 1001. The @After method stops the SIP provider if the service holds one.
 */
package com.elvalio.itelmobiledialer.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.contacts.PhoneContacts;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.fcm.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import app.dialer.data.db.CallLogDatabase;
import stubs.VoipSwitch;

/** SMS through the switch, messages and groups, presence, pushed messages. */
public class MessagingTest extends AppTest {
    private VoipSwitch sw;

    @Before
    public void resetStatics() throws Exception {
        // Nulling the cached database, notification helper and broadcast manager makes each test
        // build new ones on its own application, so rows and receivers do not carry over.
        setStatic(CallLogDatabase.class, "instance", null);
        setStatic(NotificationHelper.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        SIPProvider.getStunInfo().reset();
        // The static flag is forced off so waitRegistered only passes after this test's own
        // registration.
        SIPProvider.registered = false;
        sw = standIns.voipSwitch;
        // 1003 is used in the group member tests, and its phone number is the second SMS
        // destination in the interleaving check.
        sw.addAccount("1003", "pw", "+4790011111", "1.00", "USD");
        account("1001", "1234");
    }

    @After
    public void stopEngine() throws Exception {
        DialerService service = (DialerService) host.services.get(DialerService.class);
        // Tests that fail before launching have no service and nothing to stop.
        if (service == null) return;
        Field f = DialerService.class.getDeclaredField("sipProvider");
        f.setAccessible(true);
        SIPProvider provider = (SIPProvider) f.get(service);
        if (provider != null) provider.stop();
    }

    // ---- SMS ----

    @Test
    public void smsFromMorePageIsSentThroughSwitchAndListedInHistory() {
        SMSHistoryFragmentActivity history = openSmsHistory();
        sendSms(history, "+4790067890", "Hello by SMS");
        // The toast shows the number without the leading plus: +4790067890 becomes 4790067890.
        assertNotNull(waitToast("SMS Successfully sent to 4790067890"));
        VoipSwitch.Sms sms = sw.lastSms();
        assertEquals("1001", sms.from());
        assertEquals("Hello by SMS", sms.text());
        assertEquals(VoipSwitch.SMS_SENT, sms.result());
        // the switch delivered it to account 1002 and the row shows in the history
        assertEquals("1002", sw.lastMessage().to());
        assertNotNull(host.waitFor(() -> historyShows(history, "4790067890", "Sent") ? true : null, 5000));

        // a refused SMS (destination too short): reported and logged as not sent
        sendSms(history, "12", "Hi");
        assertNotNull(waitToast("SMS Could not be sent to 12"));
        assertNotNull(host.waitFor(() -> historyShows(history, "12", "Not sent") ? true : null, 5000));

        // a second SMS sent before the first one's answer: each is logged once, with its own text
        synchronized (sw) {
            sendSms(history, "4790067890", "First");
            sendSms(history, "4790011111", "Second");
            host.run(300);
        }
        // Each text must be logged exactly once against its own number; mixing up the two pending
        // replies would give counts of 0 or 2.
        assertNotNull(host.waitFor(() -> rows("smslog", "number = ? AND text = ?", "4790067890", "First") == 1
                && rows("smslog", "number = ? AND text = ?", "4790011111", "Second") == 1 ? true : null, 5000));
        // No extra rows for either text beyond the two expected.
        assertEquals(2, rows("smslog", "text IN (?, ?)", "First", "Second"));
    }

    @Test
    public void smsWithoutReplyReportsNoResponseAndIsLogged() {
        SMSHistoryFragmentActivity history = openSmsHistory();
        // With the switch stopped the SMS gets no answer; the 20 s wait covers the time until the
        // no-response toast.
        sw.stop();
        sendSms(history, "4790067890", "Anyone there?");
        assertNotNull(host.waitFor(() -> toastContaining("No response from Server!!"), 20000));
        assertNotNull(host.waitFor(() -> historyShows(history, "4790067890", "Not sent") ? true : null, 5000));
    }

    @Test
    public void emptySmsOrMessageIsNotSent() {
        SMSHistoryFragmentActivity history = openSmsHistory();
        sw.clearLog();
        // Text made only of spaces counts as empty.
        sendSms(history, "4790067890", "   ");
        assertEquals(host.app.getString(R.string.sms_empty_message_alert), ShadowToast.getTextOfLatestToast());
        // outgoingmessage takes a String[] of destination and text; an empty text must not produce
        // a MESSAGE.
        broadcast(command("outgoingmessage", new String[] {"1002", ""}));
        host.run(500);
        assertTrue(sw.smsLog().isEmpty());
        assertNull(sw.lastRequest("MESSAGE"));
        // A null where clause counts the whole messages table.
        assertEquals(0, rows("messages", null));
    }

    @Test
    public void notRegisteredRefusesSmsAndMessages() {
        // A password change on the switch side makes the app's REGISTER fail, leaving it
        // unregistered.
        sw.setPassword("1001", "changed");
        RootActivity root = startToTabs();
        assertNotNull(host.waitFor(() -> sw.lastRequest("REGISTER"), 10000));
        host.run(500);
        assertFalse(SIPProvider.registered);
        tapMoreEntry(root, R.string.menu_sms);
        // The SMS entry on the More page does not open the history and toasts instead.
        assertNull(host.last(SMSHistoryFragmentActivity.class));
        assertEquals(host.app.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());

        // sendsms carries the destinations in to1 as a String[] and the text in compose; this and
        // outgoingmessage must both be dropped while unregistered.
        Intent sms = command("sendsms", "");
        sms.putExtra("to1", new String[] {"4790067890"});
        sms.putExtra("compose", "Hello");
        broadcast(sms);
        broadcast(command("outgoingmessage", new String[] {"1002", "Hello"}));
        host.run(1000);
        assertTrue(sw.smsLog().isEmpty());
        assertNull(sw.lastRequest("MESSAGE"));
    }

    // ---- messages and groups ----

    @Test
    public void messagesAndGroupCommandsReachSwitch() {
        startToTabs();
        waitRegistered();
        broadcast(command("outgoingmessage", new String[] {"1002", "hello 1002"}));
        VoipSwitch.Message m = waitMessage("hello 1002");
        assertEquals("1001", m.from());
        assertEquals("1002", m.to());

        // creategroup takes the name and the members; the switch lists the creator first.
        broadcast(command("creategroup", new String[] {"Team", "1002"}));
        VoipSwitch.Group g = host.waitFor(() -> sw.groups().isEmpty() ? null : sw.groups().get(0), 10000);
        assertEquals("Team", g.name());
        assertEquals(Arrays.asList("1001", "1002"), g.members());
        // The group id the switch assigned must also reach the app's database.
        assertNotNull(host.waitFor(() -> CallLogDatabase.getInstance(host.app).hasGroup(g.id) ? true : null, 10000));

        broadcast(command("outgoinggroupmessage", new String[] {g.id, "hi team"}));
        assertEquals(g.id, waitMessage("hi team").group());
        broadcast(command("changegroupname", new String[] {g.id, "Team 2"}));
        // g is the switch's live group, so its name and members are re-read on each poll.
        assertNotNull(host.waitFor(() -> "Team 2".equals(g.name()) ? true : null, 10000));
        broadcast(command("addgroupmember", new String[] {g.id, "1003"}));
        assertNotNull(host.waitFor(() -> g.members().contains("1003") ? true : null, 10000));
        broadcast(command("removegroupmember", new String[] {g.id, "1003"}));
        assertNotNull(host.waitFor(() -> g.members().contains("1003") ? null : true, 10000));
        // leavegroup takes the id as a plain String, not an array; command() puts either type.
        broadcast(command("leavegroup", g.id));
        assertNotNull(host.waitFor(() -> g.members().contains("1001") ? null : true, 10000));
        assertEquals(Arrays.asList("1002"), g.members());
    }

    @Test
    public void messagesAndGroupNoticesFromOthersAreStoredAndNotified() {
        startToTabs();
        waitRegistered();
        sw.sendMessage("1002", "1001", "hey 1001");
        // The received message is stored once, from 1002, with direction 1.
        assertNotNull(host.waitFor(() -> rows("messages", "content = ? AND sender = ? AND direction = 1",
                "hey 1001", "1002") == 1 ? true : null, 10000));
        assertNotNull(host.waitFor(() -> notification("1002", "hey 1001"), 5000));

        sw.createGroup("1002", "g-friends", "Friends", "1001");
        assertNotNull(host.waitFor(() -> CallLogDatabase.getInstance(host.app).hasGroup("g-friends") ? true : null, 10000));
        // Being added to the group stores one row with direction 2 under the group id.
        assertNotNull(host.waitFor(() -> rows("messages", "groupowner = ? AND direction = 2", "g-friends") == 1 ? true : null, 10000));
        sw.sendGroupMessage("1002", "g-friends", "welcome all");
        assertNotNull(host.waitFor(() -> rows("messages", "groupowner = ? AND content = ? AND direction = 1",
                "g-friends", "welcome all") == 1 ? true : null, 10000));
        assertNotNull(host.waitFor(() -> notification("1002", "welcome all"), 5000));
    }

    // ---- presence ----

    @Test
    public void presenceIsPublishedAndUpdatesAreStored() {
        // With 1002 among the phone contacts, the app is expected to subscribe to its presence,
        // which the switch records.
        PhoneContacts.install();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        PhoneContacts.add(host.app.getContentResolver(), "Kari Nordmann", false, null, "1002");
        startToTabs();
        waitRegistered();
        assertNotNull(host.waitFor(() -> sw.subscribersOf("1002").contains("1001") ? true : null, 10000));

        // changestatus is sent with an empty value; the status and note come from these
        // preferences.
        host.pointAt("presence_status", "busy").pointAt("presence_note", "In a meeting");
        broadcast(command("changestatus", ""));
        assertNotNull(host.waitFor(() -> "busy".equals(sw.account("1001").status()) ? true : null, 10000));
        assertEquals("In a meeting", sw.account("1001").note());

        sw.publishPresence("1002", "away", "Back soon");
        // The switch's away update is stored on the contact row as presencestate 2 with its note.
        assertNotNull(host.waitFor(() -> rows("contacts", "number = ? AND presencestate = 2 AND presencenote = ?",
                "1002", "Back soon") == 1 ? true : null, 10000));
    }

    // ---- pushed messages ----

    @Test
    public void pushedMessageIsStoredShownNotifiedAndListed() {
        startToTabs();
        // The messaging service is built directly and given a RemoteMessage, so no Firebase
        // connection is involved.
        ReveFirebaseMessagingService fcm = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", "Offer")
                .addData("body", "Calls half price today").addData("link", "http://127.0.0.1/offer").build());
        host.step();
        // The title is stored in the number column and the body in messagecontent, unread and
        // flagged as having a link.
        assertEquals(1, rows("notifications", "number = ? AND messagecontent = ? AND readstatus = 0 AND haslink = 1",
                "Offer", "Calls half price today"));
        DialogActivity dialog = host.last(DialogActivity.class);
        assertEquals("Offer", dialog.getTitle().toString());
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Calls half price today"));
        // The open button shows because the push had a link.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_open).getVisibility());

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // The last notification titled Offer is kept; if none exists n stays null and getChannelId
        // fails.
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            if ("Offer".equals(each.extras.getString(Notification.EXTRA_TITLE))) n = each;
        }
        assertEquals("default", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("default"));
        // Tapping is simulated by launching NotificationActivity with the intent saved in the
        // notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        NotificationActivity list = host.launch(NotificationActivity.class, tap);
        assertNotNull(host.waitFor(() -> listShows(list, R.id.list_notifications, "Offer", "Calls half price today")
                ? true : null, 5000));

        // A new token is stored under gcm_registration_id.
        fcm.onNewToken("token-42");
        assertEquals("token-42", host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", ""));
    }

    @Test
    public void pushWithoutLinkAndRootLaunchWithTitleAndBody() {
        startToTabs();
        ReveFirebaseMessagingService fcm = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", "News")
                .addData("body", "No link here").build());
        host.step();
        // Without a link haslink is 0, and the dialog's open button is hidden.
        assertEquals(1, rows("notifications", "number = 'News' AND haslink = 0"));
        assertEquals(View.GONE, host.last(DialogActivity.class).findViewById(R.id.dialog_open).getVisibility());

        // Launching RootActivity with title and body extras stores and shows the message the same
        // way as a push.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("title", "Tapped").putExtra("body", "From the tray");
        host.launch(RootActivity.class, launch);
        assertEquals(1, rows("notifications", "number = 'Tapped' AND messagecontent = 'From the tray' AND readstatus = 0"));
        assertEquals("Tapped", host.last(DialogActivity.class).getTitle().toString());
    }

    // ---- helpers ----

    private SMSHistoryFragmentActivity openSmsHistory() {
        RootActivity root = startToTabs();
        assertNotNull(root);
        waitRegistered();
        tapMoreEntry(root, R.string.menu_sms);
        SMSHistoryFragmentActivity history = host.last(SMSHistoryFragmentActivity.class);
        assertNotNull(history);
        return history;
    }

    private void sendSms(SMSHistoryFragmentActivity history, String to, String text) {
        // Opens the compose screen, fills number and text, and sends; each step lets the started
        // activity and the send work run.
        history.onCompose(null);
        host.step();
        NewSMSActivity compose = host.last(NewSMSActivity.class);
        ((EditText) compose.findViewById(R.id.sms_to)).setText(to);
        ((EditText) compose.findViewById(R.id.sms_message)).setText(text);
        compose.onSend(null);
        host.step();
    }

    private void waitRegistered() {
        // Both the app's static flag and the switch's account must show registered.
        assertNotNull(host.waitFor(() -> SIPProvider.registered && sw.account("1001").isRegistered() ? true : null, 15000));
    }

    private String waitToast(String text) {
        return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null, 15000);
    }

    private String toastContaining(String part) {
        // Checks once without waiting, so it can serve as a waitFor lambda.
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.contains(part) ? t : null;
    }

    private VoipSwitch.Message waitMessage(String text) {
        return host.waitFor(() -> {
            for (VoipSwitch.Message m : sw.messages()) if (m.text().equals(text)) return m;
            return null;
        }, 10000);
    }

    private Intent command(String key, Object value) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // A String[] value is put as an array extra, anything else as a String; a null value takes
        // the String branch.
        if (value instanceof String[]) i.putExtra(key, (String[]) value);
        else i.putExtra(key, (String) value);
        return i;
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(i);
        host.step();
    }

    private int rows(String table, String where, String... args) {
        // The cursor is closed in finally, so repeated polling does not leave cursors open.
        Cursor c = CallLogDatabase.getInstance(host.app).getReadableDatabase().query(table, null, where, args, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private Boolean notification(String title, String text) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing extra into "null", which never matches; a
            // notification on a channel with importance NONE is not counted.
            if (title.equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))
                    && text.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))
                    && nm.getNotificationChannel(n.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE) return true;
        }
        return null;
    }

    private boolean historyShows(SMSHistoryFragmentActivity history, String number, String status) {
        return listShows(history, R.id.sms_list, number, status);
    }

    /** Whether one row of the list shows all the texts. */
    private boolean listShows(android.app.Activity activity, int listId, String... texts) {
        ListView list = activity.findViewById(listId);
        // Each row view is built from the adapter rather than read from the list's children, so
        // rows off screen are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = AppHost.visibleTexts(list.getAdapter().getView(i, null, list));
            if (row.containsAll(Arrays.asList(texts))) return true;
        }
        return false;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // A null object sets the static field.
        f.set(null, value);
    }
}
