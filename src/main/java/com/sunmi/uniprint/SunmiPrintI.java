/*
 * Forwards JS print requests to the built-in printer through a SunmiPrinterService obtained by
 * binding with InnerPrinterManager. connect starts the binding. innerPrinterCallback then stores
 * the service in printerService and reports connection changes to the JS callback kept in
 * jsCallback. Every print and status method checks printerService first, and every print method
 * except getPrinterStatus does nothing while it is null. When the service drops, a rebind is
 * posted on the main-looper handler that connect creates, so connect must run before any service
 * event can be handled. Remote failures are printed and swallowed, except in getPrinterStatus,
 * which reports them as "error".
 */
package com.sunmi.uniprint;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * 内置打印机打印方式
 */

public class SunmiPrintI extends WXSDKEngine.DestroyableModule implements IPrint {


    /**
     * Callback from the latest connect call, kept alive so it can receive every later connect and
     * disconnect event; disconnect sets it to null so service events stop reaching JS.
     */
    private JSCallback jsCallback;
    /**
     * Non-null only between onConnected and onDisconnected or disconnect; null means offline for
     * every method in this class.
     */
    private SunmiPrinterService printerService;
    /**
     * Created lazily in connect on the main looper; it carries the delayed rebind and is cleared
     * by disconnect.
     */
    private Handler handler;

    /**
     * Module teardown goes through disconnect, so the JS callback is dropped and a held service is
     * unbound.
     */
    @Override
    public void destroy() {
        disconnect();
    }

    /**
     * This single instance is passed to every bindService and unBindService call in this class,
     * including the automatic rebind.
     */
    private InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
            }
        }

        @Override
        protected void onDisconnected() {
            printerService = null;
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_FAILED));
            }
            // Rebinds 500 ms after a drop with the same callback; a successful rebind comes back
            // through onConnected and reports CONNECT_OK again if a JS callback is still held,
            // while a failed one is only printed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InnerPrinterManager.getInstance().bindService(mWXSDKInstance.getContext().getApplicationContext(), innerPrinterCallback);
                    } catch (InnerPrinterException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    };


    @Override
    @JSMethod
    public void connect(JSCallback callback) {
        // Created once and reused by later connect calls.
        if (handler == null) {
            handler = new Handler(mWXSDKInstance.getContext().getMainLooper());
        }
        // Replaces any earlier callback, which then receives no further events from
        // innerPrinterCallback.
        jsCallback = callback;
        // Already bound: CONNECT_OK is reported at once and no second bind is started.
        if (printerService != null) {
            if (callback != null) {
                callback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
            }
        } else {
            try {
                // A false return from bindService or an exception is reported as CONNECT_ERROR with
                // invoke, not invokeAndKeepAlive, so this callback gets no later events.
                if (!InnerPrinterManager.getInstance().bindService(mWXSDKInstance.getContext().getApplicationContext(), innerPrinterCallback)) {
                    if (callback != null) {
                        callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
                    }
                }
            } catch (InnerPrinterException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
                }
            }
        }
    }

    @JSMethod
    @Override
    public void disconnect() {
        jsCallback = null;
        // Unbinding is skipped when no service is held. The rebind that onDisconnected posts is
        // cancelled, so the binding stays released.
        if (printerService != null) {
            try {
                InnerPrinterManager.getInstance().unBindService(mWXSDKInstance.getContext().getApplicationContext(), innerPrinterCallback);
                handler.removeCallbacksAndMessages(null);
                printerService = null;
            } catch (InnerPrinterException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Invokes the callback once with a "status" result; with no service it answers "offline"
     * without a remote call. Example: a state code of 4 gives "outpaper".
     */
    @JSMethod
    @Override
    public void getPrinterStatus(JSCallback callback) {
        if (printerService == null) {
            callback.invoke(PrinterConst.getResult("status", "offline"));
        } else {
            try {
                // The service state code is mapped to a status string. Any code not listed is
                // reported as error, as is a failed remote call.
                switch (printerService.updatePrinterState()) {
                    case 1:
                        callback.invoke(PrinterConst.getResult("status", "running"));
                        break;
                    case 5:
                        callback.invoke(PrinterConst.getResult("status", "hot"));
                        break;
                    case 6:
                        callback.invoke(PrinterConst.getResult("status", "open"));
                        break;
                    case 4:
                        callback.invoke(PrinterConst.getResult("status", "outpaper"));
                        break;
                    case 505:
                        callback.invoke(PrinterConst.getResult("status", "fault"));
                        break;
                    default:
                        callback.invoke(PrinterConst.getResult("status", "error"));
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(PrinterConst.getResult("status", "error"));
            }
        }
    }

    @JSMethod
    @Override
    public void printInit() {
        // Like the other print methods, this is a silent no-op while no service is bound.
        if (printerService != null) {
            try {
                printerService.printerInit(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printSelfCheck() {
        if (printerService != null) {
            try {
                printerService.printerSelfChecking(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printRawData(byte[] bytes) {
        if (printerService != null) {
            try {
                // The bytes go to the printer unchanged; any formatting left by earlier jobs still
                // applies to them.
                printerService.sendRAWData(bytes, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置打印效果
     */
    private void setPrinterStyle(int style, int value) {
        // Tries the service's style call first; on RemoteException it falls back to a raw command
        // built by setPrinterStyleByEsc, whose own failures are only printed.
        if (printerService != null) {
            try {
                printerService.setPrinterStyle(style, value);
            } catch (RemoteException e) {
                setPrinterStyleByEsc(style, value);
            }
        }
    }

    /**
     * Only the three style keys below are handled and any other key sends nothing. For bold and
     * underline only value 1 turns the style on, so the value 2 that callers pass for false sends
     * flag byte 0.
     */
    private void setPrinterStyleByEsc(int style, int value) {
        if (printerService == null) {
            return;
        }
        switch (style) {
            case 1002://加粗风格
                try {
                    byte b = (byte) (value == 1 ? 1 : 0);
                    printerService.sendRAWData(new byte[]{0x1B, 0x45, b}, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 2003://行间距
                try {
                    // The value becomes the command's last byte; 0 and 32, as passed for compact,
                    // fit unchanged, and larger values keep only their low 8 bits.
                    printerService.sendRAWData(new byte[]{0x1B, 0x33, (byte) value}, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 1003: //下划线
                try {
                    byte b = (byte) (value == 1 ? 1 : 0);
                    printerService.sendRAWData(new byte[]{0x1B, 0x2D, b}, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @JSMethod
    @Override
    public void printText(JSONObject object) {
        if (printerService != null) {
            try {
                // Without a "text" key nothing is sent at all, not even printerInit.
                if (object.containsKey("text")) {
                    // Resets size, alignment and styles left by earlier jobs, so only the keys
                    // present in this object affect the text.
                    printerService.printerInit(null);
                    if (object.containsKey("size")) {
                        int size = object.getIntValue("size");
                        printerService.setFontSize(size, null);
                    }
                    if (object.containsKey("align")) {
                        int align = object.getIntValue("align");
                        printerService.setAlignment(align, null);
                    }
                    if (object.containsKey("bold")) {
                        // Style value 1 switches bold on and 2 switches it off; underline below
                        // uses the same pair.
                        setPrinterStyle(1002, object.getBoolean("bold") ? 1 : 2);
                    }
                    if (object.containsKey("underline")) {
                        setPrinterStyle(1003, object.getBoolean("underline") ? 1 : 2);
                    }
                    if (object.containsKey("compact")) {
                        // compact true sets line spacing 0, false sets 32; without the key the
                        // spacing left by printerInit applies.
                        setPrinterStyle(2003, object.getBoolean("compact") ? 0 : 32);
                    }
                    printerService.printText(object.getString("text"), null);
                    // skip true adds one newline after the text; false or absent leaves the text
                    // unterminated.
                    if (object.containsKey("skip")) {
                        if (object.getBoolean("skip")) {
                            printerService.printText("\n", null);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printBarCode(JSONObject object) {
        if (printerService != null) {
            try {
                if (object.containsKey("text")) {
                    printerService.printerInit(null);
                    // Defaults used for any key that is absent: symbology 8, height 128, width 2,
                    // hri 0.
                    int symbology = 8;
                    int height = 128;
                    int width = 2;
                    int textPosition = 0;
                    if (object.containsKey("symbology")) {
                        symbology = object.getIntValue("symbology");
                    }
                    if (object.containsKey("height")) {
                        height = object.getIntValue("height");
                    }
                    if (object.containsKey("width")) {
                        width = object.getIntValue("width");
                    }
                    if (object.containsKey("hri")) {
                        textPosition = object.getIntValue("hri");
                    }
                    if (object.containsKey("align")) {
                        //设置对齐方式
                        printerService.setAlignment(object.getIntValue("align"), null);
                    }
                    printerService.printBarCode(object.getString("text"), symbology, height, width, textPosition, null);
                    // A single line feed after the barcode; the QR method below adds none.
                    printerService.lineWrap(1, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printQrCode(JSONObject object) {
        if (printerService != null) {
            try {
                if (object.containsKey("text")) {
                    printerService.printerInit(null);
                    int moduleSize = 8;
                    int errorLevel = 0;
                    if (object.containsKey("size")) {
                        moduleSize = object.getIntValue("size");
                    }
                    if (object.containsKey("errorlevel")) {
                        errorLevel = object.getIntValue("errorlevel");
                    }
                    if (object.containsKey("align")) {
                        //设置对齐方式
                        printerService.setAlignment(object.getIntValue("align"), null);
                    }
                    printerService.printQRCode(object.getString("text"), moduleSize, errorLevel, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printBitmap(JSONObject object) {
        if (printerService != null) {
            try {
                Bitmap bitmap = null;
                // path is used when both keys exist; if neither is given or loading returns null,
                // nothing is printed and the printer is not reset.
                if (object.containsKey("path")) {
                    bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(), object.getString("path"));
                } else if (object.containsKey("url")) {
                    bitmap = Utils.getBitmapByUrl(object.getString("url"));
                }
                if (bitmap != null) {
                    printerService.printerInit(null);
                    if (object.containsKey("align")) {
                        //设置对齐方式
                        printerService.setAlignment(object.getIntValue("align"), null);
                    }
                    printerService.printBitmap(bitmap, null);
                    printerService.lineWrap(1, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    @JSMethod
    @Override
    public void printColumnsText(JSONObject object) {
        if (printerService != null) {
            try {
                if (object.containsKey("texts")) {
                    JSONArray textArray = object.getJSONArray("texts");
                    // A missing or empty texts array ends the call silently.
                    if (textArray == null || textArray.size() <= 0) {
                        return;
                    }
                    String[] texts = new String[textArray.size()];
                    for (int i = 0; i < textArray.size(); i++) {
                        texts[i] = textArray.getString(i);
                    }
                    // Both lengths and aligns must be present and each must hold exactly as many
                    // entries as texts; otherwise the call returns without printing. Example: 3
                    // texts with 2 lengths prints nothing.
                    if (object.containsKey("lengths")) {
                        JSONArray lengthArray = object.getJSONArray("lengths");
                        if (lengthArray.size() != texts.length) {
                            return;
                        }
                        int[] lengths = new int[lengthArray.size()];

                        for (int i = 0; i < lengthArray.size(); i++) {
                            lengths[i] = lengthArray.getIntValue(i);
                        }
                        if (object.containsKey("aligns")) {
                            JSONArray alignArray = object.getJSONArray("aligns");
                            if (alignArray.size() != texts.length) {
                                return;
                            }
                            int[] aligns = new int[alignArray.size()];
                            for (int i = 0; i < alignArray.size(); i++) {
                                aligns[i] = alignArray.getIntValue(i);
                            }
                            // Reset happens only after all three arrays pass their checks, so
                            // rejected input leaves the printer's settings untouched.
                            printerService.printerInit(null);
                            if (object.containsKey("bold")) {
                                setPrinterStyle(1002, object.getBoolean("bold") ? 1 : 2);
                            }
                            printerService.printColumnsText(texts, lengths, aligns, null);
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
