/*
 * Keeps contacts in an in-memory SQLite database with two tables, raw contacts and their data
 * rows, and serves them through views, so a contact's id is the same as its raw contact's id.
 * query maps each URI pattern to a view and a WHERE clause and then appends the caller's
 * selection. insert and delete serve the static add and delete helpers, which reach the provider
 * through a ContentResolver. Every write notifies Contacts.CONTENT_URI, which is also the
 * notification URI of every cursor returned, so open lists re-query. Inside applyBatch these
 * notices are held back until the batch ends, so a contact added by add() produces exactly one
 * notice.
 */
package com.elvalio.itelmobiledialer.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric does not have: raw
 * contacts with data rows (name, phone, photo) in SQLite, read through the usual views (contacts,
 * filter, data/phones, phone_lookup, photos). Like the real one it needs READ_CONTACTS / WRITE_CONTACTS
 * and tells observers of Contacts.CONTENT_URI about every change.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Codes returned by MATCHER, one per URI shape that query, insert, delete and openFile tell
     * apart.
     */
    private static final int RAW = 1, RAW_ID = 2, DATA = 3, PHONES = 4, PHONE_ID = 5, CONTACTS = 6, CONTACT_ID = 7,
            FILTER = 8, PHOTO = 9, LOOKUP = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        // A filter URI without text maps to CONTACTS, so an empty search lists every contact.
        MATCHER.addURI(a, "contacts/filter", CONTACTS);
        MATCHER.addURI(a, "contacts/filter/*", FILTER);
        MATCHER.addURI(a, "contacts/#/photo", PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", PHOTO);
        MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
    }
    /**
     * SQL expression that builds a contact's photo URI from its raw id, such as
     * ".../contacts/3/photo" for id 3; that URI matches PHOTO, so openFile can serve it.
     */
    private static final String PHOTO_URI = "'content://" + ContactsContract.AUTHORITY + "/contacts/'||r._id||'/photo'";
    /**
     * Created in onCreate and kept only in memory, so its contents end with the provider instance.
     */
    private SQLiteDatabase db;

    /** Installs the provider in the running Robolectric app. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact as the phone's contacts app does: one batch with the raw contact, then its name,
     * phone and photo rows (one change notice at the end). Returns the contact's id.
     */
    public static long add(ContentResolver resolver, String name, boolean starred, byte[] photo, String... numbers) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact must be operation 0: every data row refers back to its result, and the
        // returned id is parsed from it.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.STARRED, starred ? 1 : 0).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // An empty numbers array adds no phone row; a null element adds a phone row with a null
        // number.
        for (String number : numbers) ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).build());
        if (photo != null) ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        try {
            // Result 0 is a raw_contacts URI such as raw_contacts/5, and 5 is also the contact id
            // because the views reuse the raw id. Any failure is rethrown unchecked so tests need
            // no checked exceptions.
            return ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentProviderOperation.Builder data(String mime) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mime);
    }

    /** Deletes a contact as the contacts app does. */
    public static void delete(ContentResolver resolver, long contactId) {
        // Works with a contact id because contact ids and raw ids are the same here.
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId), null, null);
    }

    /**
     * True only while applyBatch runs; changed() does nothing while it is set.
     */
    private boolean inBatch;

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
            throws OperationApplicationException {
        inBatch = true;
        try {
            // The base class applies each operation through insert, whose notices are suppressed
            // while the flag is set.
            return super.applyBatch(ops);
        } finally {
            inBatch = false;
            // Runs in finally, so observers are told even when an operation in the batch fails
            // partway.
            changed();
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // starred is stored as 0 or 1; the contacts view copies it.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
        // data1 holds the name or number and data15 the photo bytes, the columns that
        // StructuredName.DISPLAY_NAME, Phone.NUMBER and Photo.PHOTO name.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data15 BLOB)");
        // Start of an EXISTS test for a data row of the contact; each use appends the MIME type
        // literal and the closing parenthesis.
        String has = "EXISTS (SELECT 1 FROM data x WHERE x.raw_contact_id = r._id AND x.mimetype = ";
        // One row per raw contact: display_name comes from its name row (null if none),
        // has_phone_number is 0 or 1, and both photo columns are null unless a photo row exists.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r.starred AS starred, 'lookup' || r._id AS lookup,"
                + " (SELECT data1 FROM data x WHERE x.raw_contact_id = r._id AND x.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name, " + has + "'" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                + " CASE WHEN " + has + "'" + Photo.CONTENT_ITEM_TYPE + "') THEN " + PHOTO_URI + " END AS photo_thumb_uri,"
                + " CASE WHEN " + has + "'" + Photo.CONTENT_ITEM_TYPE + "') THEN " + PHOTO_URI + " END AS photo_uri"
                + " FROM raw_contacts r");
        // Each data row joined with its contact's columns; contact_id repeats raw_contact_id so
        // callers can filter on either.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1,"
                + " d.data15 AS data15, c.display_name AS display_name,"
                + " c.lookup AS lookup, c.starred AS starred, c.photo_thumb_uri AS photo_thumb_uri, c.photo_uri AS photo_uri"
                + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    private void need(String permission) {
        // Thrown as SecurityException, the exception the no-permission test expects the app to
        // handle.
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + permission);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        need(Manifest.permission.READ_CONTACTS);
        // Contacts view is the default; only the photo, data and phone cases switch to view_data.
        String table = "contacts";
        String where = null;
        List<String> whereArgs = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CONTACTS: break;
            case CONTACT_ID: where = "_id = ?"; whereArgs.add(String.valueOf(ContentUris.parseId(uri))); break;
            case FILTER:
                String text = uri.getLastPathSegment();
                where = "(display_name LIKE ? OR display_name LIKE ? OR _id IN (SELECT contact_id FROM view_data"
                        + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE ?))";
                whereArgs.add(text + "%");
                whereArgs.add("% " + text + "%");
                whereArgs.add("%" + text + "%");
                break;
            case PHOTO:
                table = "view_data";
                where = "mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = ?";
                // For contacts/#/photo, segment 1 is the contact id.
                whereArgs.add(uri.getPathSegments().get(1));
                break;
            // lookup() adds its own arguments, which come before any caller arguments, in the
            // order of the placeholders.
            case LOOKUP: where = "_id IN (" + lookup(uri.getLastPathSegment(), whereArgs) + ")"; break;
            case DATA: table = "view_data"; break;
            case PHONES: table = "view_data"; where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"; break;
            case PHONE_ID: table = "view_data"; where = "_id = ?"; whereArgs.add(String.valueOf(ContentUris.parseId(uri))); break;
            default: throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (args != null) for (String s : args) whereArgs.add(s);
        }
        // Rewritten to NOCASE so sort orders written for the phone's provider run against this
        // database.
        if (sortOrder != null) sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        Cursor c = db.query(table, projection, where, whereArgs.toArray(new String[0]), null, null, sortOrder);
        // Every cursor listens on Contacts.CONTENT_URI, the URI changed() notifies, so any write
        // refreshes every open query.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    /**
     * Placeholders for the contact ids (added to args) with a number equal to the looked-up one, or ending in its
     * last 7+ digits (the phone's loose match).
     */
    private String lookup(String number, List<String> args) {
        // Only digits are compared, so "+47 900 67 890" and "4790067890" are the same number.
        String wanted = number.replaceAll("\\D", "");
        StringBuilder ids = new StringBuilder("?");
        // The leading "-1" keeps the IN list from ever being empty; ids start at 1, so it matches
        // no contact.
        args.add("-1");
        try (Cursor c = db.rawQuery("SELECT contact_id, data1 FROM view_data WHERE mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                String digits = c.getString(1) == null ? "" : c.getString(1).replaceAll("\\D", "");
                // Exact digits match, or, when both numbers have at least 7 digits, one ends with
                // the other: "90067890" matches "4790067890", while "890" matches nothing.
                boolean same = digits.equals(wanted) || Math.min(digits.length(), wanted.length()) >= 7
                        && (digits.endsWith(wanted) || wanted.endsWith(digits));
                // An empty looked-up number matches no contact, even a stored number whose digits
                // are also empty.
                if (same && wanted.length() > 0) {
                    ids.append(",?");
                    // A contact with two matching numbers is listed twice, which IN tolerates.
                    args.add(c.getString(0));
                }
            }
        }
        return ids.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        need(Manifest.permission.WRITE_CONTACTS);
        int match = MATCHER.match(uri);
        // Only whole raw contacts and data rows can be created; writes through the read-only views
        // are refused.
        if (match != RAW && match != DATA) throw new IllegalArgumentException("cannot insert into " + uri);
        // insertOrThrow raises an exception instead of returning -1, so a failed insert never
        // hands back a URI ending in -1.
        long id = db.insertOrThrow(match == RAW ? "raw_contacts" : "data", null, values);
        changed();
        // Appends the new id to the requested URI, giving raw_contacts/N for operation 0 of add().
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        need(Manifest.permission.WRITE_CONTACTS);
        int match = MATCHER.match(uri);
        if (match != RAW_ID && match != CONTACT_ID) throw new IllegalArgumentException("cannot delete " + uri);
        String id = String.valueOf(ContentUris.parseId(uri));
        // Data rows go first so none is left without its raw contact; selection and args are
        // ignored.
        db.delete("data", "raw_contact_id = ?", new String[] {id});
        // The count returned is the number of raw contacts removed, 0 or 1.
        int n = db.delete("raw_contacts", "_id = ?", new String[] {id});
        changed();
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        need(Manifest.permission.READ_CONTACTS);
        if (MATCHER.match(uri) != PHOTO) throw new java.io.FileNotFoundException(uri.toString());
        try (Cursor c = query(uri, new String[] {Photo.PHOTO}, null, null, null)) {
            // A contact with no photo row, or a photo row with no bytes, is reported as a missing
            // file.
            if (!c.moveToFirst() || c.getBlob(0) == null) throw new java.io.FileNotFoundException(uri.toString());
            // The bytes are written to a temporary file because a ParcelFileDescriptor needs a
            // real file to open.
            File file = File.createTempFile("contact-photo", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(0));
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // A write failure is reported as FileNotFoundException, the only checked exception
            // openFile may throw.
            throw new java.io.FileNotFoundException(e.toString());
        }
    }

    private void changed() {
        // Skipped inside a batch; applyBatch sends the single notice once the batch ends.
        if (!inBatch) getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
