package app.vpn;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Flutter engine's view, the Android View the screens are drawn into.
 */
public class HostView extends View {
    /**
     * This is a bare View that draws nothing, while Flutter's FlutterView is a FrameLayout that
     * renders the screens.
     */
    public HostView(Context context) {
        super(context);
    }
}
