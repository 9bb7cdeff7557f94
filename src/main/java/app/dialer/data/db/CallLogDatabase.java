/*
 * Keeps the app's local SQLite store behind one helper per process: getInstance builds it once,
 * onCreate lays out eight tables, and writers change rows and then call notifyChange on the
 * table's content URI so cursors registered on that URI reload. Contact presence is held twice:
 * load() fills an in-memory map from the contacts table, updateStatus writes through at once, and
 * reset() only marks entries dirty until save() or saveAll() writes them in one transaction.
 * Top-ups and transfers share pendingIds, which lists rows whose status is neither 0 nor 1. The
 * query methods return open cursors that the caller must close.
 */
package app.dialer.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import app.data.local.database.FcmMessageEntry;
import dialer.data.local.database.TransactionRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's one local database: call log, contact numbers with presence, chat messages and
 * groups, SMS log, top-up history, money-transfer log and pushed messages. Each change notifies
 * the table's content URI so loaders watching it reload.
 */
public class CallLogDatabase extends SQLiteOpenHelper {
    private static final String TAG = "CallLogDatabase";
    private static final String DB_NAME = "calllog.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade, which drops every table, so all stored
     * rows are lost.
     */
    private static final int DB_VERSION = 1;
    /**
     * Base of the URIs below. They pair notifyChange here with cursors registered through
     * setNotificationUri, so they act as change keys for each table.
     */
    private static final String AUTHORITY = "content://app.dialer.data.db/";

    /** Call log and contact numbers (presence). */
    public static final Uri CONTENT_URI = Uri.parse(AUTHORITY + "calllog");
    /** Money-transfer log. */
    public static final Uri historyUri = Uri.parse(AUTHORITY + "transactions");
    /** Pushed messages. */
    public static final Uri NOTIFICATION_URI = Uri.parse(AUTHORITY + "notifications");
    /** Top-up history. */
    public static final Uri TOPUP_URI = Uri.parse(AUTHORITY + "topup");
    /** SMS log. */
    public static final Uri SMS_URI = Uri.parse(AUTHORITY + "smslog");
    /** Chat messages and groups. */
    public static final Uri MESSAGE_URI = Uri.parse(AUTHORITY + "messages");

    /** Sort order of the top-up history (query()); newest first. */
    public static final String SORT_ORDER = "date DESC";

    /**
     * Values stored in calllog.type. CallLogActivity shows any value other than 1 or 3 as
     * outgoing.
     */
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;
    public static final int TYPE_MISSED = 3;

    /** Status of a top-up or transfer that the server has not settled yet. */
    public static final int STATUS_PENDING = 2;

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static CallLogDatabase instance;

    /**
     * This is the application context whenever one exists, so the process-wide helper does not
     * keep an activity alive. It is used by notifyChange and by the address-book query in sync.
     */
    private final Context context;
    /** number -> {presence state, presence note}; mirrors the contacts table once loaded. */
    private final Map<String, Object[]> contacts = new HashMap<String, Object[]>();
    /** Numbers whose presence changed in memory and is not yet written. */
    private final Set<String> dirty = new HashSet<String>();

    /**
     * Synchronized so two threads cannot each build a helper. Only the first caller's context is
     * used; later arguments are ignored.
     */
    public static synchronized CallLogDatabase getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new CallLogDatabase(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Private, so callers go through getInstance. SQLiteOpenHelper does not open the file until
     * the first getReadableDatabase or getWritableDatabase call.
     */
    private CallLogDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the database file is first created. contacts.number, chatgroups.groupid,
     * topup.requestid and transactions.transactionid are UNIQUE, and the CONFLICT_IGNORE and
     * CONFLICT_REPLACE inserts below depend on that to keep one row per key.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calllog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE,"
                + " presencestate INTEGER DEFAULT 0, presencenote TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, sender TEXT,"
                + " receiver TEXT, groupowner TEXT, status INTEGER, direction INTEGER, unread INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE chatgroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupid TEXT UNIQUE, name TEXT,"
                + " members TEXT, msgcount INTEGER, unread INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE smslog (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, text TEXT,"
                + " status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE topup (_id INTEGER PRIMARY KEY AUTOINCREMENT, requestid INTEGER UNIQUE,"
                + " number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER UNIQUE,"
                + " number TEXT, name TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " messagecontent TEXT, date INTEGER, readstatus INTEGER DEFAULT 0, haslink INTEGER DEFAULT 0)");
    }

    /**
     * Any version change drops and recreates all eight tables, so no data survives. The drop order
     * does not matter because no table declares a reference to another.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[] {"calllog", "contacts", "messages", "chatgroups", "smslog", "topup",
                "transactions", "notifications"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * A null observer argument notifies every observer of uri, including loader cursors registered
     * with setNotificationUri.
     */
    private void notifyChange(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    // call log

    /** Logs a call; type is TYPE_INCOMING, TYPE_OUTGOING or TYPE_MISSED, duration in seconds. */
    public long addCall(String number, String name, long date, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("date", date);
        values.put("duration", duration);
        values.put("type", type);
        // insert returns the new row id, or -1 when the row could not be written, and that value
        // is passed back unchanged.
        long id = getWritableDatabase().insert("calllog", null, values);
        notifyChange(CONTENT_URI);
        return id;
    }

    /** Calls, newest first: _id, number, name, date, duration, type. */
    public Cursor queryCallLog() {
        return getReadableDatabase().query("calllog", null, null, null, null, null, "date DESC");
    }

    /** The number of the latest outgoing call, or "" when none was made. */
    public String getLastDialedNumber() {
        // Sorting by date DESC with limit "1" picks only the newest outgoing row. The type is
        // bound as a string argument, here "2".
        Cursor c = getReadableDatabase().query("calllog", new String[] {"number"}, "type = ?",
                new String[] {String.valueOf(TYPE_OUTGOING)}, null, null, "date DESC", "1");
        try {
            // A matching row whose number is null is treated the same as no row and gives "".
            if (c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
            return "";
        } finally {
            // The finally block closes the cursor even when the return comes from inside the try.
            c.close();
        }
    }

    // contact numbers with presence

    /** Reads the stored contact numbers and their presence into memory. */
    public synchronized void load() {
        // The query runs before the map is cleared, so a failing query leaves the previous map
        // untouched. dirty is cleared because memory now equals the table.
        Cursor c = getReadableDatabase().query("contacts", null, null, null, null, null, null);
        try {
            contacts.clear();
            dirty.clear();
            while (c.moveToNext()) {
                // Each value is {Integer state, String note}, the order in which writeContact
                // casts them back. Because the column is UNIQUE, no number is read twice.
                contacts.put(c.getString(c.getColumnIndexOrThrow("number")), new Object[] {
                        c.getInt(c.getColumnIndexOrThrow("presencestate")),
                        c.getString(c.getColumnIndexOrThrow("presencenote"))});
            }
        } finally {
            c.close();
        }
    }

    /**
     * Drops stored numbers that are no longer in the phone's address book (numbers compared as
     * digits only, as the service keys them).
     */
    public void sync() {
        // Both sides are reduced to digits before comparing, so "+1 (555) 010-2030" in the address
        // book matches a stored "15550102030". An empty address book removes every stored number.
        Set<String> phoneNumbers = new HashSet<String>();
        Cursor c;
        // Without the contacts permission the query throws SecurityException, and sync returns,
        // keeping every stored number.
        try {
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        } catch (SecurityException e) {
            Log.w(TAG, "sync: no contacts permission");
            return;
        }
        // A null cursor, which ContentResolver.query returns when the provider cannot be reached,
        // also leaves the store untouched.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if (number != null) {
                    phoneNumbers.add(number.replaceAll("\\D", ""));
                }
            }
        } finally {
            c.close();
        }
        List<String> gone = new ArrayList<String>();
        // Only the scan of the map holds the lock; the address-book query above runs unlocked. The
        // removals happen afterwards through remove() because removing while iterating keySet
        // would throw ConcurrentModificationException.
        synchronized (this) {
            for (String number : contacts.keySet()) {
                if (!phoneNumbers.contains(number.replaceAll("\\D", ""))) {
                    gone.add(number);
                }
            }
        }
        for (String number : gone) {
            remove(number);
        }
    }

    /** Adds a contact number (offline) unless it is stored already. */
    public synchronized void addContact(String number) {
        // The memory map decides whether the number is new. If a row with this number is already
        // stored, CONFLICT_IGNORE keeps that row instead of failing on the UNIQUE column.
        if (contacts.containsKey(number)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("presencestate", 0);
        values.put("presencenote", "");
        getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // A new contact starts offline, with state 0 and an empty note, the same values as the
        // column defaults.
        contacts.put(number, new Object[] {0, ""});
        notifyChange(CONTENT_URI);
    }

    public synchronized boolean contains(String number) {
        return contacts.containsKey(number);
    }

    /**
     * The number is dropped from the map, from the pending writes and from the table together, so
     * a later save() or saveAll() cannot write it back.
     */
    public synchronized void remove(String number) {
        contacts.remove(number);
        dirty.remove(number);
        getWritableDatabase().delete("contacts", "number = ?", new String[] {number});
        notifyChange(CONTENT_URI);
    }

    /** Stores a presence update of a contact (added when unknown). */
    public synchronized void updateStatus(String number, int status, String note) {
        // An unknown number is first inserted through addContact, which also notifies, and is then
        // overwritten with the new presence.
        if (!contacts.containsKey(number)) {
            addContact(number);
        }
        // A null note becomes "" so that writeContact never stores null in presencenote.
        contacts.put(number, new Object[] {status, note == null ? "" : note});
        // The entry is written immediately below, so it is taken off the pending set that save()
        // would write.
        dirty.remove(number);
        writeContact(getWritableDatabase(), number);
        notifyChange(CONTENT_URI);
    }

    /** Stored contact numbers: _id, number, presencestate, presencenote. */
    public Cursor queryContactNumbers() {
        // The sort compares text, so a number starting with "+" comes before numbers starting with
        // a digit.
        return getReadableDatabase().query("contacts", new String[] {"_id", "number", "presencestate", "presencenote"},
                null, null, null, null, "number ASC");
    }

    /** Marks every contact offline in memory: presence is unknown once the service stops. */
    public synchronized void reset() {
        // Only memory changes here, and nothing is notified. The table keeps the old presence
        // until save() or saveAll() writes the dirty numbers.
        for (Map.Entry<String, Object[]> entry : contacts.entrySet()) {
            entry.setValue(new Object[] {0, ""});
            dirty.add(entry.getKey());
        }
    }

    /** Writes the presence changes held in memory. */
    public synchronized void save() {
        // With nothing pending there is no write and no notification.
        if (dirty.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // All dirty rows are written in one transaction. If writeContact throws, nothing is
        // committed, and dirty.clear() is not reached, so the same numbers are still pending for
        // the next save().
        db.beginTransaction();
        try {
            for (String number : dirty) {
                writeContact(db, number);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dirty.clear();
        notifyChange(CONTENT_URI);
    }

    /** Writes every contact held in memory and drops stored rows that memory no longer has. */
    public synchronized void saveAll() {
        // Makes the table match the map inside one transaction: stored numbers missing from memory
        // are deleted, then every map entry is updated or inserted. It writes all entries even
        // when dirty is empty.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("contacts", new String[] {"number"}, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (!contacts.containsKey(c.getString(0))) {
                        db.delete("contacts", "number = ?", new String[] {c.getString(0)});
                    }
                }
            } finally {
                c.close();
            }
            for (String number : contacts.keySet()) {
                writeContact(db, number);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        dirty.clear();
        notifyChange(CONTENT_URI);
    }

    /**
     * Updates first, then inserts: update returns the number of rows changed, so 0 means the
     * number is not stored yet and a new row is added. number must be a key of the map, with an
     * Integer state and a String note as every writer here stores them.
     */
    private void writeContact(SQLiteDatabase db, String number) {
        Object[] presence = contacts.get(number);
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("presencestate", (Integer) presence[0]);
        values.put("presencenote", (String) presence[1]);
        if (db.update("contacts", values, "number = ?", new String[] {number}) == 0) {
            db.insert("contacts", null, values);
        }
    }

    // chat messages and groups

    public void saveMessage(ChatMessage msg) {
        // A one-to-one message is stored with groupowner "", which is what separates it from group
        // messages.
        insertMessage(msg, "");
    }

    public void saveGroupMessage(ChatMessage msg) {
        insertMessage(msg, msg.groupOwner);
        // The count is raised in SQL as msgcount + 1, so no prior read is needed. A group id with
        // no chatgroups row matches nothing, and no count changes.
        getWritableDatabase().execSQL("UPDATE chatgroups SET msgcount = msgcount + 1 WHERE groupid = ?",
                new Object[] {msg.groupOwner});
    }

    private void insertMessage(ChatMessage msg, String group) {
        ContentValues values = new ContentValues();
        values.put("content", msg.content);
        values.put("sender", msg.sender);
        values.put("receiver", msg.receiver);
        // A null group is stored as "", the same marker as a one-to-one message.
        values.put("groupowner", group == null ? "" : group);
        values.put("status", msg.status);
        values.put("direction", msg.direction);
        values.put("unread", msg.unread);
        values.put("date", msg.timestamp);
        getWritableDatabase().insert("messages", null, values);
        notifyChange(MESSAGE_URI);
    }

    /** Stores a notice line ("a group has been created" ...) in a group's conversation. */
    public void addGroupNotice(String to, String groupId, String notice) {
        // The notice is stored as an unread message with direction 2, an empty sender and the
        // current time, through insertMessage. Unlike saveGroupMessage, it does not raise the
        // group's msgcount.
        ChatMessage msg = new ChatMessage();
        msg.content = notice;
        msg.sender = "";
        msg.receiver = to;
        msg.groupOwner = groupId;
        msg.status = 200;
        msg.direction = 2;
        msg.unread = 1;
        msg.timestamp = System.currentTimeMillis();
        insertMessage(msg, groupId);
    }

    /**
     * CONFLICT_REPLACE on the UNIQUE groupid deletes an existing row for the group and inserts a
     * new one. So re-adding a group resets its unread to the default 0 and gives it a new _id.
     */
    public void addGroup(String groupId, String name, String members, int msgCount) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("name", name);
        values.put("members", members);
        values.put("msgcount", msgCount);
        getWritableDatabase().insertWithOnConflict("chatgroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(MESSAGE_URI);
    }

    public boolean hasGroup(String groupId) {
        Cursor c = getReadableDatabase().query("chatgroups", new String[] {"_id"}, "groupid = ?",
                new String[] {groupId}, null, null, null);
        try {
            // Only whether any row exists matters; getCount forces the query to run.
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Unlike addGroup, this updates the row in place, so columns that are left out keep their
     * values. If no row exists, one is inserted with only the given columns: updateGroupInfo("g1",
     * "", "", -1, -1) creates a row holding just groupid, with msgcount null and unread 0.
     */
    public void updateGroupInfo(String groupId, String members, String name, int msgCount, int unread) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        // an empty name/members or a negative count leaves the stored value (the engine's group changes)
        if (name != null && name.length() > 0) values.put("name", name);
        if (members != null && members.length() > 0) values.put("members", members);
        if (msgCount >= 0) values.put("msgcount", msgCount);
        if (unread >= 0) values.put("unread", unread);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update("chatgroups", values, "groupid = ?", new String[] {groupId}) == 0) {
            db.insert("chatgroups", null, values);
        }
        notifyChange(MESSAGE_URI);
    }

    // SMS log

    public void addEntry(SmsLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.number);
        values.put("text", entry.text);
        values.put("status", entry.status);
        // The entry's time goes into the date column, which querySmsLog sorts on.
        values.put("date", entry.time);
        getWritableDatabase().insert("smslog", null, values);
        notifyChange(SMS_URI);
    }

    /** Sent SMS, newest first: _id, number, text, status (0 sent, 1 not sent), date. */
    public Cursor querySmsLog() {
        return getReadableDatabase().query("smslog", null, null, null, null, null, "date DESC");
    }

    // top-up history

    /** Records a top-up request; status 1 success, 0 failed, STATUS_PENDING while unsettled. */
    public void insert(int requestId, String number, String amount, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("requestid", requestId);
        values.put("number", number);
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", date);
        // requestid is UNIQUE, so recording the same request again replaces the earlier row
        // instead of adding a second one.
        getWritableDatabase().insertWithOnConflict("topup", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(TOPUP_URI);
    }

    /** Top-up history in SORT_ORDER: _id, requestid, number, amount, status, date. */
    public Cursor query() {
        return getReadableDatabase().query("topup", null, null, null, null, null, SORT_ORDER);
    }

    /**
     * This overload works on top-ups, not contacts, and matches on requestid. An unknown id
     * changes no row but still sends a notification.
     */
    public void updateStatus(int requestId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("topup", values, "requestid = ?", new String[] {String.valueOf(requestId)});
        notifyChange(TOPUP_URI);
    }

    /** Request ids of the top-ups neither successful (1) nor failed (0). */
    public String[] getPendingIds() {
        return pendingIds("topup", "requestid");
    }

    /**
     * Any status outside 0 and 1 is listed, so STATUS_PENDING (2) and any other value count as
     * pending. The array is sized from getCount and filled while moveToNext succeeds. Ids come
     * back as text, so requestid 42 becomes "42".
     */
    private String[] pendingIds(String table, String idColumn) {
        Cursor c = getReadableDatabase().query(table, new String[] {idColumn}, "status NOT IN (0, 1)",
                null, null, null, null);
        try {
            String[] ids = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getString(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    // money transfers

    public void addTransaction(TransactionRecord record) {
        ContentValues values = new ContentValues();
        values.put("transactionid", record.transactionId);
        values.put("number", record.number);
        values.put("name", record.name);
        values.put("amount", record.amount);
        values.put("status", record.status);
        values.put("date", record.time);
        // transactionid is UNIQUE, so a record arriving again for the same transfer replaces the
        // stored row, status included.
        getWritableDatabase().insertWithOnConflict("transactions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(historyUri);
    }

    /** Transfer log, newest first: _id, transactionid, number, name, amount, status, date. */
    public Cursor queryTransactionLog() {
        return getReadableDatabase().query("transactions", null, null, null, null, null, "date DESC");
    }

    public void updateTransactionStatus(int transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches on transactionid; an unknown id changes no row but still sends a notification.
        getWritableDatabase().update("transactions", values, "transactionid = ?",
                new String[] {String.valueOf(transactionId)});
        notifyChange(historyUri);
    }

    /** Ids of the transfers neither successful (1) nor failed (0). */
    public String[] getPendingTransactionIds() {
        return pendingIds("transactions", "transactionid");
    }

    // pushed messages

    /** Stores a pushed message: its title in "number" (the list's sender line), its text in "messagecontent". */
    public void insertFcmMessage(FcmMessageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.title);
        values.put("messagecontent", entry.description);
        values.put("date", entry.date);
        // checkStatus and haveUrl go into readstatus and haslink, so getUnreadCount counts only
        // entries stored with checkStatus 0.
        values.put("readstatus", entry.checkStatus);
        values.put("haslink", entry.haveUrl);
        getWritableDatabase().insert("notifications", null, values);
        notifyChange(NOTIFICATION_URI);
    }

    /** Pushed messages, newest first: _id, number, messagecontent, date, readstatus, haslink. */
    public Cursor getNotifications() {
        return getReadableDatabase().query("notifications", null, null, null, null, null, "date DESC");
    }

    public int getUnreadCount() {
        // COUNT(*) returns a single row even when no message is unread, so the result is 0 in that
        // case.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notifications WHERE readstatus = 0", null);
        try {
            // The moveToFirst check only guards against an empty cursor, which falls back to 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
