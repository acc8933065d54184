/*
 * Starts WorkerService, binds to it and hands the bound instance to the subclass through
 * onWorkerAvailable once the connection is up. Starting the service as well as binding it keeps it
 * alive after this activity unbinds, until the service stops itself.
 */
package by.alretia.android.common.worker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

public abstract class WorkerActivity extends Activity {

    private WorkerService workerService;
    private boolean bound;

    /**
     * Holds the service only between connect and disconnect, so getWorkerService returns null
     * before onWorkerAvailable runs and after a disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WorkerService.WorkerBinder binder = (WorkerService.WorkerBinder) service;
            workerService = binder.getService();
            onWorkerAvailable(workerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            workerService = null;
        }
    };

    public WorkerService getWorkerService() {
        return workerService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent(this, WorkerService.class);
        if (startService(intent) == null) {
            Toast.makeText(this, "service not started", Toast.LENGTH_SHORT).show();
        }
        // Flag 0 omits BIND_AUTO_CREATE, so the binding relies on the startService call above
        // having created the service.
        bound = bindService(intent, serviceConnection, 0);
        if (!bound) {
            Toast.makeText(this, "service not bound", Toast.LENGTH_SHORT).show();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unbound whenever bindService succeeded, connected or not.
        if (bound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    protected abstract void onWorkerAvailable(WorkerService workerService);
}
