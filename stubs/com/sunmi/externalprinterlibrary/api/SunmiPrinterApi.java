/*
 * Stand-in for the maker's external printer library (a device): one printer selected at a time;
 * the USB printers are attached, the Bluetooth printer is one paired in the host's adapter. Each
 * print call on the selected, connected printer adds one readable line to that printer's record.
 * The static members below the library's own play the device's side for tests and the example.
 */
package com.sunmi.externalprinterlibrary.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SunmiPrinterApi {
    private static SunmiPrinterApi instance = new SunmiPrinterApi();

    private static class Printer {
        boolean attached = true;
        boolean connected;
        Integer status;
        ConnectCallback callback;
        final List<String> record = new ArrayList<>();
    }

    private final Map<SunmiPrinter, Printer> printers = new EnumMap<>(SunmiPrinter.class);
    private SunmiPrinter selected = SunmiPrinter.SunmiNTPrinter;

    private SunmiPrinterApi() {
        for (SunmiPrinter printer : SunmiPrinter.values()) {
            printers.put(printer, new Printer());
        }
    }

    public static SunmiPrinterApi getInstance() {
        return instance;
    }

    public void changePrinter(SunmiPrinter printer) throws PrinterException {
        selected = printer;
    }

    public void connectPrinter(Context context, SunmiPrinter printer, ConnectCallback callback) throws PrinterException {
        selected = printer;
        boolean found = printer == SunmiPrinter.SunmiBlueToothPrinter
                ? !pairedDevices().isEmpty() : printers.get(printer).attached;
        answer(found, callback);
    }

    public void connctBlueToothPrinter(Context context, String mac, ConnectCallback callback) throws PrinterException {
        selected = SunmiPrinter.SunmiBlueToothPrinter;
        boolean found = false;
        for (BluetoothDevice device : pairedDevices()) {
            found |= device.getAddress().equalsIgnoreCase(mac);
        }
        answer(found, callback);
    }

    private void answer(boolean found, ConnectCallback callback) {
        Printer printer = printers.get(selected);
        printer.callback = callback;
        if (!found) {
            callback.onUnfound();
            return;
        }
        callback.onFound();
        printer.connected = true;
        callback.onConnect();
    }

    public boolean isConnected(SunmiPrinter printer) throws PrinterException {
        return printers.get(printer).connected;
    }

    public void disconnectPrinter(Context context) throws PrinterException {
        drop(selected);
    }

    public String findBleDevice(Context context) {
        JSONArray devices = new JSONArray();
        for (BluetoothDevice device : pairedDevices()) {
            JSONObject entry = new JSONObject(true);
            entry.put("name", device.getName());
            entry.put("mac", device.getAddress());
            devices.add(entry);
        }
        return devices.toJSONString();
    }

    private static List<BluetoothDevice> pairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? new ArrayList<BluetoothDevice>() : new ArrayList<>(adapter.getBondedDevices());
    }

    public int getPrinterStatus() throws PrinterException {
        Printer printer = printers.get(selected);
        if (printer.status != null) {
            return printer.status;
        }
        return printer.connected ? 0 : -1;
    }

    private void send(String line) throws PrinterException {
        Printer printer = printers.get(selected);
        if (!printer.connected) {
            throw new PrinterException(selected + " is not connected");
        }
        printer.record.add(line);
    }

    public void printerInit() throws PrinterException {
        send("init");
    }

    public void sendRawData(byte[] data) throws PrinterException {
        StringBuilder line = new StringBuilder("raw");
        for (byte b : data) {
            line.append(String.format(" %02x", b));
        }
        send(line.toString());
    }

    public void setFontZoom(int width, int height) throws PrinterException {
        send("zoom " + width + " " + height);
    }

    public void setAlignMode(int align) throws PrinterException {
        send("align " + align);
    }

    public void enableBold(boolean bold) throws PrinterException {
        send("bold " + bold);
    }

    public void enableUnderline(boolean underline) throws PrinterException {
        send("underline " + underline);
    }

    public void setLineSpace(int space) throws PrinterException {
        send("linespace " + space);
    }

    public void printText(String text) throws PrinterException {
        send("text " + text);
    }

    public void lineWrap(int lines) throws PrinterException {
        send("wrap " + lines);
    }

    public void printBarCode(String text, int symbology, int width, int height, int hri) throws PrinterException {
        send("barcode " + text + " symbology " + symbology + " width " + width + " height " + height + " hri " + hri);
    }

    public void printQrCode(String text, int size, int errorLevel) throws PrinterException {
        send("qrcode " + text + " size " + size + " level " + errorLevel);
    }

    public void printBitmap(Bitmap bitmap, int mode) throws PrinterException {
        send("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + mode);
    }

    public void printColumnsText(String[] texts, int[] widths, int[] aligns) throws PrinterException {
        send("columns " + Arrays.toString(texts) + " " + Arrays.toString(widths) + " " + Arrays.toString(aligns));
    }

    private void drop(SunmiPrinter which) {
        Printer printer = printers.get(which);
        if (printer.connected) {
            printer.connected = false;
            printer.callback.onDisconnect();
        }
    }

    /** Device side: a new device, every printer attached and none connected. */
    public static void reset() {
        instance = new SunmiPrinterApi();
    }

    /** Device side: the lines that printer was sent. */
    public static List<String> record(SunmiPrinter printer) {
        return instance.printers.get(printer).record;
    }

    /** Device side: the printer is unplugged; a live connection drops. */
    public static void unplug(SunmiPrinter printer) {
        instance.printers.get(printer).attached = false;
        instance.drop(printer);
    }

    /** Device side: the printer reports this state code. */
    public static void setStatus(SunmiPrinter printer, int status) {
        instance.printers.get(printer).status = status;
    }
}
