/*
 * Started service that works with SignalWidget in two ways. onStartCommand resets each widget id
 * it is given to the bare layout. The public updateWidget packs a set of readings into a broadcast
 * that SignalWidget.onReceive stores and draws.
 */
package pl.eldazo.huactrl;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class WidgetService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so only start requests reach it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart without redelivery, is ignored, and so is an intent with
        // no action.
        if (intent == null){
            return super.onStartCommand(null, flags, startId);
        }

        if (intent.getAction() == null){
            return super.onStartCommand(intent, flags, startId);
        }

        // The ids come from the standard EXTRA_APPWIDGET_IDS extra of the start intent.
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : allWidgetIds) {
            updateWidget(widgetId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void updateWidget(int appWidgetId) {


        // A fresh RemoteViews with nothing set shows the layout's own default content, replacing
        // any readings drawn earlier.
        RemoteViews remoteViews = new RemoteViews(
                getPackageName(), R.layout.signal_widget);

        AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(appWidgetId, remoteViews);
    }

    public void updateWidget(int rssiInt, String rssi, int rsrqInt, String rsrq, int rsrpInt, String rsrp, int sinrInt, String sinr){
        // The keys must match those SignalWidget.onReceive reads; the presence of the rssi key is
        // what makes it store the values.
        Intent intent = new Intent(this, SignalWidget.class);

        intent.putExtra("rssiInt", rssiInt);
        intent.putExtra("rsrqInt", rsrqInt);
        intent.putExtra("rsrpInt", rsrpInt);
        intent.putExtra("sinrInt", sinrInt);
        intent.putExtra("rssi", rssi);
        intent.putExtra("rsrq", rsrq);
        intent.putExtra("rsrp", rsrp);
        intent.putExtra("sinr", sinr);

        sendBroadcast(intent);
    }
}
