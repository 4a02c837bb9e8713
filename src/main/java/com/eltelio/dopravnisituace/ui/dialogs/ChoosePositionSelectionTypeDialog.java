/*
 * Shows a location-choice panel that is added to a caller-supplied ViewGroup rather than opened as
 * a window. The user can pick their own position, a point on the map, or an address from a Places
 * autocomplete field limited to the Czech Republic. showDialog stores the activity, builds the
 * view once in init, then attaches it in show; hide and the internal handlers detach it by
 * removing it from its parent. The panel counts as visible exactly while its view has a parent.
 * Each choice and each self-close is reported through the one listener given to setListener.
 */
package com.eltelio.dopravnisituace.ui.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eltelio.dopravnisituace.BaseActivity;
import com.eltelio.dopravnisituace.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;

public class ChoosePositionSelectionTypeDialog {

    /**
     * Inflated on the first showDialog and reused afterwards; it is null until then, so hide and
     * isVisible need showDialog to have run first.
     */
    View _dialogView;
    AutocompleteSupportFragment _autocompleteFragment;
    BaseActivity _context;

    ChoosePositionSelectionTypeListener _listener;
    Button btBack;
    LinearLayout llMineLocationPanel, llSelectPointFromMapPanel;

    public interface ChoosePositionSelectionTypeListener {
        public void onHideDialog();

        public void mineLocationSelected();

        public void pointFromMapSelected();

        public void adressSelected(String adress, LatLng latLng);
    }

    public void setListener(ChoosePositionSelectionTypeListener listener) {
        _listener = listener;
    }

    public void showDialog(BaseActivity context, ViewGroup parentView) {
        _context = context;

        init();
        show(parentView);
    }

    public void hide() {
        hideIntern(false);
    }

    /**
     * callListener separates closes triggered inside the panel (true, which reports onHideDialog)
     * from an outside hide() (false, silent). Removing only when a parent exists makes repeated
     * hides harmless.
     */
    private void hideIntern(boolean callListener) {
        if (_dialogView.getParent() != null) {
            ((ViewGroup) _dialogView.getParent()).removeView(_dialogView);
        }

        if (callListener && _listener != null) {
            _listener.onHideDialog();
        }
    }

    public boolean isVisible() {
        return (_dialogView.getParent() != null);
    }

    private void init() {
        if (_dialogView == null) {
            _dialogView = View.inflate(_context, R.layout.dialog_choose_location, null);
            btBack = _dialogView.findViewById(R.id.btBack);
            llMineLocationPanel = _dialogView.findViewById(R.id.llMineLocationPanel);
            llSelectPointFromMapPanel = _dialogView.findViewById(R.id.llSelectPointFromMapPanel);

            // Looked up through the activity's fragment manager, not the inflated view, so the
            // host activity must already hold a fragment with this id when init runs.
            _autocompleteFragment = (AutocompleteSupportFragment) _context.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
            // Address and coordinates are requested because onPlaceSelected passes exactly these
            // two values to the listener.
            _autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG));
            _autocompleteFragment.setCountry("cz");
            _autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    // Here the listener gets adressSelected before onHideDialog, while the two
                    // panel clicks below hide first and report the choice afterwards; with no
                    // listener set, the panel stays open after a place is picked.
                    if (_listener != null) {
                        _listener.adressSelected(place.getAddress(), place.getLatLng());
                        hideIntern(true);
                    }
                }

                @Override
                public void onError(Status status) {
                    _context.showErrorDialog("Chyba", "Bohužel při hledání adresy nastala chyba.");
                }
            });


            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideIntern(true);
                }
            });

            llMineLocationPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideIntern(true);

                    if (_listener != null) {
                        _listener.mineLocationSelected();
                    }

                }
            });


            llSelectPointFromMapPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideIntern(true);

                    if (_listener != null) {
                        _listener.pointFromMapSelected();
                    }
                }
            });
        }
    }

    private void show(ViewGroup parentView) {

        // Clears any earlier query so each showing starts with an empty search field; the parent
        // check keeps the same view from being added twice.
        _autocompleteFragment.setText("");
        if (_dialogView.getParent() == null) {
            parentView.addView(_dialogView);

        }
    }
}
