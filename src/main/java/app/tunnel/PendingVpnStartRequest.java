/*
 * Immutable request holding a single runtime config path string. Equality, hashing and text form
 * all depend on that path alone, so two requests for the same path are interchangeable as map keys
 * or set members.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class PendingVpnStartRequest {
    public final String runtimeConfigPath;

    public PendingVpnStartRequest(String runtimeConfigPath) {
        // A null path is rejected here, which lets hashCode read the field without a null check.
        Intrinsics.checkNotNullParameter(runtimeConfigPath, "runtimeConfigPath");
        this.runtimeConfigPath = runtimeConfigPath;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingVpnStartRequest)) {
            return false;
        }
        PendingVpnStartRequest other = (PendingVpnStartRequest) obj;
        if (!Intrinsics.areEqual(this.runtimeConfigPath, other.runtimeConfigPath)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.runtimeConfigPath.hashCode();
    }

    @Override
    public final String toString() {
        return "PendingVpnStartRequest(runtimeConfigPath=" + this.runtimeConfigPath + ")";
    }
}
