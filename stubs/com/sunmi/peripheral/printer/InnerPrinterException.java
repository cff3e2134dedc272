/*
 * Stand-in for the maker's built-in printer service library (a device): a binding that failed.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
