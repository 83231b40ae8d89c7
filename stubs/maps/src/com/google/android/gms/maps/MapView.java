// Plain stand-in for the map library, written for this project from its callers (not the maker's code).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

// The plain map area: draws the lines and markers, hands taps to its GoogleMap and shows one info
// window above its marker.
public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View window;
    private Marker windowMarker;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        // A flat colour stands in for map imagery; unlike the library's MapView, this stub loads
        // no tiles and draws only lines and marker dots over this background.
        setBackgroundColor(Color.rgb(232, 234, 223));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (window != null) {
            PointF p = map.toPoint(windowMarker.getPosition());
            int w = window.getMeasuredWidth();
            int h = window.getMeasuredHeight();
            window.layout((int) p.x - w / 2, (int) p.y - h, (int) p.x - w / 2 + w, (int) p.y);
        }
        map.laidOut();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, and only a finger lift counts, as a tap; unlike the library's
        // MapView, this stub does not pan or zoom on gestures.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(4 * d);
        for (PolylineOptions line : map.getPolylines()) {
            paint.setColor(line.getColor());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                PointF a = map.toPoint(points.get(i - 1));
                PointF b = map.toPoint(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        paint.setColor(Color.rgb(200, 30, 30));
        for (Marker marker : map.getMarkers()) {
            PointF p = map.toPoint(marker.getPosition());
            canvas.drawCircle(p.x, p.y, 6 * d, paint);
        }
    }

    // A white frame around info window contents.
    View frame(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        if (contents.getParent() != null) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        frame.addView(contents);
        return frame;
    }

    // Replaces the shown info window; null hides it.
    void showWindow(View view, Marker marker) {
        if (window != null) {
            removeView(window);
        }
        window = view;
        windowMarker = marker;
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
