/*
 * Stand-in for the host app runtime's module API (not served by any registry): only the types
 * that the modules use. No bridge, no JS engine, no module registry.
 */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    /** A module that the host tells when its page goes away. */
    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
