/*
 * Stand-in for the maker's built-in printer service library (a device): binds the built-in
 * printer's service and hands it over on the main looper, as a binding arrives. The static
 * members below the library's own play the device's side for tests and the example.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static InnerPrinterManager instance = new InnerPrinterManager();

    private final SunmiPrinterService service = new SunmiPrinterService();
    private boolean hasPrinter = true;
    private InnerPrinterCallback bound;

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    /**
     * The context is ignored here, while the real library needs it to bind the Android service.
     */
    public boolean bindService(Context context, final InnerPrinterCallback callback) throws InnerPrinterException {
        if (!hasPrinter) {
            return false;
        }
        bound = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bound == callback) {
                    service.bound = true;
                    callback.onConnected(service);
                }
            }
        });
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (bound == callback) {
            dropBinding();
        }
    }

    /** Device side: a new device with a built-in printer and no binding. */
    public static void reset() {
        instance = new InnerPrinterManager();
    }

    /** Device side: the printer's service, with its record and state. */
    public static SunmiPrinterService printer() {
        return instance.service;
    }

    /** Device side: the device has no built-in printer. */
    public static void removePrinter() {
        instance.hasPrinter = false;
    }

    /** Device side: the binding ends, as when the service dies. */
    public static void dropBinding() {
        InnerPrinterCallback callback = instance.bound;
        instance.bound = null;
        instance.service.bound = false;
        if (callback != null) {
            callback.onDisconnected();
        }
    }
}
