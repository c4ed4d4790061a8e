/*
 * Stand-in for the AMap map view (the SDK's MapView and its AMap, a renderer that can't be had here): a
 * plain View that shows one fixed area (the south-west and north-east corners, in map coordinates) and
 * holds what the screen adds to it: markers, heat-map points and rectangular overlays. It draws each as
 * a simple shape at its place in the area (latitude and longitude mapped linearly to the view), so that
 * what was added can be seen and counted. Nothing is loaded from a map server.
 */
package com.lorrabex.scan.stub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapStandInView extends View {

    public static class Marker {
        public final LatLng position;
        public final String title;
        public final int color;

        Marker(LatLng position, String title, int color) {
            this.position = position;
            this.title = title;
            this.color = color;
        }
    }

    public static class Overlay {
        public final LatLng southWest;
        public final LatLng northEast;
        public final int color;

        Overlay(LatLng southWest, LatLng northEast, int color) {
            this.southWest = southWest;
            this.northEast = northEast;
            this.color = color;
        }
    }

    /** The area in view: central Beijing, where the map starts. */
    private final LatLng southWest = new LatLng(39.80, 116.25);
    private final LatLng northEast = new LatLng(40.00, 116.55);

    private final List<Marker> markers = new ArrayList<>();
    private final List<LatLng> heatPoints = new ArrayList<>();
    private final List<Overlay> overlays = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapStandInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEAE6DC);
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public void addMarker(LatLng position, String title, int color) {
        markers.add(new Marker(position, title, color));
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        invalidate();
    }

    public void addHeatPoints(List<LatLng> points) {
        heatPoints.addAll(points);
        invalidate();
    }

    public void addOverlay(LatLng southWest, LatLng northEast, int color) {
        overlays.add(new Overlay(southWest, northEast, color));
        invalidate();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<LatLng> getHeatPoints() {
        return Collections.unmodifiableList(heatPoints);
    }

    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        for (Overlay overlay : overlays) {
            paint.setColor(overlay.color);
            canvas.drawRect(x(overlay.southWest), y(overlay.northEast), x(overlay.northEast), y(overlay.southWest), paint);
        }
        paint.setColor(0x55FF3300);
        for (LatLng point : heatPoints) {
            canvas.drawCircle(x(point), y(point), 14 * density, paint);
        }
        paint.setTextSize(12 * density);
        for (Marker marker : markers) {
            paint.setColor(marker.color);
            canvas.drawCircle(x(marker.position), y(marker.position), 6 * density, paint);
            if (marker.title != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.title, x(marker.position) + 8 * density, y(marker.position), paint);
            }
        }
    }

    private float x(LatLng point) {
        return (float) ((point.longitude - southWest.longitude) / (northEast.longitude - southWest.longitude) * getWidth());
    }

    private float y(LatLng point) {
        return (float) ((northEast.latitude - point.latitude) / (northEast.latitude - southWest.latitude) * getHeight());
    }
}
