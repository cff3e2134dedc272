/*
 * Bridges calls from a Weex page to a Bluetooth receipt printer through the SunmiPrinterApi
 * singleton. Search and connect requests store the caller's JSCallback in a shared field, so the
 * library's ConnectCallback and the permission-result handler can report back later. When coarse
 * location permission is missing, a request stops, and onRequestPermissionsResult resumes it under
 * the same request code once the permission is granted. The print methods first select the
 * Bluetooth printer with changePrinter, and the text, barcode, QR, bitmap and column methods call
 * printerInit before applying formatting keys from a JSON object. PrinterExceptions are logged,
 * and only the connect and status calls report them to JS.
 */
package com.sunmi.uniprint;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class SunmiPrintBle extends WXSDKEngine.DestroyableModule implements IPrint {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to decide
     * whether to resume a device search or a connection.
     */
    private static final int REQUEST_TO_SEARCH = 5050;
    private static final int REQUEST_TO_CONNECT = 5051;

    /**
     * Callback of the most recent search or connect call, shared with the ConnectCallback below
     * and with the permission resume path; disconnect sets it to null so later connection events
     * are dropped.
     */
    private JSCallback jsCallback;

    /**
     * MAC address of a connectByMac request paused for the prompt; null for a connect() request.
     */
    private String mac;

    /**
     * Forwards library connection events to whatever jsCallback holds at that moment. Connect and
     * disconnect use invokeAndKeepAlive so one JS callback can receive both events over time,
     * while onUnfound uses invoke, the one-shot Weex call; onFound sends nothing.
     */
    private ConnectCallback callback = new ConnectCallback() {
        @Override
        public void onConnect() {
            if (jsCallback != null){
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
            }
        }

        @Override
        public void onDisconnect() {
            if (jsCallback != null){
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_FAILED));
            }
        }

        @Override
        public void onFound() {

        }

        @Override
        public void onUnfound() {
            if (jsCallback != null){
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    };

    /**
     * Returns true if coarse location is already granted. Otherwise it starts the asynchronous
     * system request and returns false, so the caller must stop; the answer arrives later in
     * onRequestPermissionsResult with the given code. The cast requires the instance context to be
     * an Activity.
     */
    private boolean requestBlePermission(int code){
        int permission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, code);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A request resumes only when the first result is granted; on denial or an empty result
     * nothing is sent to JS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_TO_SEARCH:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reuses the callback stored by the paused getBlueToothDevice call.
                    getBlueToothDevice(jsCallback);
                }
                break;
            case REQUEST_TO_CONNECT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A connectByMac request resumes with its MAC address, a connect() request by type.
                    if (mac != null) {
                        connectByMac(mac, jsCallback);
                    } else {
                        connect(jsCallback);
                    }
                }
                break;
        }
    }

    @JSMethod
    public void getBlueToothDevice(JSCallback callback) {
        this.jsCallback = callback;
        if (requestBlePermission(REQUEST_TO_SEARCH)) {
            Context context = mWXSDKInstance.getContext().getApplicationContext();
            String devJson = SunmiPrinterApi.getInstance().findBleDevice(context);
            callback.invokeAndKeepAlive(devJson);
        }
    }

    @JSMethod
    public void connectByMac(String mac, JSCallback callback) {
        this.jsCallback = callback;
        // Saved before the permission check so that onRequestPermissionsResult can retry with the
        // same address.
        this.mac = mac;
        try {
            // If a Bluetooth printer is already connected, OK is reported at once and the given
            // address is not used, even if it names another device.
            if (SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiBlueToothPrinter)) {
                if (callback != null) {
                    callback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
                }
            } else if (requestBlePermission(REQUEST_TO_CONNECT)) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                // The outcome arrives asynchronously through the ConnectCallback field, which
                // reports to jsCallback rather than to the parameter directly.
                SunmiPrinterApi.getInstance().connctBlueToothPrinter(context, mac, this.callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            if (callback != null) {
                // invoke, not invokeAndKeepAlive, so this error is the last message this callback
                // receives.
                callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @Override
    @JSMethod
    public void destroy() {
        // Weex calls this when the module is destroyed, so the printer connection is closed along
        // with the page.
        disconnect();
    }

    @Override
    @JSMethod
    public void connect(JSCallback callback) {
        this.jsCallback = callback;
        // Cleared so that a permission grant resumes this connect() request rather than an earlier
        // connectByMac address.
        this.mac = null;
        try {
            if (SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiBlueToothPrinter)) {
                if (callback != null) {
                    callback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
                }
            } else if (requestBlePermission(REQUEST_TO_CONNECT)) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                // Connects by printer type instead of by address, leaving the choice of device to
                // the library.
                SunmiPrinterApi.getInstance().connectPrinter(context, SunmiPrinter.SunmiBlueToothPrinter, this.callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @Override
    @JSMethod
    public void disconnect() {
        // Cleared before disconnecting, so an onDisconnect event raised by disconnectPrinter is
        // not forwarded to JS.
        this.jsCallback = null;
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            // Selects the Bluetooth printer first so that disconnectPrinter acts on it.
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            SunmiPrinterApi.getInstance().disconnectPrinter(context);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printSelfCheck() {

    }

    @Override
    @JSMethod
    public void getPrinterStatus(JSCallback callback) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            int status = SunmiPrinterApi.getInstance().getPrinterStatus();
            // Maps the library's status codes to the strings JS expects. For example, 2 becomes
            // "outpaper". Any unlisted code becomes "error", as does a PrinterException.
            switch (status) {
                case 0:
                    callback.invoke(PrinterConst.getResult("status", "running"));
                    break;
                case -1:
                    callback.invoke(PrinterConst.getResult("status", "offline"));
                    break;
                case 4:
                    callback.invoke(PrinterConst.getResult("status", "hot"));
                    break;
                case 1:
                    callback.invoke(PrinterConst.getResult("status", "open"));
                    break;
                case 2:
                    callback.invoke(PrinterConst.getResult("status", "outpaper"));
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

    @Override
    @JSMethod
    public void printInit() {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            SunmiPrinterApi.getInstance().printerInit();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printRawData(byte[] bytes) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
            SunmiPrinterApi.getInstance().sendRawData(bytes);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printText(JSONObject obj) {
        if (obj.containsKey("text")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                if (obj.containsKey("size")) {
                    // The same mapped value sets both the width and the height zoom, so the glyphs
                    // scale evenly.
                    int fontSize = Utils.getFontSize(obj.getIntValue("size"));
                    SunmiPrinterApi.getInstance().setFontZoom(fontSize, fontSize);
                }
                if (obj.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(obj.getIntValue("align"));
                }
                if (obj.containsKey("bold")) {
                    SunmiPrinterApi.getInstance().enableBold(obj.getBoolean("bold"));
                }
                if (obj.containsKey("underline")) {
                    SunmiPrinterApi.getInstance().enableUnderline(obj.getBoolean("underline"));
                }
                if (obj.containsKey("compact")) {
                    // compact true sets line spacing 0 and false sets 32; without the key the
                    // spacing is left as printerInit leaves it.
                    if (obj.getBoolean("compact")) {
                        SunmiPrinterApi.getInstance().setLineSpace(0);
                    } else {
                        SunmiPrinterApi.getInstance().setLineSpace(32);
                    }
                }
                SunmiPrinterApi.getInstance().printText(obj.getString("text"));
                // Only skip set to true adds one line wrap after the text; false or a missing key
                // adds none.
                if (obj.containsKey("skip")) {
                    if (obj.getBoolean("skip")) {
                        SunmiPrinterApi.getInstance().lineWrap(1);
                    }
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @JSMethod
    public void printBarCode(JSONObject obj) {
        try {
            if (obj.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                // Defaults used for any key that is missing from obj, for example a call with only
                // "text" prints with symbology 8, height 128, width 2 and hri 0.
                int symbology = 8;
                int height = 128;
                int width = 2;
                int hri = 0;
                if (obj.containsKey("symbology")) {
                    symbology = obj.getIntValue("symbology");
                }
                if (obj.containsKey("height")) {
                    height = obj.getIntValue("height");
                }
                if (obj.containsKey("width")) {
                    width = obj.getIntValue("width");
                }
                if (obj.containsKey("hri")) {
                    hri = obj.getIntValue("hri");
                }
                if (obj.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(obj.getIntValue("align"));
                }
                // The library takes width before height, the reverse of the order in which they
                // are read above.
                SunmiPrinterApi.getInstance().printBarCode(obj.getString("text"), symbology, width, height, hri);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printQrCode(JSONObject obj) {
        try {
            if (obj.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                // Default module size 8 and error level 0 apply when "size" or "errorlevel" is
                // absent.
                int size = 8;
                int level = 0;
                if (obj.containsKey("size")) {
                    size = obj.getIntValue("size");
                }
                if (obj.containsKey("errorlevel")) {
                    level = obj.getIntValue("errorlevel");
                }
                if (obj.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(obj.getIntValue("align"));
                }
                SunmiPrinterApi.getInstance().printQrCode(obj.getString("text"), size, level);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printBitmap(JSONObject obj) {
        try {
            // "path" takes priority over "url". If neither key is present, or loading returns
            // null, the method returns without touching the printer.
            Bitmap bitmap = null;
            if (obj.containsKey("path")) {
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                bitmap = Utils.pathToBitmap(context, obj.getString("path"));
            } else if (obj.containsKey("url")) {
                bitmap = Utils.getBitmapByUrl(obj.getString("url"));
            }
            if (bitmap != null) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                SunmiPrinterApi.getInstance().printerInit();
                if (obj.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(obj.getIntValue("align"));
                }
                // The bitmap is printed with mode 0 after the optional alignment.
                SunmiPrinterApi.getInstance().printBitmap(bitmap, 0);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    @JSMethod
    public void printColumnsText(JSONObject obj) {
        // Prints only when texts is non-empty and both lengths and aligns are present with exactly
        // as many entries as texts; any other input returns silently. For example three texts with
        // two lengths print nothing.
        if (obj.containsKey("texts")) {
            JSONArray textArray = obj.getJSONArray("texts");
            if (textArray != null && textArray.size() > 0) {
                String[] texts = new String[textArray.size()];
                for (int i = 0; i < textArray.size(); i++) {
                    texts[i] = textArray.getString(i);
                }
                if (obj.containsKey("lengths")) {
                    JSONArray lengthArray = obj.getJSONArray("lengths");
                    // Mismatched counts end the call before the printer is selected, so nothing
                    // partial is printed.
                    if (lengthArray.size() != texts.length) {
                        return;
                    }
                    int[] lengths = new int[lengthArray.size()];
                    for (int i = 0; i < lengthArray.size(); i++) {
                        lengths[i] = lengthArray.getIntValue(i);
                    }
                    if (obj.containsKey("aligns")) {
                        JSONArray alignArray = obj.getJSONArray("aligns");
                        if (alignArray.size() != texts.length) {
                            return;
                        }
                        int[] aligns = new int[alignArray.size()];
                        for (int i = 0; i < alignArray.size(); i++) {
                            aligns[i] = alignArray.getIntValue(i);
                        }
                        try {
                            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiBlueToothPrinter);
                            SunmiPrinterApi.getInstance().printerInit();
                            // Bold is the only formatting key read here; width and alignment per
                            // column come from the lengths and aligns arrays.
                            if (obj.containsKey("bold")) {
                                SunmiPrinterApi.getInstance().enableBold(obj.getBoolean("bold"));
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
}
