/*
 * Receives a StatusEvent from a runner and passes it to the service's status display. It does so
 * only while the runner in the shared Ref holder is still the service's current runner, so
 * snapshots from a replaced runner are dropped silently. Returns Unit.
 */
package app.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import tech.dorverel.npv.npv_ui.NpvVpnService;

public final class SnapshotHandler implements Function1<Object, Object> {
    public final NpvVpnService service;
    public final Ref.ObjectRef runnerRef;

    public SnapshotHandler(Ref.ObjectRef runnerRef, NpvVpnService service) {
        this.service = service;
        this.runnerRef = runnerRef;
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument that is not a StatusEvent fails this cast with ClassCastException; a null
        // passes the cast and is then rejected by the null check.
        StatusEvent snapshot = (StatusEvent) obj;
        boolean isCurrentRunner;
        Intrinsics.checkNotNullParameter(snapshot, "snapshot");
        // The comparison and showStatus both run under stateLock, so a runner replaced in between
        // cannot show its snapshot.
        synchronized (service.stateLock) {
            TunnelRunner runner = service.tunnelRunner;
            Object newRunner = runnerRef.element;
            // An empty holder raises Kotlin's uninitialized-property error while stateLock is
            // held; the lock is still released as the exception leaves the block.
            if (newRunner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("newRunner");
                throw null;
            }
            isCurrentRunner = runner == (TunnelRunner) newRunner;
            if (isCurrentRunner) {
                service.showStatus(snapshot);
            }
        }
        return Unit.INSTANCE;
    }
}
