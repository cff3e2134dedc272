/*
 * Stand-in for the maker's external printer library (a device): a call the printer can't take.
 */
package com.sunmi.externalprinterlibrary.api;

public class PrinterException extends Exception {
    public PrinterException(String message) {
        super(message);
    }
}
