package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * One country the gateway serves: its id (asked for the service types), name and code (sent with
 * the transfer).
 */
public class CountryItem {
    /**
     * All fields are final and set once, in the order parsed from a COUNTRIES answer: id, name,
     * code.
     */
    private final int id;
    private final String name;
    private final String code;

    public CountryItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
