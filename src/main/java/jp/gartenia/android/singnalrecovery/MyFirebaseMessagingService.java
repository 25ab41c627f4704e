/*
 * Receives Firebase Cloud Messaging callbacks. It saves each new registration token to the private
 * "push" preferences. For messages that carry both a data payload and a notification part, it
 * posts a system notification whose tap opens Optimization. showNotification builds that
 * notification on channel "my_channel_id_03", creates the channel on Android O and later, and
 * posts it under the fixed id 6521, so each new message replaces the one shown before.
 */
package jp.gartenia.android.singnalrecovery;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Rebuilt on every showNotification call, so it only ever holds the most recent notification's
     * settings.
     */
    NotificationCompat.Builder notificationBuilder;

    private void storeToken(String token) {
        // Overwrites any earlier value under key "token". apply() writes to disk asynchronously,
        // so the method returns before the value is persisted.
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
    }

    /**
     * プッシュ通知を受信した時に呼び出されます。
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // A notification is built only when the message carries a data payload and a notification
        // part, which gives its title and body.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            // ここで通知を生成するためのメソッドを呼び出します。
            // 上位からのデータを元に、通知を生成します。
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        remoteMessage.getNotification();

    }


    /**
     * FCM calls this when the registration token is issued or changes. The token is only stored
     * locally here.
     */
    @Override
    public void onNewToken(String token) {
        storeToken(token);
    }

    /**
     * プッシュ通知を生成して表示します。
     * @param title
     * @param messageBody
     */
    private void showNotification(String title, String messageBody) {



        // The intent carries no extras, so Optimization.onCreate finds no "click_action" and runs
        // optimize when the notification is tapped.
        Intent intent = new Intent(this, Optimization.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // 通知でサウンドや振動効果を鳴らしたい場合以下
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 1. Notificationを構築します。
        notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_03")
                .setSmallIcon(R.drawable.store_v) // ステータスバーに表示するアイコンを設定します。
                .setContentTitle(title) // 通知タイトルを設定します。
                .setContentText(messageBody) // 通知内容を設定します。
                .setAutoCancel(true) // タップ時に通知を削除します。
                .setSound(defaultSoundUri) // 通知のサウンドをシステムのデフォルトに設定します。
                .setContentIntent(pendingIntent);

        // 2. Notificationを通知領域に表示します。
        // Android OreoからNotificationを表示するには、通知チャネルが必要でID等を設定します。
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. This id must match the one passed to the builder, or
        // the notification will not show on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android向けチャンネル設定(たとえば、チャンネルためのID、名前、優先度)
            String channelId = "my_channel_id_03";
            // Channel human readable title
            String channelName = "message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);

        }

        // Reusing id 6521 updates the existing notification instead of adding a second one.
        notificationManager.notify(6521,notificationBuilder.build());
    }

}
