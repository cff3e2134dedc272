package com.sunmi.uniprint;

import com.alibaba.fastjson.JSONObject;

/**
 * Keys and values of the results that the modules hand to JS callbacks.
 */
public class PrinterConst {
    /**
     * Key of a connect result. Its value is one of the three constants below, as in {"connect":
     * "failed"}.
     */
    public static final String RESULT_CONNECT = "connect";
    public static final String CONNECT_OK = "ok";
    public static final String CONNECT_FAILED = "failed";
    public static final String CONNECT_ERROR = "error";

    /**
     * Builds the one-entry object a callback receives, such as {"status": "running"}.
     */
    public static JSONObject getResult(String key, String value) {
        JSONObject result = new JSONObject();
        result.put(key, value);
        return result;
    }
}
