/*
 * Shows a phone-book list of either device contacts that have a phone number and a non-empty
 * display name, or starred contacts, filtered by a search text, with letter headers and a side
 * index for jumping. Loader 0 supplies the rows: onCreateLoader builds its query from contactType
 * and searchText, and onLoadFinished swaps the cursor into ContactsAdapter and rebuilds the
 * side-index sections from it. Loader 1 reads stored contact numbers from CallLogDatabase into
 * contactInfoById. Text from the in-layout search field and from the toolbar SearchView both goes
 * through searchContacts, which restarts loader 0 only when the text really changes. Views are
 * looked up in onActivityCreated, so onCreateView must have set rootView and appContext first.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.FastScrollListener;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;
import dialer.data.local.database.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
  /**
   * Static, so every instance of this fragment shares it; it is set to true on activity creation,
   * on resume and after each contact load.
   */
  public static boolean needsReload = true;
  /**
   * Read only when loader 0 is created, so the caller sets it before the fragment starts; a later
   * change shows only after that loader is restarted.
   */
  public ContactType contactType = ContactType.all;
  SearchView searchView;
  ContactsAdapter contactsAdapter;
  /**
   * Null means no filter; searchContacts stores empty text as null, so empty and null count as the
   * same search.
   */
  String searchText;
  GestureDetector scrollDetector;
  /**
   * Accumulated by ScrollGestureListener.onScroll; updateSideIndex reads scrollY as a position
   * within the side index's height.
   */
  static float scrollX;
  static float scrollY;

  /**
   * Last touch position on a list row, written by the row touch listener in bindView and shifted
   * by TouchGestureListener.
   */
  private static float touchX;
  private static float touchY;
  /**
   * Set in onCreateView and used by the adapter constructor and the gesture detectors, so it must
   * be set before onActivityCreated runs.
   */
  static Context appContext;
  private View rootView = null;
  private ListView listView = null;
  private FastScrollListener scrollListener;
  TextView indexPopup = null;
  CustomLinearLayout sideIndex = null;
  private RelativeLayout mainWindow = null;
  private ViewTreeObserver treeObserver = null;
  EditText searchEdit = null;
  private ImageButton addContactButton = null;
  private Bundle savedState;
  private Handler handler = null;
  private String[] projection;
  /**
   * Each entry holds the section name at index 0 and that section's first list position at index
   * 1, as updateSideIndex reads them.
   */
  private ArrayList<Object[]> sections = null;
  private boolean firstLoad = true;
  /**
   * Keyed by the _id column of the loader 1 cursor; created in onCreate before loader 1 is
   * registered, because that loader's callbacks write to it.
   */
  private HashMap<Long, ContactInfo> contactInfoById = null;

  /**
   * Uses searchEdit's window token, so it only works after onActivityCreated has looked up
   * searchEdit.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
  }

  /**
   * Compares the new text, with empty turned into null, against the current searchText; only a
   * real change is stored and reloads the list. Returns true on every path so it can serve as a
   * query listener's result. For example, "" while searchText is null returns at once, while "ann"
   * after "an" restarts loader 0.
   */
  public boolean searchContacts(String text) {
    Log.i("ContactsFragment", "searchText() new text: " + text);
    // new query string, reload the list
    if (TextUtils.isEmpty(text)) {
      text = null;
    }
    if (searchText == null && text == null) {
      // no change
      return true;
    }
    if (searchText != null && searchText.equals(text)) {
      // no change
      return true;
    }
    
    searchText = text;
    // restartLoader, not initLoader, because initLoader would keep the existing loader and its old
    // query; onCreateLoader then builds a query with the new searchText.
    LoaderManager.getInstance(this).restartLoader(0, null, this);
    return true;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    savedState = savedInstanceState;
    // Starts with no cursor; rows appear when onLoadFinished for loader 0 swaps one in.
    contactsAdapter = new ContactsAdapter(null);
    setListAdapter(contactsAdapter);
    needsReload = true;
    handler = new Handler();

    mainWindow = rootView.findViewById(R.id.main_window);
    searchEdit = rootView.findViewById(R.id.searchText);

    searchEdit.addTextChangedListener(new SearchTextWatcher());

    addContactButton = rootView.findViewById(R.id.add_contact);
    addContactButton.requestFocus();
    addContactButton.setOnClickListener(new AddContactClickListener(this));

    indexPopup = rootView.findViewById(R.id.scroll_text);
    // Stays hidden until updateSideIndex shows it during a drag on the side index.
    indexPopup.setVisibility(View.INVISIBLE);

    treeObserver = mainWindow.getViewTreeObserver();
    treeObserver.addOnPreDrawListener(new ContactsPreDrawListener(this));

    listView = rootView.findViewById(android.R.id.list);

    scrollListener = new FastScrollListener(contactsAdapter);
    listView.setOnScrollListener(scrollListener);

    sideIndex = rootView.findViewById(R.id.side_index);
    // Runs ScrollGestureListener, whose onScroll moves scrollY and calls updateSideIndex.
    scrollDetector = new GestureDetector(appContext, new ScrollGestureListener());
    sideIndex.setOnTouchListener(new ContactsTouchListener(this));
    GestureDetector touchDetector = new GestureDetector(appContext, new TouchGestureListener());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    savedState = savedInstanceState;
    if (savedInstanceState != null) {
      // The key is spelt "fisrtLoad" here and in onSaveInstanceState; both must change together or
      // the saved value is never read back.
      firstLoad = savedInstanceState.getBoolean("fisrtLoad");
    }
    // Registers loader 0, or reconnects to it if it already exists, in which case its last result
    // is delivered again.
    LoaderManager.getInstance(this).initLoader(0, null, this);

    contactInfoById = new HashMap<Long, ContactInfo>();
    LoaderManager.getInstance(this).initLoader(1, null, this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.contact, menu);
    // Links the SearchView to the searchable configuration of the current activity.
    SearchManager searchManager =
        (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    MenuItem searchItem = menu.findItem(R.id.app_bar_search);
    searchView = null;
    if (searchItem != null) {
      searchView = (SearchView) searchItem.getActionView();
    }
    if (searchView != null) {
      // Assumes current activity is the searchable activity
      ImageView btn = searchView.findViewById(R.id.search_button);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
      searchView.setIconifiedByDefault(true);
      // Each change in query text goes to searchContacts; returning false on submit leaves
      // submission to the SearchView's default handling.
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
          searchContacts(newText);
          return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
          return false;
        }
      });

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    appContext = inflater.getContext().getApplicationContext();
    rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
    return rootView;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Clearing the query when this page leaves view sends "" through onQueryTextChange, so the
    // list returns to its unfiltered state.
    if (searchView != null && !isVisibleToUser) {
      searchView.setQuery("", true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.add_contact:
        // ACTION_INSERT on the contacts URI opens the system screen for creating a new contact.
        Intent intent =
            new Intent(Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);
        return true;
    }
    return false;
  }

  /**
   * Splits the side index's height into equal slots, one per section, maps scrollY to a slot,
   * clamps it to a valid index, shows that section's name and jumps the list there. For example, a
   * height of 520 with 26 sections gives slots of 20 px; scrollY 130 selects index 6, and scrollY
   * 600 gives 30, which is clamped to 25.
   */
  public void updateSideIndex() {
    if (sections != null && sections.size() > 0) {
      int height = sideIndex.getHeight();
      double itemHeight = (double) height / sections.size();
      int itemPosition = (int) (scrollY / itemHeight);

      if (itemPosition >= sections.size()) {
        itemPosition = sections.size() - 1;
        Log.d("itemPosition converted", itemPosition + "");
      }
      if (itemPosition < 0) {
        itemPosition = 0;
        Log.d("itemPosition converted", itemPosition + "");
      }

      Log.d("Index Item Position", itemPosition + "");
      Object[] nSection = sections.get(itemPosition);
      final String sectionName = (String) nSection[0];
      indexPopup.setVisibility(View.VISIBLE);
      // The text is set on a later main-loop pass through the handler, while the visibility change
      // takes effect at once.
      handler.post(new Runnable() {
        public void run() {
          indexPopup.setText(sectionName);
        }
      });

      // Read through toString, so a stored Integer or numeric String both work; a negative
      // position becomes 0.
      int nPos = Integer.parseInt(nSection[1].toString());
      if (nPos < 0) {
        nPos = 0;
      }
      getListView().setSelection(nPos);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    needsReload = true;

    // Returning to the page starts with focus on the main layout, no index popup and no open
    // keyboard.
    mainWindow.requestFocus();

    indexPopup.setVisibility(View.INVISIBLE);
    hideKeyboard();
  }

  @Override
  public void onPause() {
    super.onPause();

    indexPopup.setVisibility(View.INVISIBLE);
    hideKeyboard();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Saved under the same misspelt key that onCreate reads.
    bundle.putBoolean("fisrtLoad", firstLoad);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  /**
   * Creates the contacts loader (id 0) or the loader for the stored contact numbers (other ids).
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Id 0 is the visible contact list; its query depends on contactType and searchText at the
    // moment the loader is created.
    if (id == 0) {
      if (contactType == ContactType.favorite) {
        return new AsyncCursorLoader(getActivity()) {

          @Override
          public Cursor loadInBackground() {
            Cursor cursor = null;
            // SQL or permission errors leave the cursor null, and onLoadFinished then shows an
            // empty list.
            try {
              cursor = ContactUtils.queryStarredContacts(getContext(), searchText);
            } catch (SQLException | SecurityException e) {
              e.printStackTrace();
            }
            if (cursor != null) {
              cursor.getCount();
              registerContentObserver(cursor, CallLogDatabase.CONTENT_URI);
            }
            return cursor;
          }
        };
      } else {
        // bindView reads DISPLAY_NAME, PHOTO_THUMBNAIL_URI and _ID from these columns.
        projection = new String[] {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

        Uri baseUri;
        // A non-empty search goes to the filter URI with the text URI-encoded, so the contacts
        // provider does the matching; otherwise the whole contacts table is queried.
        if (!TextUtils.isEmpty(searchText)) {
          baseUri =
              Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                  Uri.encode(searchText));
        } else {
          baseUri = ContactsContract.Contacts.CONTENT_URI;
        }
        // Sorting by display name matters because isFirstInSection compares adjacent rows and the
        // side index is built from the same order.
        return new CursorLoader(getActivity(), baseUri, projection,
            "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOT NULL) AND ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,
            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC") {
          @Override
          public Cursor loadInBackground() {
            // Without the contacts permission the list stays empty.
            try {
              return super.loadInBackground();
            } catch (SecurityException e) {
              return null;
            }
          }
        };
      }
    } else {
      // Any other id loads the contact numbers stored in CallLogDatabase.
      return new AsyncCursorLoader(getActivity()) {

        @Override
        public Cursor loadInBackground() {

          Cursor cursor = null;
          try {
            cursor =
                CallLogDatabase.getInstance(ContactsFragment.this.getActivity()).queryContactNumbers();
          } catch (SQLException e) {
            e.printStackTrace();
          }
          if (cursor != null) {
            cursor.getCount();
            registerContentObserver(cursor, CallLogDatabase.CONTENT_URI);
          }
          return cursor;
        }
      };
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    Cursor newCursor = (Cursor) data;
    if (loader.getId() == 0) {
      // swapCursor, unlike changeCursor, does not close the previous cursor; the loader owns and
      // closes its cursors.
      contactsAdapter.swapCursor(newCursor);
      needsReload = true;

      if (newCursor != null) {
        // A null cursor leaves the previous sections in place; otherwise the side index is rebuilt
        // from the cursor the list now shows.
        sections = sideIndex.getIndexList(newCursor, ContactsContract.Contacts.DISPLAY_NAME);
        sideIndex.setIndexList(sections);
        indexPopup.setVisibility(View.GONE);
      }
    } else {
      // Rows are added over any existing entries, so a repeated _id replaces the earlier entry and
      // entries missing from the new cursor stay.
      if (newCursor != null && newCursor.moveToFirst()) {
        do {
          ContactInfo info = new ContactInfo();
          info.id = newCursor.getInt(newCursor.getColumnIndex("_id"));
          info.number = newCursor.getString(newCursor.getColumnIndex("number"));
          newCursor.getInt(newCursor.getColumnIndex("presencestate"));
          newCursor.getString(newCursor.getColumnIndex("presencenote"));
          // Writes lock the map itself, so any other reader or writer has to synchronize on the
          // same object.
          synchronized (contactInfoById) {
            contactInfoById.put((long) info.id, info);
          }

        } while (newCursor.moveToNext());
      }
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    if (loader.getId() == 0) {
      // Drops the adapter's reference before the loader closes the cursor.
      contactsAdapter.swapCursor(null);
    } else {
      contactInfoById.clear();
    }
  }

  /**
   * newView inflates a row and caches its views in a holder; bindView fills that holder each time
   * a row is shown or recycled.
   */
  class ContactsAdapter extends CursorAdapter {

    public ContactsAdapter(Cursor c) {
      // The cursor starts null and comes in later through swapCursor in onLoadFinished.
      super(appContext, null, false);
      new HashMap<>();
    }

    @Override
    public void bindView(
        View view, Context context,
        Cursor c) {
      if (c == null) {
        return;
      }

      // The holder is attached in newView, so every view passed here must have come from newView.
      ContactViewHolder holder = (ContactViewHolder) view.getTag();

      // Whether this row starts a new letter section
      boolean bFirst = isFirstInSection(c);
      holder.showHeader = bFirst;

      final String sectionName =
          c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
      if (!TextUtils.isEmpty(sectionName)) {
        if (bFirst) {
          holder.headLayout.setVisibility(View.VISIBLE);
          // The header shows the uppercase first letter for names starting with a letter and "#"
          // otherwise; "anna" gives "A" and "3M" gives "#".
          if (Character.isLetter(sectionName.charAt(0))) {
            holder.headerLetter.setText(sectionName.substring(0, 1).toUpperCase());
          } else
            holder.headerLetter.setText("#");
        } else {
          holder.headLayout.setVisibility(View.GONE);
        }
      }

      holder.nameView.setText(sectionName);

      // Load the contact's thumbnail photo
      String imgUri =
          c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
      final long contactId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
      // An empty thumbnail URI is passed on as null.
      if (TextUtils.isEmpty(imgUri)) {
        ContactUtils.loadContactPhotoOrInitials(ContactsFragment.this.getActivity(), null, holder.photoView, sectionName);
      } else {
        ContactUtils.loadContactPhotoOrInitials(ContactsFragment.this.getActivity(), imgUri, holder.photoView, sectionName);
      }

      c.getPosition();
      // A new listener is made on each bind, so a recycled row always opens the contact now shown
      // in it.
      holder.contentLayout.setOnClickListener(new ContactRowClickListener(this, sectionName, contactId,
              imgUri));
      // Records where the row was touched; returning false lets the event continue to the row's
      // normal handling.
      view.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          touchX = event.getX();
          touchY = event.getY();
          return false;
        }
      });
    }

    @Override
    public View newView(
        Context context, Cursor cursor,
        ViewGroup parent) {
      Bundle state = savedState;
      LayoutInflater inflater = ContactsFragment.this.getLayoutInflater();
      View view = inflater.inflate(R.layout.phonebook_contact_row, null);

      view.setBackgroundResource(R.drawable.phonebook_list_background_activated);

      ContactViewHolder holder = new ContactViewHolder();
      holder.nameView = view.findViewById(R.id.tvName);
      holder.callFreeIcon = view.findViewById(R.id.callfree);
      holder.photoView = view.findViewById(R.id.contact_image);
      holder.headerLetter = view.findViewById(R.id.header);
      holder.contentLayout = view.findViewById(R.id.content);
      holder.headLayout = view.findViewById(R.id.head);

      // bindView computes this again on every bind, so only the holder's initial value comes from
      // here.
      boolean bFirst = isFirstInSection(cursor);
      holder.showHeader = bFirst;

      view.setTag(holder);

      return view;
    

    }

    /**
     * Returning false makes ListView check each position for being enabled rather than treating
     * every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    /**
     * Moves to the previous row to read its name and then back, because the caller reads more
     * columns from the same cursor afterwards. The first row, or a row after an empty or null
     * name, always starts a section; otherwise it does only if it starts with a letter different
     * from the previous row's first letter, ignoring case. "Bob" after "Anna" gives true, "bill"
     * after "Bob" false, and "2Pac" after "Zed" false.
     */
    public boolean isFirstInSection(Cursor c) {
      int position = c.getPosition();
      final String sectionName =
          c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
      String prevSectionName;
      boolean moveToPos = c.moveToPosition(position - 1);
      if (moveToPos) {
        prevSectionName =
            c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
      } else {
        prevSectionName = "";
      }
      c.moveToPosition(position);

      if (prevSectionName == null)
        prevSectionName = "";

      return prevSectionName.equalsIgnoreCase("")
          || (Character.isLetter(sectionName.toUpperCase(Locale.ENGLISH).charAt(0)) && !sectionName
              .toUpperCase(Locale.ENGLISH).substring(0, 1)
              .equalsIgnoreCase(prevSectionName.toUpperCase(Locale.ENGLISH).substring(0, 1)));
    }
  }

  /**
   * Filled once per row view in newView, so bindView needs no view lookups.
   */
  static class ContactViewHolder {
    ImageView photoView;
    ImageView callFreeIcon;
    TextView nameView;
    TextView headerLetter;
    LinearLayout contentLayout;
    LinearLayout headLayout;
    boolean showHeader;
  }

  class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Gesture distances are previous minus current positions, so subtracting follows the finger;
      // dragging down 30 px gives distanceY -30 and raises scrollY by 30.
      scrollX -= distanceX;
      scrollY -= distanceY;
      // The index moves only while both accumulated coordinates are non-negative.
      if (scrollX >= 0 && scrollY >= 0) {
        ContactsFragment.this.updateSideIndex();
      }
      if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
        indexPopup.setVisibility(View.INVISIBLE);
      }
      return super.onScroll(e1, e2, distanceX, distanceY);
    }
  }

  class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Shifts the stored touch position with the finger in the same way ScrollGestureListener
      // moves scrollY.
      touchX -= distanceX;
      touchY -= distanceY;
      return super.onScroll(e1, e2, distanceX, distanceY);
    }
  }

  private class SearchTextWatcher implements TextWatcher {
    @Override
    public void onTextChanged(
        CharSequence charSequence, int start, int before, int count) {
      // Sends the whole current text, not only the changed range; searchContacts ignores values
      // that did not change.
      searchContacts(ContactsFragment.this.searchEdit.getText().toString());
    } /* end of onTextChanged */

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(
        CharSequence c, int start, int count, int after) {

    }

  }

  /**
   * all queries the device contacts provider; favorite loads starred contacts through
   * ContactUtils.
   */
  public static enum ContactType {
    all, favorite;
  }
}
