/*
 * Runs a tunnel runner on the current thread and then tidies up the service's shared state. The
 * runner comes from a Ref holder, which must be filled before invoke runs. After runWithReconnect
 * returns or throws, the finally block takes stateLock and clears service.tunnelRunner and
 * service.runnerThread, but only where they still point at this runner and this thread. A newer
 * runner started in the meantime is therefore left in place. If the shared state then reads idle,
 * the service removes its foreground notification and stops itself.
 */
package app.tunnel;

import android.app.Service;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import tech.dorverel.npv.npv_ui.NpvVpnService;

public final class ServiceStopTask implements Function0<Unit> {
    public final Ref.ObjectRef runnerRef;
    public final NpvVpnService service;

    public ServiceStopTask(Ref.ObjectRef runnerRef, NpvVpnService service) {
        this.runnerRef = runnerRef;
        this.service = service;
    }

    @Override
    public final Unit invoke() {
        try {
            TunnelRunner runner = (TunnelRunner) runnerRef.element;
            if (runner == null) {
                // An empty holder raises Kotlin's uninitialized-property error and runs the
                // finally block, which fails the same way.
                Intrinsics.throwUninitializedPropertyAccessException("newRunner");
                throw null;
            }
            runner.runWithReconnect();
            return Unit.INSTANCE;
        } finally {
            synchronized (service.stateLock) {
                TunnelRunner currentRunner = service.tunnelRunner;
                Object newRunner = runnerRef.element;
                if (newRunner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("newRunner");
                    throw null;
                }
                // This is an identity comparison, so only the exact runner this task ran is
                // cleared.
                if (currentRunner == (TunnelRunner) newRunner) {
                    service.tunnelRunner = null;
                }
                if (service.runnerThread == Thread.currentThread()) {
                    service.runnerThread = null;
                }
            }
            // This check runs after the lock is released, and runs whether the runner returned or
            // threw.
            if (Intrinsics.areEqual(NpvVpnService.currentState.state, "idle")) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            }
        }
    }
}
