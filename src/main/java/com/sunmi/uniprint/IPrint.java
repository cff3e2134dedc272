/*
 * Connect and getPrinterStatus answer through a JSCallback; disconnect and the print calls return
 * nothing, and each print call takes its options as one JSONObject, or raw bytes for printRawData.
 */
package com.sunmi.uniprint;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

/**
 * The printer calls that every module offers to JS.
 */
public interface IPrint {
    void connect(JSCallback callback);

    void disconnect();

    void getPrinterStatus(JSCallback callback);

    void printInit();

    void printSelfCheck();

    void printRawData(byte[] bytes);

    void printText(JSONObject object);

    void printBarCode(JSONObject object);

    void printQrCode(JSONObject object);

    void printBitmap(JSONObject object);

    void printColumnsText(JSONObject object);
}
