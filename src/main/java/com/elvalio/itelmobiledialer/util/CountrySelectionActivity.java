/*
 * Lets the user pick a country from CountryData.countries and returns it to the caller. The list
 * is backed by filteredCountries, which the search box rebuilds from allCountries on every query
 * change, and the click handler reads that same list so row positions match. An index fragment
 * gets the list view and a map from each first letter to its first row, and it is hidden while a
 * query is active. The chosen Country goes back under "KEY_COUNTRY" with RESULT_OK, while the home
 * button just finishes.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountrySelectionActivity extends BaseActivity {
    private String[] countryNames;
    private ListView countryList;
    private CountryAdapter adapter;

        /**
         * allCountries stays the full list; filteredCountries is the list the current adapter and
         * the click handler both use.
         */
        ArrayList<Country> allCountries, filteredCountries;

        /**
         * Maps an upper-case first letter to the position in allCountries of the first country
         * starting with it.
         */
        Map<String, Integer> sectionIndex;

        FrameLayout indexHolder;
        IndexFragment indexFragment = null;

        Toolbar toolbar;
        SearchView searchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        sectionIndex = new HashMap<>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getString(R.string.pick_a_country));
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_home_up_dark);
        }

        // Both are new list copies, so clearing filteredCountries during a search leaves
        // allCountries and CountryData.countries untouched.
        allCountries = new ArrayList<>(CountryData.countries);
        filteredCountries = new ArrayList<>(allCountries);

        countryList = findViewById(R.id.country_list);
        countryNames = getIntent().getStringArrayExtra("country_names");
        getIntent().getStringArrayExtra("country_codes");

        // The default adapter over CountryData.countries is created only when the intent carries
        // no "country_names" array.
        if (countryNames == null || countryNames.length == 0) {
            adapter = new CountryAdapter(this, 0, CountryData.countries);
        }
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The position indexes filteredCountries, the list the current adapter was built
                // from, so after a search the tapped row maps to the filtered country.
                data.putExtra("KEY_COUNTRY", filteredCountries.get(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });


        // Index implementation: first position of each starting letter
        indexHolder = findViewById(R.id.flIndexHolder);
        // For the names Afghanistan, Albania, Belgium this stores A at 0 and B at 2; only the
        // first row of each run of equal letters is recorded.
        for(int i=0;i<allCountries.size();i++) {
            String letter = allCountries.get(i).name.substring(0,1).toUpperCase();

            if(i==0)
                sectionIndex.put(letter, 0);
            else if(!letter.equals(allCountries.get(i-1).name.toUpperCase().substring(0,1)))
                sectionIndex.put(letter, i);
        }


        indexFragment = new IndexFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.flIndexHolder, indexFragment, "IndexFragmentTag");
        ft.commit();

        // commit is asynchronous, so the list and the map are set on the fragment before it is
        // attached.
        if(indexFragment != null){
            indexHolder.setVisibility(View.VISIBLE);
            indexFragment.listView = countryList;
            indexFragment.sectionIndex = sectionIndex;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country_selection_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        } if (searchView != null) {
            ImageView v = searchView.findViewById(R.id.search_button);
            if (v != null)
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search_dark));

            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            if(searchEditText != null){
                searchEditText.setTextColor(ContextCompat.getColor(this,R.color.thatAshBackground));
                searchEditText.setHintTextColor(ContextCompat.getColor(this,R.color.thatAshBackground));
            }

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // The match is a case-insensitive substring test, so "lan" keeps Finland and
                    // Poland. The index is hidden because its positions refer to the unfiltered
                    // list.
                    if(!TextUtils.isEmpty(query)) {
                        filteredCountries.clear();
                        for (Country c : allCountries) {
                            if (c.name.toLowerCase().contains(query.toLowerCase()))
                                filteredCountries.add(c);
                        }
                        indexHolder.setVisibility(View.GONE);
                    }
                    else {
                        // An empty query swaps in a new full copy and shows the index again.
                        filteredCountries = new ArrayList<>(allCountries);
                        indexHolder.setVisibility(View.VISIBLE);
                    }

                    // A new adapter is set on each change instead of notifying the old one, since
                    // filteredCountries may now be a different list object.
                    adapter = new CountryAdapter(CountrySelectionActivity.this,0,filteredCountries);
                    countryList.setAdapter(adapter);


                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the default SearchView handling; filtering
                    // already happens on every change.
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class CountryRowHolder {
        public TextView nameView;
        public ImageView flagView;
    }

    private class CountryAdapter extends ArrayAdapter<Country> {
        LayoutInflater inflater;

        public CountryAdapter(Context context, int textViewResourceId, List<Country> objects) {
            super(context, textViewResourceId, objects);
            // The cast requires the context to be an Activity.
            inflater = ((Activity)context).getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryRowHolder holder;

            // A new row is inflated and tagged with a holder only when there is no recycled view
            // to reuse.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.country_list_row_layout, parent, false);
                holder = new CountryRowHolder();
                holder.nameView = convertView.findViewById(R.id.country_name_textview);
                holder.flagView = convertView.findViewById(R.id.country_flag_imageview);
                convertView.setTag(holder);
            }
            else{
                holder =  (CountryRowHolder) convertView.getTag();
            }

            Country c = getItem(position);
            holder.flagView.setImageDrawable(getResources().getDrawable(c.flagResId));
            holder.flagView.setVisibility(View.GONE);
            // The row text is the name plus the dial code; for example, a dialCode of 47 gives
            // "Norway (+47)".
            holder.nameView.setText(c.name+" (+"+c.dialCode+")");

            return convertView;
        }
    }
}
