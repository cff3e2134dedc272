/*
 * Stand-in for the maker's built-in printer service (a device): each call adds one readable line
 * to the printer's record, and throws RemoteException once the binding has ended. The callback
 * argument is never used here. The public fields play the device's side for tests.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every call but updatePrinterState goes through send, which checks the binding before it appends
 * to record, so a call on an unbound service leaves record unchanged; setPrinterStyle throws when
 * styleFails is set, even while bound.
 */
public class SunmiPrinterService {
    public final List<String> record = new ArrayList<>();
    /** 1 ready, 2 unlisted, 4 paper out, 5 overheated, 6 lid open, 505 no printer. */
    public int state = 1;
    /** Older firmware: setPrinterStyle fails remotely. */
    public boolean styleFails;
    boolean bound;

    private void checkBound() throws RemoteException {
        if (!bound) {
            throw new RemoteException("the printer service is not bound");
        }
    }

    private void send(String line) throws RemoteException {
        checkBound();
        record.add(line);
    }

    public int updatePrinterState() throws RemoteException {
        checkBound();
        return state;
    }

    public void printerInit(Object callback) throws RemoteException {
        send("init");
    }

    public void printerSelfChecking(Object callback) throws RemoteException {
        send("selfcheck");
    }

    public void sendRAWData(byte[] data, Object callback) throws RemoteException {
        StringBuilder line = new StringBuilder("raw");
        for (byte b : data) {
            line.append(String.format(" %02x", b));
        }
        send(line.toString());
    }

    public void setPrinterStyle(int style, int value) throws RemoteException {
        if (styleFails) {
            throw new RemoteException("setPrinterStyle is not supported");
        }
        send("style " + style + " " + value);
    }

    public void setFontSize(int size, Object callback) throws RemoteException {
        send("fontsize " + size);
    }

    public void setAlignment(int align, Object callback) throws RemoteException {
        send("align " + align);
    }

    public void printText(String text, Object callback) throws RemoteException {
        send("text " + text.replace("\n", "\\n"));
    }

    public void printBarCode(String text, int symbology, int height, int width, int hri, Object callback) throws RemoteException {
        send("barcode " + text + " symbology " + symbology + " height " + height + " width " + width + " hri " + hri);
    }

    public void printQRCode(String text, int size, int errorLevel, Object callback) throws RemoteException {
        send("qrcode " + text + " size " + size + " level " + errorLevel);
    }

    public void printBitmap(Bitmap bitmap, Object callback) throws RemoteException {
        send("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void lineWrap(int lines, Object callback) throws RemoteException {
        send("wrap " + lines);
    }

    public void printColumnsText(String[] texts, int[] widths, int[] aligns, Object callback) throws RemoteException {
        send("columns " + Arrays.toString(texts) + " " + Arrays.toString(widths) + " " + Arrays.toString(aligns));
    }
}
