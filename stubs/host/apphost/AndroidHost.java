/*
 * Stand-in for the parts of the Android host that Robolectric leaves to its caller: it binds
 * WorkerService the way Android binds it and runs the main looper while background work goes on.
 * Used by the start command (StartKiosk) and the tests.
 */
package apphost;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import by.alretia.android.common.worker.WorkerService;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Creates WorkerService and hands its binder to every later bindService call, as Android
     * would once the service is started.
     */
    public static WorkerService bindWorkerService() {
        return bindWorkerService(WorkerService.class);
    }

    /**
     * The same with a subclass of WorkerService, which a test uses to watch the callbacks.
     */
    public static <T extends WorkerService> T bindWorkerService(Class<T> serviceClass) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, WorkerService.class);
        T service = Robolectric.setupService(serviceClass);
        // The binder is registered under the WorkerService component name even for a subclass, so
        // the app's bind for WorkerService gets the subclass; Android binds only the class an
        // intent names.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, WorkerService.class), service.onBind(intent));
        return service;
    }

    /**
     * Runs the main looper until done answers true; false when timeoutMillis passed first.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
