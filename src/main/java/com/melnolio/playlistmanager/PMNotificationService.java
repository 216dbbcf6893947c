/*
 * Keeps one notification for the app up to date. onCreate prepares a shared Notification.Builder
 * and the preferences. For each start request, onStartCommand shows track details, shows a
 * placeholder, or stops the service; updateNotification fills the shared builder before it is
 * posted. On Android O and later the service runs in the foreground under id 112 or 64394, while
 * older versions post id 111 through the NotificationManager. onCreate must run first, because the
 * other methods read the builder and preferences it sets.
 */
package com.melnolio.playlistmanager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class PMNotificationService extends Service {
    /**
     * Shared by onCreate, updateNotification and onStartCommand; onCreate sets it only when the
     * NotificationManager was found.
     */
    Notification.Builder notificationBuilder;
    NotificationManager notificationManager;
    private final IBinder binder = new LocalBinder();
    private SharedPreferences preferences = null;

    void showInactiveNotification() {
        // On O and later this builds a separate ongoing notification on an "inactive" channel with
        // IMPORTANCE_NONE and makes it the foreground notification under id 64394. On older
        // versions it only clears every notification the app has posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setOngoing(true)
                    .setTicker(null)
                    .setWhen(0);
            String rid = "inactive";
            String rname = getString(R.string.notif_channel_inactive_name);
            String desc = getString(R.string.notif_channel_inactive_description);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel channel = new NotificationChannel(rid, rname, importance);
            channel.setDescription(desc);
            // Creating a channel whose id already exists does not create a second channel, so
            // calling this on every start is harmless.
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(rid);
            startForeground(64394, builder.build());
        } else {
            notificationManager.cancelAll();
        }
    }

    /**
     * Only changes the shared builder; the caller must build and post it. The artist appears in
     * the text but is not passed to the dialog. Artist "A" and track "B" give "A - B", and a
     * missing value shows as "null".
     */
    void updateNotification(Context context, String artist, String track, int fileId) {
        Intent intent = new Intent(context, AddDialogActivity.class);
        intent.setAction("action_add_single_from_notif");
        intent.putExtra("track", track);
        intent.putExtra("id", fileId);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // dialog receives this track's extras rather than an older track's.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // key_cancelable_notif defaults to false, so the notification can't be swiped away unless
        // the user has enabled that setting.
        boolean ongoing = !preferences.getBoolean("key_cancelable_notif", false);
        notificationBuilder.setOngoing(ongoing)
                .setContentText(artist + " - " + track)
                .setContentIntent(pending);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a manager, onCreate ends here and the builder stays unset.
        if (notificationManager == null) {
            Log.w("NotificationService", "updateNotification: NotificationManager service is null");
            return;
        }
        // Base look shared by every track notification; updateNotification adds the content text
        // and intent later.
        notificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setTicker(null)
                .setWhen(0);
        // Channels exist only on O and later; the quickadd channel uses low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String rid = "quickadd";
            String rname = getString(R.string.notif_channel_quickadd_name);
            String desc = getString(R.string.notif_channel_quickadd_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(rid, rname, importance);
            channel.setDescription(desc);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(rid);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later the service enters the foreground before anything else, with a generic
        // text, so a foreground notification exists even on the early return just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText("Received music information...");
            startForeground(112, notificationBuilder.build());
        }
        // key_general_notif defaults to true. When the user has turned it off, the foreground
        // notification is removed and the service stops without asking to be restarted.
        if (!preferences.getBoolean("key_general_notif", true)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        int returnValue = START_NOT_STICKY;
        // The service is sticky only on O and later. A restart then arrives with a null intent and
        // falls through to the inactive notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            returnValue = START_STICKY;
        }
        // Missing extras leave artist and track null and id 0.
        if (action != null && "com.melnolio.playlistmanager.ADD_NOTIFICATION".equals(action)) {
            String artist = null;
            if (intent.hasExtra("artist")) {
                artist = intent.getStringExtra("artist");
            }
            String track = null;
            if (intent.hasExtra("track")) {
                track = intent.getStringExtra("track");
            }
            int id = 0;
            if (intent.hasExtra("id")) {
                id = intent.getIntExtra("id", 0);
            }
            Log.d("NotificationService", "Service : " + artist + " = " + id);
            PMNotificationService.this.updateNotification(this, artist, track, id);
            Notification notification;
            // build() arrived in Jelly Bean, so older versions use getNotification instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.getNotification();
            } else {
                notification = notificationBuilder.build();
            }
            // Uses the same id 112 as the placeholder posted at the top, so on O and later the
            // track details replace it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(112, notification);
            } else {
                notificationManager.notify(111, notification);
            }
            return returnValue;
        }
        // Any other action, or a null intent, shows the placeholder instead.
        PMNotificationService.this.showInactiveNotification();

        return returnValue;
    }

    /**
     * Has no members, so binding gives a client a connection but no methods to call.
     */
    public class LocalBinder extends Binder {
    }
}
