package com.elvalio.itelmobiledialer.topup;

/**
 * A mobile operator the top-up server serves; shown by name in the operator spinner.
 */
class Operator {
    /**
     * The id is sent back to the server in requests; the name is only for display.
     */
    private final int id;
    private final String name;

    Operator(int id, String name) {
        this.id = id;
        this.name = name;
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /**
     * The spinner shows toString, so it must return the plain name.
     */
    @Override
    public String toString() {
        return name;
    }
}
