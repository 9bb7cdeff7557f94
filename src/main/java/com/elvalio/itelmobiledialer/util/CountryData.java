package com.elvalio.itelmobiledialer.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The one source of country data: every region libphonenumber knows, with its dialing code and
 * English name, sorted by name so that countries starting with the same letter stand together
 * (CountrySelectionActivity builds its letter index from that order). CountryCodes derives its
 * arrays from this list.
 */
public class CountryData {
    /**
     * Orders null before every string instead of throwing, so get(null) on the maps finds nothing
     * rather than failing.
     */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return a.compareToIgnoreCase(b);
        }
    };
    public static final List<Country> countries;
    /**
     * Keyed by ISO code, case-insensitive ("bd" from the SIM and "BD" both match); a null key (no
     * SIM country) finds nothing.
     */
    public static final Map<String, Country> countriesByIso = new TreeMap<>(KEY_ORDER);
    public static final Map<String, Country> countriesByName = new TreeMap<>(KEY_ORDER);

    static {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        for (String iso : phoneUtil.getSupportedRegions()) {
            // Regions the platform cannot name come back as their own code or as empty, and are
            // skipped.
            String name = new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
            if (name.isEmpty() || name.equals(iso)) {
                continue;
            }
            // The dialing code has no "+", e.g. "44" for "GB"; every country gets the same flag
            // drawable.
            list.add(new Country(name, String.valueOf(phoneUtil.getCountryCodeForRegion(iso)), iso, R.drawable.flags));
        }
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                // Case-sensitive order of English names, which keeps names with the same initial
                // letter together.
                return a.name.compareTo(b.name);
            }
        });
        countries = Collections.unmodifiableList(list);
        for (Country c : countries) {
            countriesByIso.put(c.isoCode, c);
            // Keys compare case-insensitively, so of two names differing only in case the later
            // one replaces the earlier.
            countriesByName.put(c.name, c);
        }
    }
}
