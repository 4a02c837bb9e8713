/*
 * Keeps a chain of alarms in which every firing first schedules the next one, 300000 ms later, and
 * then starts RepeatServerAskerService to poll for events. A first start checks whether the
 * chain's PendingIntent already exists so that a second chain is not created. stopRepeatAsking
 * cancels both the alarm and the PendingIntent, then calls RouteOfInterestManager to plan the
 * planner alarm.
 */
package com.eltelio.dopravnisituace.tools.routeOfInterest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class RepeatReceiver extends BroadcastReceiver {

    private static final String INTENT_ACTION = "repeater";
    public static final int REQUEST_CODE = 6845;
    /**
     * Polling period: 300000 ms, which is five minutes.
     */
    public static final long REPEAT_REQUEST_PERIOD = 300000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The next alarm is set before the service starts, so the chain keeps going even if the
        // service fails.
        startRepeatAsking(context, false);
        Intent serviceIntent = new Intent(context, RepeatServerAskerService.class);
        context.startService(serviceIntent);
    }

    public static void startRepeatAsking(Context context, boolean firsTime){
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The action, component and request code together identify this PendingIntent;
        // stopRepeatAsking builds an identical intent so it can find the same one.
        Intent startRepeatBroadcastReceiver = new Intent("com.eltelio.dopravnisituace." + INTENT_ACTION, null, context, RepeatReceiver.class);
        if (firsTime){
            // FLAG_NO_CREATE returns the existing PendingIntent or null without creating one. A
            // non-null result means a chain is already running, so starting again would duplicate
            // it.
            PendingIntent  pendingIntentAlreadyExists = PendingIntent.getBroadcast(context, REQUEST_CODE, startRepeatBroadcastReceiver, PendingIntent.FLAG_NO_CREATE | immutableFlag);
            if (pendingIntentAlreadyExists != null){
                return;
            }
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, startRepeatBroadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);
        // A first start fires right away; a repeat fires one period later, for example now T
        // becomes T + 300000.
        long starRepatingAtTime = System.currentTimeMillis();
        if (!firsTime){
            starRepatingAtTime += REPEAT_REQUEST_PERIOD;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, starRepatingAtTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, starRepatingAtTime, pendingIntent);
        }
    }

    public static void stopRepeatAsking(Context context){
        try {
            Intent startRepeatBroadcastReceiver = new Intent("com.eltelio.dopravnisituace." + INTENT_ACTION, null, context, RepeatReceiver.class);
            int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, startRepeatBroadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not only the alarm, makes the FLAG_NO_CREATE
            // check return null, so the next first start can begin a new chain.
            pendingIntent.cancel();
            RouteOfInterestManager.getManager().planPlannerReceiver(context);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
 }
