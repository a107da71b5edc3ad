/*
 * The builder and the channel share one channel id string, so a notification built by
 * createBuilder posts to the low-importance channel that createChannel returns. That channel has
 * to be registered with the NotificationManager before it is used.
 */
package app.tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import tech.dorverel.npv.npv_ui.NpvVpnService;

public abstract class NotificationHelper {

    public static void prepare() {
    }

    public static Notification.Builder createBuilder(NpvVpnService service) {
        return new Notification.Builder(service, "dorverel_connect_vpn");
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("dorverel_connect_vpn", "Example Tunnel", NotificationManager.IMPORTANCE_LOW);
    }
}
