package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class NotificationChannels {

  /**
   * Creates a notification channel.
   * @param context interface to global information about an application environment;
   *   used to access the NotificationManager service
   * @param id channel ID
   * @param name channel name
   * @param description channel description
   * @see android.app.NotificationChannel
   */
  public static void createNotificationChannel(Context context, String id, String name, String description) {
    // Channels exist only from API 26, so older versions return without doing anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Importance is fixed at the default, and callers cannot choose it here.
      NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(description);
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
      else {
        // A missing manager is logged under the context's class name instead of throwing.
        Log.e(context.getClass().getName(), "Cannot create notification channel!");
      }
    }
  }
}
