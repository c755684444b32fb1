// Stand-in for Google Places' PlaceAutocompleteFragment: a search field whose text is looked up
// with the device Geocoder when the search action (or Enter) is pressed.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    // Status code for a failed search (the common "ERROR" code)
    private static final int ERROR = 13;

    private EditText input;
    private CharSequence hint;
    private AutocompleteFilter filter;
    private LatLngBounds boundsBias;
    private PlaceSelectionListener listener;

    public PlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a bare text field: the Places widget also has search and clear buttons and opens
        // its autocomplete screen when tapped, while here nothing happens until the search action
        // or Enter.
        input = new EditText(inflater.getContext());
        input.setId(R.id.place_autocomplete_search_input);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                return false;
            }
            search(v.getText().toString().trim());
            return true;
        });
        // Wrapped: the fragment tag's id replaces the id of the view returned here
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(input);
        return root;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        if (input != null) {
            input.setText(text);
        }
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setBoundsBias(LatLngBounds bounds) {
        boundsBias = bounds;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String query) {
        Context context = getActivity().getApplicationContext();
        new Thread(() -> {
            Geocoder geocoder = new Geocoder(context);
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        answer(query, addresses, null);
                    }

                    @Override
                    public void onError(String message) {
                        answer(query, null, message);
                    }
                });
            } else {
                try {
                    answer(query, geocoder.getFromLocationName(query, 5), null);
                } catch (IOException e) {
                    answer(query, null, e.toString());
                }
            }
        }).start();
    }

    /** Hands the found place, or the error, to the listener on the main thread. */
    private void answer(String query, List<Address> addresses, String error) {
        Place place = addresses == null ? null : toPlace(query, addresses);
        // One status code serves both a geocoder failure and an empty result, and the place found
        // carries only a name, an address and a position, not the id and other fields of a Places
        // result.
        Status status = new Status(ERROR, error != null ? error : "No place found for \"" + query + "\"", null);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (place != null) {
                listener.onPlaceSelected(place);
            } else {
                listener.onError(status);
            }
        });
    }

    /**
     * Takes the first address in the filter's country, preferring one inside the bias bounds.
     */
    private Place toPlace(String query, List<Address> addresses) {
        Address best = null;
        for (Address a : addresses) {
            if (!a.hasLatitude() || !a.hasLongitude()) {
                continue;
            }
            if (filter != null && filter.getCountry() != null && a.getCountryCode() != null
                    && !filter.getCountry().equalsIgnoreCase(a.getCountryCode())) {
                continue;
            }
            if (best == null) {
                best = a;
            }
            if (boundsBias != null && boundsBias.contains(new LatLng(a.getLatitude(), a.getLongitude()))) {
                best = a;
                break;
            }
        }
        if (best == null) {
            return null;
        }
        StringBuilder address = new StringBuilder();
        for (int i = 0; i <= best.getMaxAddressLineIndex(); i++) {
            address.append(i > 0 ? ", " : "").append(best.getAddressLine(i));
        }
        String name = best.getFeatureName() != null ? best.getFeatureName() : query;
        return new Place(name, address.length() > 0 ? address.toString() : name,
                new LatLng(best.getLatitude(), best.getLongitude()));
    }
}
