/*
 * Draws the signal home-screen widget from the last readings it received by broadcast. onReceive
 * copies any readings carried in the intent extras into static fields, then redraws every placed
 * instance. The static fields keep the readings across the separate receiver instances created for
 * each broadcast. Each redraw also arms a repeating alarm that sends an extra-less broadcast back
 * to this class, so instances are redrawn every five seconds with the stored values.
 */
package pl.eldazo.huactrl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class SignalWidget extends AppWidgetProvider {

    /**
     * Shows "-" until the first reading arrives; null or empty values are drawn as a red !.
     */
    private static String rssi = "-";
    private static String rsrq = "-";
    private static String rsrp = "-";
    private static String sinr = "-";
    /**
     * Inputs for the bars, 0 until a reading arrives; the SINR bar is computed from the sinr text,
     * not from sinrInt.
     */
    private static int rssiInt = 0;
    private static int rsrqInt = 0;
    private static int rsrpInt = 0;
    private static int sinrInt = 0;

    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.signal_widget);

        // Html.fromHtml is what lets the fallback marker be coloured red; the readings themselves
        // pass through it too.
        views.setTextViewText(R.id.tvRSSI, Html.fromHtml((rssi != null && !rssi.equals("") ? rssi : "<span style='color:red'>!</span>")));
        views.setTextViewText(R.id.tvRSRQ, Html.fromHtml((rsrq != null && !rsrq.equals("") ? rsrq : "<span style='color:red'>!</span>")));
        views.setTextViewText(R.id.tvRSRP, Html.fromHtml((rsrp != null && !rsrp.equals("") ? rsrp : "<span style='color:red'>!</span>")));
        views.setTextViewText(R.id.tvSINR, Html.fromHtml((sinr != null && !sinr.equals("") ? sinr : "<span style='color:red'>!</span>")));

        int sinrI;
        try {
            // Empty or non-numeric text such as "12dB" parses to 0, so the SINR bar then shows
            // empty.
            sinrI = Integer.parseInt((sinr != null && !sinr.equals("") ? sinr.trim() : "0"));
        } catch (NumberFormatException e) {
            sinrI = 0;
        }

        // The first three bars invert their readings: with the defaults 100, 20 and 140 that
        // onReceive substitutes, progress is 0. For SINR a value of 25 gives 100, the bar's
        // maximum.
        views.setProgressBar(R.id.pbRSSI, 49, 100 - rssiInt, false);
        views.setProgressBar(R.id.pbRSRQ, 17, 20 - rsrqInt, false);
        views.setProgressBar(R.id.pbRSRP, 65, 140 - rsrpInt, false);
        views.setProgressBar(R.id.pbSINR, 100, sinrI * 4, false);

        Intent intent = new Intent(context.getApplicationContext(), SignalWidget.class);

        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every
        // instance, so each redraw replaces the single alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires first at once, then every 5000 ms; the resulting broadcast has no extras, so it
        // only redraws.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       Bundle extras = intent.getExtras();
       // The system's own update broadcasts carry no readings; the last ones stay for them.
       if(extras != null && extras.containsKey("rssi")){
            rssi = extras.getString("rssi");
            rsrq = extras.getString("rsrq");
            rsrp = extras.getString("rsrp");
            sinr = extras.getString("sinr");
            rssiInt = extras.getInt("rssiInt", 100);
            rsrqInt = extras.getInt("rsrqInt", 20);
            rsrpInt = extras.getInt("rsrpInt", 140);
            sinrInt = extras.getInt("sinrInt", 0);
       }
        // Every broadcast reaching this receiver ends in a redraw of all instances.
        UpdateWidget(context);
    }
    private void UpdateWidget(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SignalWidget.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);

        // With no instance on the home screen nothing is drawn and the alarm is not re-armed.
        if(appWidgetIds.length < 1){
            return;
        }

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Draws the first instance at once, which also arms the refresh alarm.
        UpdateWidget(context);
    }

    @Override
    public void onDisabled(Context context) {
    }
}
