/*
 * Holds one static step that TunnelRunner calls only on API 29 and later, before it establishes
 * the interface.
 */
package platform;

import android.net.VpnService;

/**
 * Builder settings that exist from API 29 on.
 */
public abstract class NetworkConfigurator {

    public static void configure(VpnService.Builder builder) {
        // Traffic through the tunnel is not counted as metered on its own account.
        builder.setMetered(false);
    }
}
