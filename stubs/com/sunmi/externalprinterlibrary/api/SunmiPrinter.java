/*
 * Stand-in for the maker's external printer library (a device): the printers it drives.
 */
package com.sunmi.externalprinterlibrary.api;

public enum SunmiPrinter {
    SunmiNTPrinter, SunmiYKPriner, SunmiBlueToothPrinter
}
