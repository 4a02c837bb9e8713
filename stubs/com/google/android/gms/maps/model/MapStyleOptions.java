package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Google Maps SDK's MapStyleOptions: holds a map style's JSON text, which the
 * stand-in map keeps but does not apply to its drawing.
 */
public final class MapStyleOptions {

    private final String _json;

    public MapStyleOptions(String json) {
        _json = json;
    }

    /**
     * Reads the raw resource as UTF-8 text; a missing resource throws Resources.NotFoundException.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read map style resource " + resourceId, e);
        }
    }

    public String getJson() {
        return _json;
    }
}
