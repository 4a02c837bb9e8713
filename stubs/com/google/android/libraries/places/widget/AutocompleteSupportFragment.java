package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Google Places SDK's AutocompleteSupportFragment: a search field (the fragment's
 * view is an EditText). On the keyboard's search action the typed text is looked up, ignoring case,
 * in the names and addresses of the places in /trafficdata/places.json (the file the replacement
 * server also reads), within the country set; the first match goes to onPlaceSelected, no match to
 * onError. No Google server and no list of predictions.
 */
public class AutocompleteSupportFragment extends Fragment {

    private static final String PLACES_RESOURCE = "/trafficdata/places.json";

    private EditText _searchInput;
    private CharSequence _text = "";
    private List<Place.Field> _placeFields = new ArrayList<>();
    private String _country = null;
    private PlaceSelectionListener _listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _searchInput = new EditText(inflater.getContext());
        _searchInput.setSingleLine(true);
        _searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        _searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _searchInput.setText(_text);
        _searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return _searchInput;
    }

    @Override
    public void onDestroyView() {
        _searchInput = null;
        super.onDestroyView();
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        _placeFields = new ArrayList<>(placeFields);
    }

    /**
     * Two-letter country code (any case) the search is limited to; null searches every country.
     */
    public void setCountry(String country) {
        _country = country;
    }

    public void setText(CharSequence text) {
        _text = text;
        if (_searchInput != null) {
            _searchInput.setText(text);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        _listener = listener;
    }

    private void search(String text) {
        String query = text.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty() || _listener == null) {
            return;
        }
        JSONArray places = readPlaces();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (_country != null && !_country.equalsIgnoreCase(place.optString("country"))) {
                continue;
            }
            String name = place.optString("name");
            String address = place.optString("address");
            if (name.toLowerCase(Locale.ROOT).contains(query) || address.toLowerCase(Locale.ROOT).contains(query)) {
                // Only ADDRESS and LAT_LNG are filled from the requested fields; ID, NAME and
                // ADDRESS_COMPONENTS are ignored, unlike the Places SDK, which returns each field
                // asked for in the place fields list.
                _listener.onPlaceSelected(new Place(
                        _placeFields.contains(Place.Field.ADDRESS) ? address : null,
                        _placeFields.contains(Place.Field.LAT_LNG)
                                ? new LatLng(place.optDouble("latitude"), place.optDouble("longitude")) : null));
                return;
            }
        }
        _listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for \"" + text.trim() + "\""));
    }

    private JSONArray readPlaces() {
        try (InputStream in = AutocompleteSupportFragment.class.getResourceAsStream(PLACES_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(PLACES_RESOURCE + " is not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + PLACES_RESOURCE, e);
        }
    }
}
