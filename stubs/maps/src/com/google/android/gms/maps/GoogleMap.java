// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

// Keeps the camera, markers and lines it is given; its MapView draws them and passes taps on.
// The projection is linear around the camera target: a 256 dp wide world at zoom 0, doubling per
// zoom level.
public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void showInfoWindow(final Marker marker) {
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    View contents = infoWindowAdapter.getInfoContents(marker);
                    window = contents == null ? null : view.frame(contents);
                }
            }
            // When there is no adapter, or both of its methods give null, this stub shows no
            // window, unlike the library, which then draws its default info window with the
            // marker's title and snippet.
            if (window == null) {
                return;
            }
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            view.showWindow(window, marker);
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            // This stub takes a bounds update even before the view has a size, counting each side
            // as at least one pixel, while the library throws IllegalStateException for a
            // bounds-with-padding update made before the map has had its layout.
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            // Degrees per pixel that fit the box inside the view less its padding.
            double perPixel = Math.max(
                    (ne.longitude - sw.longitude) / Math.max(1, view.getWidth() - 2 * update.padding),
                    (ne.latitude - sw.latitude) / Math.max(1, view.getHeight() - 2 * update.padding));
            double z = Math.log(360 / (256 * density() * perPixel)) / Math.log(2);
            zoom = (float) Math.max(2, Math.min(21, z));
        }
        view.invalidate();
    }

    // Moves at once; there is no animation.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * This returns nothing, unlike the library's addPolyline, which returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    // Removes the markers, their info window and the lines.
    public void clear() {
        markers.clear();
        polylines.clear();
        view.showWindow(null, null);
        view.invalidate();
    }

    // No own position is drawn.
    public void setMyLocationEnabled(boolean enabled) {
    }

    // Called after the next layout of the map view.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        view.requestLayout();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // Kept only; taps go to the map click listener.
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // What was drawn, for tests.
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    void laidOut() {
        OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    void tap(float x, float y) {
        if (mapClickListener != null) {
            double perPixel = degreesPerPixel();
            mapClickListener.onMapClick(new LatLng(
                    target.latitude - (y - view.getHeight() / 2f) * perPixel,
                    target.longitude + (x - view.getWidth() / 2f) * perPixel));
        }
    }

    PointF toPoint(LatLng p) {
        double perPixel = degreesPerPixel();
        return new PointF((float) (view.getWidth() / 2f + (p.longitude - target.longitude) / perPixel),
                (float) (view.getHeight() / 2f - (p.latitude - target.latitude) / perPixel));
    }

    private double degreesPerPixel() {
        return 360 / (256 * density() * Math.pow(2, zoom));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
