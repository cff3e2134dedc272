/*
 * Stand-in for the maker's external printer library (a device): what a connection reports.
 */
package com.sunmi.externalprinterlibrary.api;

public interface ConnectCallback {
    void onFound();

    void onUnfound();

    void onConnect();

    void onDisconnect();
}
