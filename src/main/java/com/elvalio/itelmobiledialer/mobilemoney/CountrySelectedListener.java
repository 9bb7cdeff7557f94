package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A country chosen on the input page: remembers it and asks the gateway for its service types.
 */
class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    CountrySelectedListener(MoneyTransferInputFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        owner.selectedCountry = position;
        MoneyTransferActivity activity = (MoneyTransferActivity) owner.getActivity();
        // The country list can be empty or not yet loaded when the spinner fires. Only a position
        // inside it triggers a service-type request.
        if (activity != null && position >= 0 && position < activity.countries.size()) {
            // The positions saved on the confirm page belong to the saved country only.
            if (position != activity.savedCountryPosition) owner.fromConfirm = false;
            MoneyTransferInputFragment.requestServiceType(owner, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    MoneyTransferInputFragment owner;
}
