/*
 * Sets up each placed widget so tapping its image opens LoadingActivity; every instance gets the
 * same layout and the same pending intent.
 */
package com.caltaro.whistlephonefinder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WhistleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for(int i : appWidgetIds) {

            Intent intent = new Intent(context, LoadingActivity.class);
            // Request code 0 and an identical intent give every iteration the same PendingIntent,
            // which differs from the notification's by action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.whistle_appwidget);
            rv.setOnClickPendingIntent(R.id.iv_widget, pendingIntent);
            appWidgetManager.updateAppWidget(i, rv);

        }
    }
}
