/*
 * Draws the home-screen widget with RemoteViews: refresh fills in the title, the artist and the
 * play label, and wires each button to a PendingIntent that starts PlaybackService with an action
 * string. The system's onUpdate draws placeholder text, and callers of refresh can pass real track
 * data to redraw every placed widget at once.
 */
package com.torrizo.mp3

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Home-screen widget: what plays, and previous / play-pause / next sent to PlaybackService. */
class PlayerWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refresh(context, "DANKE://PLAYER", "LOCAL AUDIO • NO CLOUD", false)
    }

    companion object {
        fun refresh(context: Context, title: String, artist: String, isPlaying: Boolean) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, PlayerWidgetProvider::class.java))
            // When no widget is placed, it returns before any RemoteViews are built.
            if (ids.isEmpty()) return
            val views = RemoteViews(context.packageName, R.layout.widget_player)
            views.setTextViewText(R.id.widget_meta, "$title\n$artist")
            views.setTextViewText(R.id.widget_play, if (isPlaying) "PAUSE" else "PLAY")
            views.setOnClickPendingIntent(R.id.widget_prev, command(context, "danke.playback.PREVIOUS"))
            views.setOnClickPendingIntent(R.id.widget_play, command(context, "danke.playback.TOGGLE"))
            views.setOnClickPendingIntent(R.id.widget_next, command(context, "danke.playback.NEXT"))
            // A tap anywhere outside the three buttons opens MainActivity.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
            )
            manager.updateAppWidget(ids, views)
        }

        /**
         * Each action gets its own request code from its hash; FLAG_UPDATE_CURRENT reuses a
         * matching PendingIntent with the new intent's extras, and FLAG_IMMUTABLE stops whoever
         * fires it from changing the intent.
         */
        private fun command(context: Context, action: String): PendingIntent = PendingIntent.getService(
            context,
            action.hashCode(),
            Intent(context, PlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
