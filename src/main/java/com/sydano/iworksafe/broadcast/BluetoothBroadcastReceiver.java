/*
 * Reacts to Bluetooth adapter state broadcasts. When the adapter switches off, it posts a
 * high-priority notification that opens the Web activity. It also reports the change through
 * BluetoothTurnOffAsynTask with the user id if a session is logged in, then stops
 * SocialDistancingService. sendNotification creates the channel on Android O and later, then
 * builds the notification under the fixed id 2. drawableToBitmap turns the app icon into the
 * bitmap needed for the large icon.
 */
package com.sydano.iworksafe.broadcast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sydano.iworksafe.R;
import com.sydano.iworksafe.activities.Web;
import com.sydano.iworksafe.async.BluetoothTurnOffAsynTask;
import com.sydano.iworksafe.services.SocialDistancingService;
import com.sydano.iworksafe.utilities.SessionManager;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private SessionManager sessionManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A fresh SessionManager is created for each broadcast, so login state is read at the
        // moment of receipt.
        sessionManager =new SessionManager(context);
        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            // ERROR is the fallback when the extra is missing. It matches no case, so nothing
            // happens.
            final  int state =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE , BluetoothAdapter.ERROR);
            switch (state){

                // Only STATE_OFF is handled. Turning-off, turning-on and on states fall through
                // the switch untouched.
                case BluetoothAdapter.STATE_OFF:
                    // The notification is posted whether or not anyone is logged in. Only the
                    // server report depends on the session.
                    sendNotification("Click to start social distancing !",context);
                    if(sessionManager.isLoggedIn()) {
                        new BluetoothTurnOffAsynTask(context).execute(sessionManager.getUserID());
                    }
                    // The service is stopped in every STATE_OFF case, logged in or not.
                    context.stopService(new Intent(context, SocialDistancingService.class));
                    break;
            }
        }
    }
    private void sendNotification(String message,Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same string serves as the channel id and the builder's channel. These must match, or
        // the notification has no channel on Android O and later.
        String channelId = "Bluetooth Off";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Bluetooth Alert !", NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                notificationChannel.setDescription(message);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }catch (Exception e) {
                Log.e("BT Receiver", "sendNotification: "+e.getMessage());
            }
        }

        Intent resultIntent = new Intent(context,Web.class);
        resultIntent.putExtra("NOTIFICATION_ID",2);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 mean each new intent reuses any existing matching
        // PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0,resultIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,channelId)
        .setAutoCancel(true)
                .setLargeIcon(drawableToBitmap(context.getResources().getDrawable(R.drawable.new_icon)))
                .setSmallIcon(R.drawable.new_icon)
                .setContentTitle("Bluetooth turned off!")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent);
        // The fixed id 2 replaces any earlier Bluetooth alert instead of stacking a new one.
        notificationManager.notify(2, notificationBuilder.build());

    }
    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap. A non-positive intrinsic size, such as the -1 reported by color drawables, is
     * clamped to 1, giving a 1×1 bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size before drawing, so the drawable fills the whole
        // bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
