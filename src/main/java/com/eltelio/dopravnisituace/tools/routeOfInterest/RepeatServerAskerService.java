/*
 * Each time RepeatReceiver fires, this service runs once on a worker thread. It walks every stored
 * route of interest and asks the traffic API for new events on each route that is active. For each
 * route with new events it posts a notification that opens MainActivity with the route id and the
 * response serialised to JSON. When no route is active, it stops the repeat alarm chain, so
 * polling ends. Exceptions from the loop and API errors are swallowed.
 */
package com.eltelio.dopravnisituace.tools.routeOfInterest;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.eltelio.dopravnisituace.MainActivity;
import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.google.gson.GsonBuilder;

import java.util.List;

public class RepeatServerAskerService extends IntentService {

    /**
     * The same id is used for the notification builder and for the channel created on API 26+.
     */
    public static final String CHANEL_ID = "DopravniSituace";

    public RepeatServerAskerService() {
        super("RepeatServerAskerService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Returns START_STICKY instead of the IntentService default, so the system may restart the
        // service after killing it; onHandleIntent does not read the intent, so a restart with a
        // null intent causes no problem.
        return START_STICKY;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The manager is set up here because this service is started from an alarm and may run
            // with no activity having started.
            RouteOfInterestManager.init(this);
            boolean anyActiveFound = false;
            List<RouteOfInterest> routeOfInterests = RouteOfInterestManager.getManager().getAllRoutesOfInterestHeaders();
            for (final RouteOfInterest routeOfInterest: routeOfInterests) {
                if (routeOfInterest.isActive(false)){
                    anyActiveFound = true;
                    callForNewEventsOnRoute(routeOfInterest);
                }
            }
            // With no active route left, the alarm chain is cancelled, which stops future runs of
            // this service.
            if (!anyActiveFound){
                RepeatReceiver.stopRepeatAsking(this);
            }
        } catch (Exception ignore){}
    }

    private void callForNewEventsOnRoute(final RouteOfInterest routeOfInterest) {
        TraficDataApi.getTraficDataForRouteOfInterest(true, false, false, routeOfInterest, new TraficDataApi.TraficDataApiListener() {
            @Override
            public void traficDataAvaliable(TraficResponse traficResponse) {
                if (traficResponse != null){
                    String data = null;
                    // A response with zero events posts no notification at all.
                    int  eventsCount = traficResponse.getEvents().size();
                    if (eventsCount > 0) {
                        // Gson serialises the response using the AddRouteOfInterestResponse type
                        // that is passed in, not the object's own runtime class.
                        data = new GsonBuilder().create().toJson(traficResponse, AddRouteOfInterestResponse.class);
                    }
                    String title = null;
                    String msg = null;
                    // One event shows that event's description. For several, 2 to 4 use "jsou …
                    // nové události", while 5 or more use "je … nových událostí"; for example 3
                    // gives "jsou 3 nové události" and 7 gives "je 7 nových událostí".
                    if (eventsCount == 1){
                        title = "Nová událost na trase " + routeOfInterest.getRouteName();
                        msg = traficResponse.getEvents().get(0).getDescription();
                        showNotification(title, msg, (int)routeOfInterest.getRouteId(), routeOfInterest.getRouteId(), data);
                    } else if (eventsCount > 1){
                        title = "Nová události na trase " + routeOfInterest.getRouteName();
                        msg = "Na trase jsou " + eventsCount + " nové události. Klikněte zde pro zobrazení.";
                        if (eventsCount >= 5){
                            msg = "Na trase je " + eventsCount + " nových událostí. Klikněte zde pro zobrazení.";
                        }
                        showNotification(title, msg, (int)routeOfInterest.getRouteId(), routeOfInterest.getRouteId(), data);
                    }
                }
            }

            @Override
            public void onError(BasicMsg basicMsg) {

            }
        });
    }

    /**
     * Adding the current time to the route id makes each request code and notification id
     * differ, so notifications do not replace each other. The int cast truncates the sum, which
     * can be negative, and that is still accepted as an id.
     */
    private void showNotification(String title, String msg, int routeIdAsInt, long routeId, String data){
        int requestCode = (int)(routeIdAsInt + System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top and delivers the
        // extras to it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.SPEICIFIC_ROUTE_ID, routeId);
        if (data != null){
            intent.putExtra(MainActivity.ROUTE_RESPONSE_DATA, data);
        }
        Log.d("Notification", "Notification id: " + requestCode);
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // FLAG_CANCEL_CURRENT drops any PendingIntent with the same request code, so the extras
        // are always the ones just set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | immutableFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getResources().getColor(R.color.notification_background))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_chanel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANEL_ID, name, importance);
            // Creating a channel that already exists does not create a second one, so repeating
            // this for every notification is harmless. The channel is then read back to get its
            // id.
            notificationManager.createNotificationChannel(channel);
            NotificationChannel channelReal = notificationManager.getNotificationChannel(CHANEL_ID);
            builder.setChannelId(channelReal.getId());
        }

        // Uses the same time-based id as the request code, so each notification stays separate.
        notificationManager.notify(requestCode, builder.build());
    }
}
