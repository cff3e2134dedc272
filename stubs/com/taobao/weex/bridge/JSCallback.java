/*
 * Stand-in for the host app runtime's JS callback: what a module hands back to the page.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Hands data to JS; the callback is released after it. */
    void invoke(Object data);

    /** Hands data to JS and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
