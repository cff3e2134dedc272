/*
 * Stand-in for the host app runtime's module base class: the page's instance, set by the host,
 * and the permission result that the host forwards from its Activity.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
