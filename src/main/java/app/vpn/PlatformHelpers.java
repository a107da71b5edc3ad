/*
 * Static wrappers, each making at most one Android platform call, so callers can reach newer APIs
 * such as autofill flags, language ranges, color spaces, notification channel settings and
 * foreground service start through one class.
 */
package app.vpn;

import android.app.NotificationChannel;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import java.util.Locale;

import tech.dorverel.npv.npv_ui.MainActivity;

public abstract class PlatformHelpers {

    public static void markImportantForAutofill(HostView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static Locale.LanguageRange languageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void noOp() {}

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Foreground VPN session notifications");
    }

    /**
     * Calls startForegroundService directly, so only call it on API 26 or later, as the VPN start
     * path does after its SDK check.
     */
    public static void startForegroundCompat(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

}
