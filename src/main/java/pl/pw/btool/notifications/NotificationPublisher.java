/*
 * Posts and cancels one status-bar notification per NotificationChannelId constant, reusing that
 * constant's notification id so each new message replaces the previous one. The constructor
 * registers a channel for every constant, so it has to run before anything is sent on API 26+.
 * sendNotification builds a tap intent for an activity, then takes either the channel-based path
 * or the legacy sound path depending on the platform level. Failures while creating channels,
 * posting or cancelling are logged, not thrown.
 */
package pl.pw.btool.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.apache.log4j.Logger;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.logging.Log4jHelper;

public class NotificationPublisher {

    private static final Logger log = Log4jHelper.getLogger("ActivityDashboard");

    /**
     * Context kept for the publisher's lifetime; every intent, system service and builder is
     * obtained through it.
     */
    private Context ctx;

    public NotificationPublisher(Context ctx) {
        this.ctx = ctx;
        // Each constant has its own try block, so one failing channel does not stop the others
        // from being created.
        for (NotificationChannelId channelId : NotificationChannelId.values()) {
            try {
                createNotificationChannel(channelId.name(), channelId.getTitle(), ctx);
            }
            catch (Exception e) {
                log.error("Cannot create notification channel " + channelId, e);
            }
        }
    }

    /**
     * The enum constant's name serves as the channel id, and the builders in sendNotification pass
     * the same string, so the two must stay matched.
     */
    private void createNotificationChannel(String channelId, CharSequence textRsrc, Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            // A channel that already exists is left untouched, so a changed title or importance
            // only takes effect where the channel did not exist yet.
            if (notificationManager.getNotificationChannel(channelId) == null ) {
                NotificationChannel channel = new NotificationChannel(channelId, textRsrc, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Opens ActivityDashboard on tap and stays silent.
     */
    public void sendNotification(NotificationChannelId notificationChannelId, CharSequence message) {
        sendNotification(notificationChannelId, message, ActivityDashboard.class, false);
    }

    public void sendNotification(NotificationChannelId notificationChannelId, CharSequence message, Class class2Open, boolean playSound) {

        int flag;
        // Android 12+ requires a mutability flag on every PendingIntent; on older levels
        // FLAG_ONE_SHOT lets the tap intent be used only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }

        final Intent notificationIntent = new Intent(ctx, class2Open);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by all calls, so intents for the same target class map to the
        // same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, flag);

        // On API 26+ the channel supplies the sound, so silencing is the only per-notification
        // control; below that each notification carries its own sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, notificationChannelId.name())
                .setSmallIcon(notificationChannelId.getIcon())
                .setContentTitle(notificationChannelId.getTitle())
                .setContentText(message)
                .setContentIntent(contentIntent);


            try {
			    if (!playSound) {
			    	// The channel's own sound plays unless the notification is silenced.
			    	builder.setSilent(true);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
                // Because the id is fixed per channel, a new message replaces the one already
                // shown for that channel instead of stacking.
                notificationManager.notify(notificationChannelId.getNotificationId(), builder.build());

            } catch (Exception e) {
                log.error("Cannot publish notification", e);
            }
        }
        else {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, notificationChannelId.name())
                .setContentTitle(notificationChannelId.getTitle())
                .setContentText(message)
                .setSmallIcon(notificationChannelId.getIcon())
                .setContentIntent(contentIntent);

            try {
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Pre-26 notifications play nothing unless a sound is set here, so the default
                // notification tone is attached only when requested.
                if (playSound) {
			        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                notificationManager.notify(notificationChannelId.getNotificationId(), builder.build());
            }
            catch (Exception e) {
                log.error("Cannot publish notification", e);
            }
        }
    }

    /**
     * Removes the notification by the channel's fixed id; if none is showing, the cancel does
     * nothing.
     */
    public void cancelNotification(final NotificationChannelId notificationChannelId) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationChannelId.getNotificationId());
        }
        catch (Exception e) {
            log.error("Cannot cancel notification", e);
        }
    }
}
