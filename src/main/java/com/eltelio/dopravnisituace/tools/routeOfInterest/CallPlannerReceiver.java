/*
 * Runs a one-shot alarm that, when it fires, reports a start event to Firebase and begins the
 * RepeatReceiver polling chain. startPlanner and stopPlanner build the same PendingIntent
 * (component, request code and flags), so the alarm manager matches them and cancel removes the
 * alarm that was scheduled.
 */
package com.eltelio.dopravnisituace.tools.routeOfInterest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.eltelio.dopravnisituace.utils.FirebaseHelper;

public class CallPlannerReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 6846;
    private static final long MINUTE_IN_MILIS = 60000;

    @Override
    public void onReceive(Context context, Intent intent){
        sheduleRepeatReceiver(context);
    }

    public void sheduleRepeatReceiver(Context context){
        try {
            FirebaseHelper.initFirebaseHelper(context);
            FirebaseHelper.sendStartRouteOfInterest();
        } catch (Exception e) { }
        // Passing true makes RepeatReceiver fire at once, unless a repeat alarm already exists.
        RepeatReceiver.startRepeatAsking(context, true);
    }

    public static void startPlanner(Context context, long sheduledTimeMs){
        Intent startPlannerIntent = new Intent(context, CallPlannerReceiver.class);
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The fixed request code with FLAG_UPDATE_CURRENT means a new planner alarm replaces any
        // earlier one, so only one is pending at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, startPlannerIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ this lets the alarm fire while the device is dozing.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sheduledTimeMs, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, sheduledTimeMs, pendingIntent);
        }
    }

    public static void stopPlanner(Context context){
        try {
            Intent startPlannerIntent = new Intent(context, CallPlannerReceiver.class);
            int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Must match the intent built in startPlanner exactly, or cancel finds nothing to
            // remove.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, startPlannerIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
