/*
 * Static helpers that read the device contacts provider to find contact ids, lookup keys, display
 * names, emails, starred state and photos. They also turn bitmaps into circles and fill ImageViews
 * with a Glide-loaded photo or a round initials avatar. Most lookups build a PhoneLookup filter
 * URI from a number, query the ContentResolver, read one column and close the cursor before
 * returning. queryStarredContacts instead hands its open cursor to the caller. A lazily built
 * five-thread pool runs background work, and saveLong needs initPreferences to have run first.
 */
package com.elvalio.itelmobiledialer.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactUtils 
{
	/**
	 * Shared by all callers; stays null until initPreferences runs, and saveLong uses it without a
	 * null check.
	 */
	private static SharedPreferences preferences;

	/**
	 * Plain holder of contact fields; none of the methods here fill or read it.
	 */
	public static class ContactInfo
	{
		public String contactId;
		public String phoneNumber;
		public String displayName;
		public String lookupKey;
		public Uri photoUri;
		public String thumbnailUri;
	}
	
	/**
	 * volatile so the double-checked creation in runInBackground publishes a fully built pool to
	 * other threads.
	 */
	private static volatile ExecutorService executor;
    /**
     * Creates the pool on first use or after it was shut down, then queues the task; at most five
     * tasks run at once and the rest wait in the pool's queue.
     */
    public static void runInBackground(Runnable runnable) {
        if (executor == null || executor.isShutdown()) {
            synchronized (ExecutorService.class) {
                // Checked again under the lock so two threads that both passed the first check
                // don't each create a pool.
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }
        executor.execute(runnable);
    }

    /**
     * A null or empty number lists every starred contact; otherwise the contacts filter URI
     * narrows them to matches for the number. The cursor is returned open, so the caller must
     * close it, and it can be null if the query fails.
     */
    public static Cursor queryStarredContacts(Context context, String number){
	    Uri directoryUri = TextUtils.isEmpty(number) ? ContactsContract.Contacts.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(number));
	    String[] projection = new String[]{
	            ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.Data._ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
	    // STARRED holds 1 for favourites; the value is bound as a selection argument.
	    String selection = ContactsContract.Data.STARRED + "=?";
        String[] selectionArgs = new String[] { "1" };
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        @SuppressLint("Recycle") Cursor cur = context.getContentResolver().query(directoryUri,
                projection, selection, selectionArgs, sortOrder);

        return cur;
    }
	
	/**
	 * Masks the bitmap to a circle on a transparent canvas of the same size; a null input yields
	 * the person drawable and any drawing failure returns the input unchanged.
	 */
	public static Bitmap toCircleBitmap(Bitmap bm) { 
		if (bm == null)
			return BitmapFactory.decodeResource(ApplicationContextHolder.getAppResources(), R.drawable.person);
	    
		try {
	        int w = bm.getWidth(); 
	        int h = bm.getHeight(); 
	         
	        Bitmap newBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
	        
	        Canvas canvas = new Canvas(newBm); 
	        Paint paint = new Paint(); 
	        Rect rect = new Rect(0, 0, w, h); 
	     
	        paint.setAntiAlias(true); 
	        canvas.drawARGB(0, 0, 0, 0); 
	        paint.setColor(0xff424242);
	        // The radius is half the width, so for a 100x60 bitmap the circle centred at (50,30)
	        // with radius 50 is clipped at top and bottom.
	        canvas.drawCircle(w / 2, h / 2, w / 2, paint); 
	     
	        // SRC_IN keeps source pixels only where the circle was already drawn, which cuts the
	        // photo to the circle's shape.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
	        canvas.drawBitmap(bm, rect, rect, paint); 
	     
	        return newBm; 
	     } catch (Exception e) {
	    	 return bm;
	     }
	}
	
	/**
	 * Returns the contact's first email in localized alphabetical order, or null when the contact
	 * has none.
	 */
	public static String getEmailByContactId(Context ctx, long id) {
		ContentResolver cr = ctx.getContentResolver(); 
		
		Uri uri = Email.CONTENT_URI;

		String[] projection = new String[] { 
	            Contacts._ID, 
	            Contacts.Photo.CONTACT_ID, 
	            Email.DATA1, 
	            Email.TYPE 
			};  
		
		String selection = Email.CONTACT_ID  + " = '" + id + "'";
		
		String sortOrder = Email.DATA1 + " COLLATE LOCALIZED ASC";
		
		Cursor cur = cr.query(uri, projection, selection, null, sortOrder);
		
		Log.d("result found", ""+cur.getCount());
		
		String ret = null;
		int columnIndex = cur.getColumnIndex(Email.DATA1);
		if (cur.moveToNext()) 
		{
			// Only the first row is read, which the sort order makes the alphabetically first
			// address.
			ret = cur.getString(columnIndex);
		}
		cur.close();
		return ret;
	}
	
	/**
	 * Returns the contact id of the last matching PhoneLookup row, or -1 for a null or empty
	 * number or no match.
	 */
	public static long getContactIdByPhone(final Context ctx, final String phone) 
	{
		long ret = -1;
		if (phone != null && !phone.equals(""))
		{
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			final String[] projection = new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.Data._ID};
			// Rows are kept only when the display name is the number itself, with or without a
			// leading plus; for 4711 that is a name of 4711 or +4711.
			final String selection = ContactsContract.Data.DISPLAY_NAME + " = ? or " + ContactsContract.Data.DISPLAY_NAME + " = ?";
			final String[] selectionArgs = new String[] {phone, "+" + phone};
			
			Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null) 
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// Each row overwrites ret, so with several matches the last one wins;
						// getInt narrows the id before it widens back to long.
						ret = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
		}
		return ret;
		
	}
	
	/**
	 * Returns "" when nothing is found.
	 */
	public static String getContactLookupKey(final Context ctx, final String phone) 
	{
		String ret = "";
		if (phone != null && !phone.equals(""))
		{
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			final String[] projection = new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY};
			final Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// Only the first matching row's lookup key is taken.
				ret = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			}
			if (cursor != null) cursor.close();
		}
		return ret;
		
	}
	
	/**
	 * Returns null when nothing matches or contacts can't be read; with several matches the last row's
	 * name is returned.
	 */
	public static String getContactDisplayName(final Context ctx, final String phone) 
	{
		String ret = null;
		// Checked first so a missing READ_CONTACTS permission returns null before any query runs.
		if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return ret;
		if (phone != null && !phone.equals(""))
		{
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			final String[] projection = new String[] {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.Data._ID};
			final Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) 
			{
				if (cursor.moveToFirst())
				{
					do
					{
						ret = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return ret;
		
	}
	
	/**
	 * Takes the first character of the first two space-separated words, or of the single word.
	 * Null or empty gives ?, a one-character string comes back as is, and a leading plus is
	 * stripped first, so "+49 123" gives "41". Any exception gives ER.
	 */
	private static String getInitials(String str)
    {
    	try
    	{        
	    	if(str == null || str.equals(""))
	    		return "?";
	    	if(str.length() == 1)
	    		return str;
	    	if(str.startsWith("+") && str.length() > 1)
	    		return getInitials(str.substring(1));
	    	
	    	// Trimming and collapsing runs of spaces keeps split from producing empty parts, whose
	    	// charAt(0) would throw.
	    	str = str.trim().replaceAll(" +"," ");

	    	String[] parts = str.split(" ");
	    	
	    	if(parts.length > 1)
		    	return "" + parts[0].charAt(0) + parts[1].charAt(0);
	    	else
	    		return "" + str.charAt(0);
    	}
		catch(Exception e)
		{
			e.printStackTrace();
			return "ER";
		}
    }
	
	/**
	 * Matches the number exactly against Phone.NUMBER, with or without a leading plus, taking the
	 * last matching contact id. It returns that contact's photo URI only when a Photo data row
	 * exists, otherwise null.
	 */
	public static Uri getContactPhotoUri(final Context context, String number) 
	{
		long contactId = -1;
		if (number != null && !number.equals(""))
		{
			ContentResolver cr = context.getContentResolver();
			 
			if (!number.equals("")) {
			    Cursor cursor = cr.query(Phone.CONTENT_URI,
			       new String[]{Phone.DISPLAY_NAME, Phone.CONTACT_ID, },
			       Phone.NUMBER + " = ? or " + Phone.NUMBER + " = ?",
			       new String[]{number, "+" + number}, null);
			    if(cursor != null) 
			    {
				    if (cursor.moveToFirst()) {
				        do {
				            contactId = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.CONTACT_ID));
				        } while (cursor.moveToNext());
				    }
				    
				    cursor.close();
			    }
			}
			
			if(contactId == -1)
			{
				return null;
			}

			try
			{
				// Only whether a Photo data row exists for the contact matters; the cursor is
				// closed without being read.
				Cursor avatarCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, 
					ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + 
							ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", 
					null, null);
				if (avatarCursor != null && avatarCursor.moveToFirst()) {
					avatarCursor.close();
				} 
				else {
					if (avatarCursor != null) avatarCursor.close();
					return null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
			// Appends the contact id and then the photo directory segment to the contacts URI.
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
		return null;
	}
	
	/**
	 * Opens the app's private preferences file named after its package; later calls do nothing
	 * once it is set.
	 */
	public static void initPreferences(Context context)
	{
		if (preferences == null)
		{
			preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * Scans all starred contacts and compares each _id, as a string, with contactId; returns false
	 * when none match or the query returns null.
	 */
	public static boolean isStarredContact(final Context ctx, final String contactId)
	{
		boolean ret = false;
		
		@SuppressLint("InlinedApi") final String[] projection = new String[] {
                "_id", ContactsContract.Contacts.DISPLAY_NAME };
		 
		final Cursor contacts = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Data.STARRED + "=?", new String[] { "1" }, null);
		if (contacts != null) {
			while (contacts.moveToNext()) 
			{
				String id = contacts.getString(contacts.getColumnIndex("_id"));
				if (id.equals(contactId))
				{
					ret = true;
					break;
				}
			}
			contacts.close();
		}
		return ret;
	}
	
	/**
	 * Returns null when the number is empty, contacts can't be read, no contact matches or the contact
	 * has no photo; with several matches the last contact id is used.
	 */
	public static Bitmap getContactPhoto(final Context context, String number) {
		long id = -1;
		Bitmap photoBitmap = null;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return photoBitmap;

		if (number != null && !number.equals("")) {
			if (!number.equals("")) {
				final Uri uri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));
				final String[] projection = new String[] {
						ContactsContract.Data.DISPLAY_NAME,
						ContactsContract.Contacts.Data._ID };
				final Cursor cursor = context.getContentResolver().query(uri,
						projection, null, null, null);
				String contactId = "";

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// Each row overwrites contactId, so the last match wins; with no rows
							// it stays empty and no photo is read.
							contactId = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.Contacts.Data._ID));
						} while (cursor.moveToNext());
					}

					cursor.close();
				}
				else {
					contactId = "";
				}

				if(contactId != null && !contactId.equals("")) {
					id = Long.parseLong(contactId);

					if(id >= 0) {
						Uri photoBitmapUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						// Gives null when the contact has no photo, which leaves photoBitmap null.
						InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoBitmapUri);
						if(inputStream != null){
							photoBitmap = BitmapFactory.decodeStream(inputStream);
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		return photoBitmap;
	}

	/**
	 * A null path shows the defaultRes drawable at once; otherwise Glide loads the file as a
	 * bitmap into a ContactPhotoTarget that also gets the activity and defaultRes.
	 */
	public static void loadContactPhoto(Activity parent, String path, ImageView contact_img_view, int defaultRes){
		if(path == null){
			Drawable placeholder = parent.getResources().getDrawable(defaultRes);
			contact_img_view.setImageDrawable(placeholder);
			return;
		}

		WeakReference<ImageView> ivRef = new WeakReference<>(contact_img_view);

		File f = new File(path);

		final com.bumptech.glide.BitmapTypeRequest<String> request = com.bumptech.glide.manager.RequestManagerRetriever.get().get(parent).load(path).asBitmap();
		// Disk caching is off, and the signature is the file's last-modified time, so a changed
		// file at the same path gets a new cache key; a missing file gives 0.
		request.diskCacheStrategy(DiskCacheStrategy.NONE);
		request.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(f.lastModified())));
		request.into(new ContactPhotoTarget(ivRef.get(), ivRef, parent, defaultRes));
	}

	@SuppressLint("CheckResult")
	public static void loadContactPhotoOrInitials(Activity parent, String path, ImageView contact_img_view, String displayName){
		// For a null or blank path, any pending Glide load on the view is cleared first so a late
		// photo can't replace the initials drawn next.
		if(path == null || path.trim().equals("")){
			com.bumptech.glide.Glide.clear(contact_img_view);
			showInitials(displayName, contact_img_view);
			return;
		}

		File f = new File(path);

		final com.bumptech.glide.BitmapTypeRequest<String> request = com.bumptech.glide.manager.RequestManagerRetriever.get().get(parent).load(path).asBitmap();
		// RESULT caches the decoded bitmap on disk; the last-modified signature still gives a
		// fresh entry when the file changes.
		request.diskCacheStrategy(DiskCacheStrategy.RESULT);
		request.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(f.lastModified())));
		request.into(new InitialsImageTarget(contact_img_view, contact_img_view, displayName));
	}

	public static void showInitials(final String displayName, final ImageView view){
		// Returns without touching the view when displayName is null, so whatever image it held
		// stays.
		if(displayName == null) return;
		final AvatarColorProvider provider = AvatarColorProvider.DEFAULT;
		final String initials = getInitials(displayName);
		// text avatar with the initials, coloured per display name
		final InitialsDrawable.Builder builder = InitialsDrawable.builder();
		// A fixed 96 by 96 round avatar with a 36 size font; the colour comes from the full
		// display name, not from the initials.
		builder.width(96);
		builder.height(96);
		builder.fontSize(36);
		builder.round();
		view.setImageDrawable(builder.build(initials, provider.getColor(displayName)));
	}

	public static void saveLong(String key, long value)
	{
		// apply writes asynchronously; preferences must already have been set by initPreferences.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}

}
