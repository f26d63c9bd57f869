/*
 * Receives Firebase Cloud Messaging messages. Each data message's title, message and optional
 * timestamp are saved through SQLiteHandler.addMessage and then shown as a notification.
 * alertNewsO handles API 26 and later, using a notification channel, and alertNews handles earlier
 * versions. Both post under the fixed id 15, so each new message replaces the previous
 * notification. Tapping a notification opens PostMasterBroadcast. When a new token is issued, the
 * device subscribes to the "news" and "android" topics.
 */
package com.belrerix.vokacom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.belrerix.vokacom.db.SQLiteHandler;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutionException;

public class FirebaseNotification extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    String title, message, timestamp, CHANNEL_ID="ghanaPost_gps_2";
    Context context;
    SQLiteHandler DBUtil;
    private static final int MY_SOCKET_TIMEOUT_MS = 0;
    private static final int notificationNews= 15;
    private static final String news="news";

    /**
     * Called when message is received.
     *
     * @param data RemoteMessage object
     */
    @Override
    public void onMessageReceived(RemoteMessage data) {
        // The context and database handler are rebuilt on every message and kept in fields that
        // only this method fills.
        context = getApplicationContext();
        DBUtil = new SQLiteHandler(context);

        // Check if message contains a data payload.
        if (data.getData().size() > 0) {

            //get jsonOBJ data
            title=data.getData().get("title").toString();
            message=data.getData().get("message").toString();
            // A message without "timestamp" is stored with "0".
            if(data.getData().get("timestamp")!=null) {
                timestamp = data.getData().get("timestamp").toString();
            }
            else {
                timestamp = "0";
            }
            // Saved before any notification is built, so the message is stored even if the
            // notification step throws.
            DBUtil.addMessage(title, message, timestamp);
            try {
                // Channels exist only from Android O, so the build version picks which builder to
                // use.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    alertNewsO(getApplication(), title, message, 1);
                }
                else {
                    alertNews(getApplication(), title, message, 1);
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Check if message contains a notification payload.
        if (data.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + data.getNotification().getBody());
        }
    }

    /**
     * Called when a new token is generated; subscribes to the news topics.
     */

    @Override
    public void onNewToken(String s) {
        FirebaseMessaging firebaseMessaging=FirebaseMessaging.getInstance();
        firebaseMessaging.subscribeToTopic(news);
        firebaseMessaging.subscribeToTopic("android");
    }


    /**
     * With FLAG_NO_CREATE, getActivity returns null unless a matching PendingIntent (same request
     * code and target class) already exists, which makes this a check for whether such an intent
     * is still registered.
     */
    private boolean isNotificationVisible(Context context, int notifId, Class activityClass) {
        Intent notifIntent = new Intent(context, activityClass);
        return (PendingIntent.getActivity(context, notifId, notifIntent, PendingIntent.FLAG_NO_CREATE) != null);
    }



    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)

    public void alertNews(Context context, String messageTitle, String messageBody, int itemCount) throws ExecutionException, InterruptedException {

        // The notification time is when the message arrives here, not the payload's timestamp.
        long when = System.currentTimeMillis();
        Intent intent=new Intent(context, PostMasterBroadcast.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 15 matches the notification id, and flags 0 reuse an existing matching
        // PendingIntent as it is.
        PendingIntent pi = PendingIntent.getActivity(context,notificationNews, intent,0);

        NotificationManager mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(messageTitle);
        bigTextStyle.bigText(messageBody);


        // Before Android O, NotificationCompat ignores CHANNEL_ID, and PRIORITY_MAX and
        // DEFAULT_SOUND control how the alert appears.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setTicker(messageBody)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(false)
                .setWhen(when)
                .setNumber(itemCount)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);
        builder.setStyle(bigTextStyle);

        // The fixed id makes each new message replace the one already shown.
        mn.notify(notificationNews , builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void alertNewsO(Context context, String messageTitle, String messageBody, int itemCount) throws ExecutionException, InterruptedException {

        long when = System.currentTimeMillis();
        Intent intent=new Intent(context, PostMasterBroadcast.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(context,notificationNews, intent,0);

        NotificationManager mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(messageTitle);
        bigTextStyle.bigText(messageBody);

        // Creating a channel that already exists does not make a duplicate, so calling this on
        // every message is harmless. High importance lets the notification appear as a heads-up.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel("fasel_channel_01", "news and updates", importance);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mChannel.getId())
                .setAutoCancel(true)
                .setTicker(messageBody)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(false)
                .setWhen(when)
                .setNumber(itemCount);

        // This task-stack PendingIntent (request code 0, FLAG_UPDATE_CURRENT) replaces the content
        // intent set at 807, so on O and later the tap goes through it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentIntent(resultPendingIntent);

        // Same fixed id as the pre-O path, so only the latest message is visible.
        mn.notify(notificationNews , builder.build());
    }

    /**
     * Messages the server dropped before delivery are ignored.
     */
    @Override
    public void onDeletedMessages() {
    }

    /**
     * Upstream send failures are ignored.
     */
    @Override
    public void onSendError(String s, Exception e) {
    }
}
