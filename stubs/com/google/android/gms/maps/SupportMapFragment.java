package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment: an androidx Fragment whose view is the
 * stand-in map's view (MapCanvasView). getMapAsync hands the GoogleMap to the callback, posted on
 * the main looper once the view exists (callbacks given earlier wait for it).
 */
public class SupportMapFragment extends Fragment {

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> _pendingCallbacks = new ArrayList<>();
    private GoogleMap _map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext());
        _map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : _pendingCallbacks) {
            deliver(callback);
        }
        _pendingCallbacks.clear();
    }

    /**
     * Unlike the SDK, which requires the main thread here, this stub never checks the calling
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            _pendingCallbacks.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = _map;
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
