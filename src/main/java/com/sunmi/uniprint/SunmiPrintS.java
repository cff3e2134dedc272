/*
 * Exposes a Sunmi external printer to Weex JavaScript as a module whose @JSMethod calls each go
 * through the SunmiPrinterApi singleton, selecting the SunmiYKPriner target with changePrinter
 * before acting. connect stores the JS callback in jsCallback, and the ConnectCallback field
 * reports connection events through it until disconnect or destroy clears it. The text, barcode,
 * QR, bitmap and column methods read options from a JSONObject, call printerInit, apply alignment
 * and style settings, then send the content. They do nothing when their required key is missing.
 * PrinterException is caught in every method, and only connect and getPrinterStatus report failure
 * back to JavaScript.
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

public class SunmiPrintS extends WXSDKEngine.DestroyableModule  implements IPrint {
    /**
     * Callback of the latest connect call. The ConnectCallback handlers read it, and disconnect
     * sets it to null, after which connection events are no longer forwarded.
     */
    private JSCallback jsCallback;


    /**
     * Receives connection events from the printer API after connectPrinter, and each handler
     * reports only while jsCallback is non-null. onUnfound uses invoke, which lets Weex release
     * the JS callback after this one message. onConnect and onDisconnect keep it alive so later
     * events still reach JavaScript.
     */
    private ConnectCallback callback = new ConnectCallback() {
        @Override
        public void onFound() {

        }

        @Override
        public void onUnfound() {
            if(jsCallback != null){
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT,PrinterConst.CONNECT_ERROR));
            }
        }

        @Override
        public void onConnect() {
            if(jsCallback != null){
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
            }
        }

        @Override
        public void onDisconnect() {
            if(jsCallback != null){
                jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_FAILED));
            }
        }
    };



    @Override
    public void destroy() {
        // Runs when the Weex instance is destroyed. Disconnecting also clears jsCallback, so no
        // further event is sent to the destroyed page.
        this.disconnect();
    }

    @JSMethod
    @Override
    public void connect(JSCallback callback) {
        // Stored before the connection check so that the asynchronous events of this attempt are
        // reported to this callback.
        jsCallback = callback;
        try {
            // When already connected, the result is sent at once and kept alive, so a later
            // disconnect event still reaches the same callback. Otherwise the outcome arrives
            // later through the callback field.
            if(SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiYKPriner)){
                if(jsCallback != null){
                    jsCallback.invokeAndKeepAlive(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_OK));
                }
            }else{
                Context context = mWXSDKInstance.getContext().getApplicationContext();
                SunmiPrinterApi.getInstance().connectPrinter(context,SunmiPrinter.SunmiYKPriner,this.callback);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
            if(jsCallback != null){
                jsCallback.invoke(PrinterConst.getResult(PrinterConst.RESULT_CONNECT, PrinterConst.CONNECT_ERROR));
            }
        }
    }

    @JSMethod
    @Override
    public void disconnect() {
        // Cleared first so that any connection event arriving after this call is not forwarded to
        // JavaScript.
        this.jsCallback = null;
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            SunmiPrinterApi.getInstance().disconnectPrinter(context);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void getPrinterStatus(JSCallback callback) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            int status = SunmiPrinterApi.getInstance().getPrinterStatus();
            // Maps the API status code to a string, for example 2 gives status outpaper. Code 3,
            // and every other code not listed, falls to error, which is the same value sent when
            // the API throws.
            switch (status) {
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
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            SunmiPrinterApi.getInstance().printerInit();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void printSelfCheck() {

    }

    @JSMethod
    @Override
    public void printRawData(byte[] data) {
        try {
            SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
            SunmiPrinterApi.getInstance().sendRawData(data);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }
    @JSMethod
    @Override
    public void printText(JSONObject value) {
        // Without a text key nothing is sent. Each style option is applied only when its key is
        // present and only after printerInit, so any absent key leaves whatever state printerInit
        // sets.
        if(value.containsKey("text")) {
            try {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                if (value.containsKey("size")) {
                    // Converts a point size to a zoom factor in steps of 24. Size 30 falls in 25
                    // to 48 and gives 2, so text is zoomed 2 by 2. Sizes up to 24, including zero
                    // or negatives, give 1, and anything over 168 gives 8.
                    int size = Utils.getFontSize(value.getIntValue("size"));
                    SunmiPrinterApi.getInstance().setFontZoom(size, size);
                }
                if (value.containsKey("align")) {
                    SunmiPrinterApi.getInstance().setAlignMode(value.getIntValue("align"));
                }
                if (value.containsKey("bold")) {
                    SunmiPrinterApi.getInstance().enableBold(value.getBoolean("bold"));
                }
                if (value.containsKey("underline")) {
                    SunmiPrinterApi.getInstance().enableUnderline(value.getBoolean("underline"));
                }
                // compact true sets line spacing 0 and false sets 32. Without the key, the spacing
                // stays as printerInit leaves it.
                if (value.containsKey("compact")) {
                    if (value.getBoolean("compact")) {
                        SunmiPrinterApi.getInstance().setLineSpace(0);
                    } else {
                        SunmiPrinterApi.getInstance().setLineSpace(32);
                    }
                }
                SunmiPrinterApi.getInstance().printText(value.getString("text"));
                // A single lineWrap feed follows the text only when skip is present and true.
                if (value.containsKey("skip") && value.getBoolean("skip")) {
                    SunmiPrinterApi.getInstance().lineWrap(1);
                }
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }
    @JSMethod
    @Override
    public void printBarCode(JSONObject value) {
        try {
            if(value.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                // Each missing key falls back to its own default, so a value holding only text
                // prints with symbology 8, height 128, width 2 and hri 0.
                int symbology = value.containsKey("symbology") ? value.getIntValue("symbology") : 8;
                int height = value.containsKey("height") ? value.getIntValue("height") : 128;
                int width = value.containsKey("width") ? value.getIntValue("width") : 2;
                int hriPos = value.containsKey("hri") ? value.getIntValue("hri") : 0;

                if(value.containsKey("align")){
                    SunmiPrinterApi.getInstance().setAlignMode(value.getIntValue("align"));
                }

                // Width is passed before height here, the reverse of the order in which they are
                // read above.
                SunmiPrinterApi.getInstance().printBarCode(
                        value.getString("text"),
                        symbology, width,
                        height,hriPos);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }
    @JSMethod
    @Override
    public void printQrCode(JSONObject value) {
        try {
            if(value.containsKey("text")) {
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                // Defaults apply per missing key, giving size 8 and error level 0. The error level
                // key is the lowercase errorlevel.
                int size = value.containsKey("size") ? value.getIntValue("size") : 8;
                int errorLevel = value.containsKey("errorlevel") ? value.getIntValue("errorlevel") : 0;
                if(value.containsKey("align")){
                    SunmiPrinterApi.getInstance().setAlignMode(value.getIntValue("align"));
                }
                SunmiPrinterApi.getInstance().printQrCode(value.getString("text"),
                        size,errorLevel);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }
    @JSMethod
    @Override
    public void printBitmap(JSONObject value) {
        Bitmap bitmap = null;
        try {
            // path takes precedence over url. A path is loaded only when it starts with /static
            // and is read from the app's bundled assets. A url download blocks this thread for up
            // to 5 seconds.
            if(value.containsKey("path")){
                bitmap = Utils.pathToBitmap(mWXSDKInstance.getContext().getApplicationContext(),value.getString("path"));
            }else if(value.containsKey("url")){
                bitmap = Utils.getBitmapByUrl(value.getString("url"));
            }
            // A null bitmap means nothing is printed and no error is reported. This happens after
            // a failed load, a timed-out download, or when neither key is given.
            if(bitmap != null){
                SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                SunmiPrinterApi.getInstance().printerInit();
                if(value.containsKey("align")){
                    SunmiPrinterApi.getInstance().setAlignMode(value.getIntValue("align"));
                }
                // A bitmap fetched from a url stays held in Utils.bitmap until the next url
                // download recycles it.
                SunmiPrinterApi.getInstance().printBitmap(bitmap,0);
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    @Override
    public void printColumnsText(JSONObject value) {
        // Columns print only when texts is a non-empty array and both lengths and aligns are
        // present with exactly one entry per text. Any other combination returns without printing
        // or reporting. For example, texts [A,B], lengths [16,16] and aligns [0,2] pass three
        // two-element arrays to printColumnsText.
        if(value.containsKey("texts")){
            JSONArray textArray = value.getJSONArray("texts");
            if(textArray == null || textArray.size() <= 0){
                return;
            }
            String[] textArr = new String[textArray.size()];
            for(int i = 0;i < textArray.size();i++){
                // Each entry is read as a string, so numbers in the array are sent in their text
                // form.
                textArr[i] = textArray.getString(i);
            }
            if(value.containsKey("lengths")){
                JSONArray lengthArray = value.getJSONArray("lengths");
                if(lengthArray.size() != textArr.length)return;
                int [] lengthArr = new int[lengthArray.size()];
                for(int i =0;i<lengthArray.size();i++){
                    lengthArr[i] = lengthArray.getIntValue(i);
                }

                if(value.containsKey("aligns")){
                    JSONArray alignArray = value.getJSONArray("aligns");
                    if(alignArray.size() != textArr.length)return;
                    int [] alignArr = new int[alignArray.size()];
                    for(int i =0;i<alignArray.size();i++){
                        alignArr[i] = alignArray.getIntValue(i);
                    }

                    try {
                        SunmiPrinterApi.getInstance().changePrinter(SunmiPrinter.SunmiYKPriner);
                        SunmiPrinterApi.getInstance().printerInit();
                        // Bold is the only style option applied for columns, and it is set after
                        // printerInit and before the columns are sent.
                        if (value.containsKey("bold")) {
                            SunmiPrinterApi.getInstance().enableBold(value.getBoolean("bold"));
                        }
                        SunmiPrinterApi.getInstance().printColumnsText(textArr,lengthArr,alignArr);
                    } catch (PrinterException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }
}
