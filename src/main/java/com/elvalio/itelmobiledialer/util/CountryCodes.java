package com.elvalio.itelmobiledialer.util;

/**
 * CountryData as parallel arrays: entry i of each array describes the same country.
 */
public class CountryCodes {
    /**
     * Sized from CountryData.countries, so loading this class loads CountryData first; index i
     * here matches countries.get(i), in name order.
     */
    public static final String[] isoCodes = new String[CountryData.countries.size()];
    public static final String[] dialingCodes = new String[isoCodes.length];
    public static final int[] iconIds = new int[isoCodes.length];

    static {
        for (int i = 0; i < isoCodes.length; i++) {
            Country c = CountryData.countries.get(i);
            isoCodes[i] = c.isoCode;
            dialingCodes[i] = c.dialCode;
            iconIds[i] = c.flagResId;
        }
    }
}
