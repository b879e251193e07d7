/*
 * Holds a binding to a store billing service and tears it down: dispose unbinds and clears every
 * reference, and log writes debug messages only when debugging is on.
 */
package ir.selnerio.soalatpnuapp.billing;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.store.billing.service.BillingService;

public class BillingHelper {
    public interface Listener{
    }
    BillingService service;
    ServiceConnection serviceConnection;
    Context context;
    Listener listener;

    boolean setupDone;
    boolean disposed;
    boolean debugEnabled;
    String logTag;

    /**
     * Unbinds only when both a connection and a context are present. A second call skips the
     * unbind because the connection is already null.
     */
    public void dispose(){
        log("Disposing.");
        setupDone = false;
        if (serviceConnection != null){
            log("Unbinding from service.");
            if (context != null){
                context.unbindService(serviceConnection);
            }
        }
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        listener = null;
    }

    void log(String message){
        if (debugEnabled){
            Log.d(logTag, message);
        }
    }
}
