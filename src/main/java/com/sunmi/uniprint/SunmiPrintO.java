/*
 * Forwards the same JS print interface to an external printer through the SunmiPrinterApi
 * singleton. connect either reports an existing connection or starts connectPrinter, whose
 * ConnectCallback relays connect, disconnect and not-found events to the stored jsCallback. Most
 * methods select the SunmiNTPrinter target with changePrinter first, and print jobs then call
 * printerInit before applying the optional keys of the JSON object. Nothing checks the connection
 * before printing; PrinterException is printed and swallowed, except in connect and
 * getPrinterStatus, which report it to JS.
 */
package com.sunmi.uniprint;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

/**
 * 外置打印机打印方式
 */

public class SunmiPrintO extends WXSDKEngine.DestroyableModule implements IPrint {

    /**
     * Set by connect and read by the connection listener; disconnect sets it to null so later
     * listener events are not forwarded.
     */
    private JSCallback jsCallback;

    @Override
    public void destroy() {
        disconnect();
    }

    /**
     * Connection listener passed to connectPrinter; onFound sends nothing to JS.
     */
    private ConnectCallback callback = new ConnectCallback() {

        @Override
        public void onFound() {

        }

        @Override
        public void onUnfound() {
            // Uses invoke, not invokeAndKeepAlive, so CONNECT_ERROR is the last event this JS
            // callback receives.
            if (jsCallback != null) {
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }

        @Override
        public void onConnect() {
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
            }
        }

        // Reports CONNECT_FAILED but starts no reconnect, unlike the built-in printer module.
        @Override
        public void onDisconnect() {
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_FAILED));
            }
        }
    };

    @JSMethod
    @Override
    public void connect(JSCallback callback) {
        // Stored before connecting so listener events fired during connectPrinter reach this
        // callback.
        jsCallback = callback;
        try {
            // Already connected: CONNECT_OK is reported synchronously and connectPrinter is
            // skipped.
            if(SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiNTPrinter)){
                if (callback != null) {
                    callback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
                }
                return;
            }
            Context context = mWXSDKInstance.getContext().getApplicationContext();
            // The outcome arrives later through the listener field this.callback, not through the
            // method parameter of the same name.
            SunmiPrinterApi.getInstance().connectPrinter(context, SunmiPrinter.SunmiNTPrinter, this.callback);
        } catch (PrinterException e) {
            e.printStackTrace();
            if (callback != null) {
                // A thrown exception is reported once as CONNECT_ERROR, and the callback gets no
                // later events.
                callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @JSMethod
    @Override
    public void disconnect() {
        // Cleared first, so any disconnect event the listener raises afterwards is not sent to JS.
        jsCallback = null;
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            // Selects the target, then disconnects; a failure in either call is only printed.
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
            SunmiPrinterApi.getInstance().disconnectPrinter(context);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void getPrinterStatus(JSCallback callback) {
        // Maps 0 to running, 1 to open, 2 to outpaper, 4 to hot and -1 to offline; any other code,
        // or an exception, gives "error". These codes differ from the built-in module's: 1 means
        // "running" there but "open" here.
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
            switch (SunmiPrinterApi.getInstance().getPrinterStatus()) {
                case 0:
                    callback.invoke(PrinterConst.getResult("status", "running"));
                    break;
                case 1:
                    callback.invoke(PrinterConst.getResult("status", "open"));
                    break;
                case 2:
                    callback.invoke(PrinterConst.getResult("status", "outpaper"));
                    break;
                case 4:
                    callback.invoke(PrinterConst.getResult("status", "hot"));
                    break;
                case -1:
                    callback.invoke(PrinterConst.getResult("status", "offline"));
                    break;
                default:
                    callback.invoke(PrinterConst.getResult("status", "error"));
                    break;
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            callback.invoke(PrinterConst.getResult("status", "error"));
        }
    }

    @JSMethod
    @Override
    public void printInit() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
            SunmiPrinterApi.getInstance().printerInit();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void printSelfCheck() {

    }

    @JSMethod
    @Override
    public void printRawData(byte[] bytes) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
            // The bytes are sent unchanged after the target is selected.
            SunmiPrinterApi.getInstance().sendRawData(bytes);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void printText(JSONObject object) {
        // Without a "text" key nothing is sent, not even the target selection.
        if (object.containsKey("text")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                if (object.containsKey("size")) {
                    // The requested size goes through Utils.getFontSize and the result is used as
                    // both zoom factors.
                    int size = Utils.getFontSize(object.getIntValue("size"));
                    SunmiPrinterApi.getInstance().setFontZoom(size, size);
                }
                if (object.containsKey("align")) {
                    int align = object.getIntValue("align");
                    SunmiPrinterApi.getInstance().setAlignMode(align);
                }
                if (object.containsKey("bold")) {
                    // bold and underline are passed as booleans here, with no numeric style codes.
                    SunmiPrinterApi.getInstance().enableBold(object.getBoolean("bold"));
                }
                if (object.containsKey("underline")) {
                    SunmiPrinterApi.getInstance().enableUnderline(object.getBoolean("underline"));
                }
                // compact true sets line space 0, false sets 32, matching the built-in module's
                // values.
                if (object.containsKey("compact")) {
                    if (object.getBoolean("compact")) {
                        SunmiPrinterApi.getInstance().setLineSpace(0);
                    } else {
                        SunmiPrinterApi.getInstance().setLineSpace(32);
                    }
                }
                SunmiPrinterApi.getInstance().printText(object.getString("text"));
                // skip true adds one line wrap after the text.
                if (object.containsKey("skip")) {
                    if (object.getBoolean("skip")) {
                        SunmiPrinterApi.getInstance().lineWrap(1);
                    }
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    @Override
    public void printBarCode(JSONObject object) {
        try {
            if (object.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                // Defaults when a key is absent: symbology 8, height 128, width 2, hri 0.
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
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                // This API takes width before height, so the two locals are passed in that order.
                SunmiPrinterApi.getInstance().printBarCode(object.getString("text"), symbology, width, height, textPosition);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void printQrCode(JSONObject object) {
        try {
            if (object.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
                SunmiPrinterApi.getInstance().printerInit();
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
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                // No line wrap follows the QR code.
                SunmiPrinterApi.getInstance().printQrCode(object.getString("text"), moduleSize, errorLevel);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void printBitmap(JSONObject object) {
        try {
            Bitmap bitmap = null;
            // path takes precedence over url; if the bitmap ends up null, nothing is sent to the
            // printer.
            if (object.containsKey("path")) {
                bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(), object.getString("path"));
            } else if (object.containsKey("url")) {
                bitmap = Utils.getBitmapByUrl(object.getString("url"));
            }
            if (bitmap != null) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                if (object.containsKey("align")) {
                    //设置对齐方式
                    SunmiPrinterApi.getInstance().setAlignMode(object.getIntValue("align"));
                }
                SunmiPrinterApi.getInstance().printBitmap(bitmap, 0);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }


    @JSMethod
    @Override
    public void printColumnsText(JSONObject object) {
        // A missing or empty texts array returns silently.
        if (object.containsKey("texts")) {
            JSONArray textArray = object.getJSONArray("texts");
            if (textArray == null || textArray.size() <= 0) {
                return;
            }
            String[] texts = new String[textArray.size()];
            for (int i = 0; i < textArray.size(); i++) {
                texts[i] = textArray.getString(i);
            }
            // lengths and aligns are both required, each with as many entries as texts; any
            // mismatch returns without printing.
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
                    // Only the printer calls sit inside the try; the arrays are parsed before any
                    // printer call, so rejected input sends nothing.
                    try {
                        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiNTPrinter);
                        SunmiPrinterApi.getInstance().printerInit();
                        if (object.containsKey("bold")) {
                            SunmiPrinterApi.getInstance().enableBold(object.getBoolean("bold"));
                        }
                        SunmiPrinterApi.getInstance().printColumnsText(texts, lengths, aligns);
                    } catch (PrinterException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
