/*
 * Stateless static helpers used across the app: opening the app store page or a mail chooser,
 * showing an info dialog, and parsing numbers written with a local or comma decimal separator. It
 * also builds map drawing objects for a route and its points. Two compact encodings are shared
 * with the time-of-interest panel: a time of day as an HHMM integer and weekdays as bits 1 to 7 of
 * an int, each paired with its inverse.
 */
package com.eltelio.dopravnisituace.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.eltelio.dopravnisituace.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {
    /**
     * First tries the store app through a market URI; if no activity handles it, opens the web
     * store page instead, and that second start is not wrapped in a catch.
     */
    public static void launchRateApp(Context context) {
        Uri appStoreUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, appStoreUri);
        appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(appStoreIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * Parts are URI-encoded, and a null subject or body becomes an empty parameter; if no app can
     * handle the chooser, an info dialog reuses the chooser title.
     */
    public static void startMail(Activity activity, String to, @Nullable String subject, @Nullable String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode(to) +
                "?subject=" + (subject == null ? "" : Uri.encode(subject)) +
                "&body=" + (message == null ? "" : Uri.encode(message))));

        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.side_send_opinion)));
        } catch (android.content.ActivityNotFoundException ex) {
            showInfoDialog(activity, R.string.side_send_opinion, R.string.error_email_not_found);
        }
    }

    /**
     * The OK listener is empty because the button dismisses the dialog by itself; setCancelable
     * also lets back or an outside tap close it.
     */
    public static void showInfoDialog(Context context, int titleResId, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(titleResId)
                .setInverseBackgroundForced(true)
                .setMessage(messageResId)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * Keeps only digits, dots and commas, then parses; for example "1 234,50 Kč" becomes
     * "1234,50", then 1234.5, and text with no parseable number gives 0.0.
     */
    public static Double stripNonDigits(String price) {
        price = price.replaceAll("[^\\.0123456789,]", "");
        return Utils.parseDouble(price, 0.0);
    }

    /**
     * Inverse filter that keeps everything except digits, dots and commas, such as a currency
     * label and spaces.
     */
    public static String stripDigits(String price) {
        price = price.replaceAll("[\\.0123456789,]", "");
        return price;
    }

    /**
     * Every exception falls back to defaultValue, including a null value, which reaches
     * Double.parseDouble and throws there.
     */
    public static Double parseDouble(String value, Double defaultValue) {
        Double result = null;
        try {
            value = separatorUserToApi(value);
            result = Double.parseDouble(value);
        } catch (Exception ex) {
        }

        return result == null ? defaultValue : result;
    }

    /**
     * Turns both the locale's decimal separator and any comma into a dot, so "3,5" becomes "3.5"
     * in any locale; null or empty input is returned as is.
     */
    public static String separatorUserToApi(String value) {
        if (value != null && !value.isEmpty()) {
            char userDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            try {
                value = value.replace(String.valueOf(userDecimalSeparator), ".");
                value = value.replace(",", ".");
            } catch (Exception ex) {
            }
        }
        return value;
    }

    public static List<LatLng> decodePoly(String encoded) {
        return PolyUtil.decode(encoded);
    }

    /**
     * Drops the date: 14:05 gives 100 * 14 + 5 = 1405.
     */
    public static int transformToTimeInt(Calendar time) {
        int hours = time.get(Calendar.HOUR_OF_DAY);
        int minutes = time.get(Calendar.MINUTE);

        return 100 * hours + minutes;
    }

    /**
     * Inverse of transformToTimeInt: 1405 gives hours 1405 / 100 = 14 and minutes 1405 % 100 = 5,
     * on today's date with the current seconds.
     */
    public static Calendar tranformToCalendar(int time) {
        int hours = time / 100;
        int minutes = time % 100;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        return calendar;
    }

    /**
     * Converting vector to bitmap
     */
    public static BitmapDescriptor vectorToBitmap(int vectorResourceId, Context context) {
        // The bitmap takes the drawable's intrinsic size, and the bounds are set to fill it before
        // drawing, so the vector is drawn exactly once at that size.
        Drawable vectorDrawable = AppCompatResources.getDrawable(context, vectorResourceId);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static PolylineOptions createPolylineOptions(List<LatLng> points, Context context) {
        // The final style is a blue geodesic line of width 8 with z-index 1000, so it is drawn
        // above map shapes with a lower z-index; the pattern alternates 24-pixel dashes and
        // 16-pixel gaps.
        PolylineOptions polylineOptions=new PolylineOptions().width(5)
                .color(Color.BLUE).geodesic(true);
        polylineOptions.addAll(points);
        polylineOptions.width(8);
        polylineOptions.zIndex(1000);

        //dashed line
        List<PatternItem> pattern = new ArrayList<>();
        pattern.add(new Dash(24));
        pattern.add(new Gap(16));
        polylineOptions.pattern(pattern);

        return polylineOptions;
    }

    /**
     * Returns one marker per point in the same order, with only a position set; an empty list
     * gives an empty result.
     */
    public static List<MarkerOptions> getLinePoints(List<LatLng> points) {
        List<MarkerOptions> lineCheckPoints=new ArrayList<>();

        for (LatLng point : points) {
            MarkerOptions checkPoint=new MarkerOptions();
            checkPoint.position(point);
            lineCheckPoints.add(checkPoint);
        }
        return lineCheckPoints;
    }

    /**
     * Ignores the time of day; each calendar's fields are read in its own time zone.
     */
    public static boolean isSameDay(Calendar time, Calendar time1) {
        return time.get(Calendar.YEAR) == time1.get(Calendar.YEAR)
                && time.get(Calendar.DAY_OF_YEAR) == time1.get(Calendar.DAY_OF_YEAR);
    }

    // Bit 1 (Monday) through bit 7 (Sunday)
    public static int getActiveDays(boolean isMonday, boolean isTuesday, boolean isWednesday, boolean isThursday,
                                    boolean isFriday, boolean isSaturday, boolean isSunday) {
        // Bit 0 is never set, so for example Monday and Friday give 2 + 32 = 34, and all seven
        // days give 254.
        int activeDays = 0;

        if (isMonday)
            activeDays |= 1 << 1;

        if (isTuesday)
            activeDays |= 1 << 2;

        if (isWednesday)
            activeDays |= 1 << 3;

        if (isThursday)
            activeDays |= 1 << 4;

        if (isFriday)
            activeDays |= 1 << 5;

        if (isSaturday)
            activeDays |= 1 << 6;

        if (isSunday)
            activeDays |= 1 << 7;

        return activeDays;
    }

    /**
     * Tests bit day of the mask, for example 34 & (1 << 5) = 32 > 0, so Friday is active.
     */
    public static boolean isActiveDay(int activeDays, int day) {
        return (activeDays & (1 << day)) > 0;
    }
}
