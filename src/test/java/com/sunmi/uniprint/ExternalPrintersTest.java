/*
 * Drives the three external-printer modules through PageHost and checks both what JS received and
 * what SunmiPrinterApi recorded for each printer. JUnit makes a new instance for each test, so
 * each test gets a fresh PageHost and, with it, a reset SunmiPrinterApi. The constructor pairs one
 * Bluetooth device so that the Bluetooth module has a printer to find. Print cases go through
 * assertEachPrints, which connects every module first and discards those connect results.
 */
package com.sunmi.uniprint;

import static org.junit.Assert.assertEquals;

import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The print jobs of the modules on the shared SunmiPrinterApi. Each case runs on every module in
 * turn, so a job that doesn't select its module's printer lands on the one selected before.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPrintersTest {
    private final PageHost host = new PageHost();
    /**
     * Maps each module class name to the SunmiPrinter that module drives; insertion order fixes
     * the order of the calls and of the expected results.
     */
    private final Map<String, SunmiPrinter> modules = new LinkedHashMap<>();

    public ExternalPrintersTest() {
        modules.put("SunmiPrintO", SunmiPrinter.SunmiNTPrinter);
        modules.put("SunmiPrintS", SunmiPrinter.SunmiYKPriner);
        modules.put("SunmiPrintBle", SunmiPrinter.SunmiBlueToothPrinter);
        // With no paired device, SunmiPrinterApi finds no Bluetooth printer, and the Bluetooth
        // module's connect would report error.
        host.pair("BT-Printer", "00:11:22:33:44:55");
    }

    private void connectAll() throws Exception {
        for (String module : modules.keySet()) {
            host.call(module, "connect");
        }
        // Clears the connect results, so callers see only what follows.
        host.received.clear();
    }

    /** Makes the call on each module in turn, and checks what each printer got. */
    private void assertEachPrints(String method, String argsJson, String... lines) throws Exception {
        connectAll();
        for (String module : modules.keySet()) {
            // After connectAll the Bluetooth printer is the selected one, because it was connected
            // last. A module that printed without selecting its own printer would put its lines
            // there and fail two printers' checks.
            host.call(module, method, argsJson);
        }
        for (SunmiPrinter printer : modules.values()) {
            // Each printer must hold exactly these lines and none of another module's; an empty
            // list means nothing was sent at all, not even init.
            assertEquals(printer.name(), Arrays.asList(lines), SunmiPrinterApi.record(printer));
        }
    }

    @Test
    public void connectReportsOkAtOnceWhenConnectedAndFailedWhenDropped() throws Exception {
        for (Map.Entry<String, SunmiPrinter> module : modules.entrySet()) {
            host.call(module.getKey(), "connect");
            // The second connect finds the printer already connected. unplug then drops it, and
            // SunmiPrinterApi's onDisconnect on the stored callback makes the module report
            // failed.
            host.call(module.getKey(), "connect");
            SunmiPrinterApi.unplug(module.getValue());
        }
        assertEquals("[{'connect':'ok'},{'connect':'ok'},{'connect':'failed'},{'connect':'ok'},{'connect':'ok'},{'connect':'failed'},"
                + "{'connect':'ok'},{'connect':'ok'},{'connect':'failed'}]", host.received());
    }

    @Test
    public void connectReportsErrorWhenTheUsbPrinterIsNotFound() throws Exception {
        // The printer is unplugged before any connection, so connectPrinter answers with
        // onUnfound, reported as error. The Bluetooth module is left out because it is found
        // through paired devices, not by being attached.
        SunmiPrinterApi.unplug(SunmiPrinter.SunmiNTPrinter);
        SunmiPrinterApi.unplug(SunmiPrinter.SunmiYKPriner);
        host.call("SunmiPrintO", "connect");
        host.call("SunmiPrintS", "connect");
        assertEquals("[{'connect':'error'},{'connect':'error'}]", host.received());
    }

    @Test
    public void disconnectAndDestroyReleaseThePrinterSilently() throws Exception {
        connectAll();
        for (String module : modules.keySet()) {
            host.call(module, "disconnect");
        }
        // This connectAll clears whatever the disconnects reported, so the empty result below
        // covers destroy alone.
        connectAll();
        host.destroy();
        for (SunmiPrinter printer : modules.values()) {
            // SunmiPrinterApi's disconnectPrinter drops only the selected printer, so all three
            // reading false means each module's destroy reached its own printer.
            assertEquals(false, SunmiPrinterApi.getInstance().isConnected(printer));
        }
        assertEquals("[]", host.received());
    }

    @Test
    public void statusMapsThePrinterStateCode() throws Exception {
        for (Map.Entry<String, SunmiPrinter> module : modules.entrySet()) {
            // From the second module on, the printer selected at this point is the previous
            // module's, still connected and set to code 3; offline shows that the answer follows
            // the module's own printer.
            host.call(module.getKey(), "getPrinterStatus");
            host.call(module.getKey(), "connect");
            for (int code : new int[]{0, 1, 2, 4, 3}) {
                SunmiPrinterApi.setStatus(module.getValue(), code);
                host.call(module.getKey(), "getPrinterStatus");
            }
        }
        String each = "{'status':'offline'},{'connect':'ok'},{'status':'running'},{'status':'open'},{'status':'outpaper'},"
                + "{'status':'hot'},{'status':'error'}";
        assertEquals("[" + each + "," + each + "," + each + "]", host.received());
    }

    @Test
    public void printInit() throws Exception {
        assertEachPrints("printInit", "[]", "init");
    }

    @Test
    public void printRawData() throws Exception {
        // SunmiPrinterApi writes each byte as two hex digits, so 27, 64, 255 record as 1b 40 ff,
        // as one raw line with no init.
        assertEachPrints("printRawData", "[[27, 64, 255]]", "raw 1b 40 ff");
    }

    @Test
    public void printTextSendsOnlyTheGivenOptions() throws Exception {
        // Every option is given: size 30 arrives as zoom 2 2, compact true as line space 0, and
        // skip true as one wrapped line after the text.
        assertEachPrints("printText", "[{text: 'Hi', size: 30, align: 1, bold: true, underline: false, compact: true, skip: true}]",
                "init", "zoom 2 2", "align 1", "bold true", "underline false", "linespace 0", "text Hi", "wrap 1");
    }

    @Test
    public void printTextWithoutTextSendsNothing() throws Exception {
        // With no text nothing is sent, not even init.
        assertEachPrints("printText", "[{size: 30, compact: false}]");
    }

    @Test
    public void printBarCodeFillsDefaultsWidthBeforeHeight() throws Exception {
        // Missing values fill in as symbology 8, width 2 and hri 0; height 60 lands in the height
        // argument, and without align no align line goes out.
        assertEachPrints("printBarCode", "[{text: '123', height: 60}]", "init", "barcode 123 symbology 8 width 2 height 60 hri 0");
    }

    @Test
    public void printQrCodeFillsDefaults() throws Exception {
        // Size 8 and level 0 fill in for the missing values.
        assertEachPrints("printQrCode", "[{text: 'q', align: 1}]", "init", "align 1", "qrcode q size 8 level 0");
    }

    @Test
    public void printBitmapFromAStaticPath() throws Exception {
        // The record shows the decoded image's size, 16x8, and mode 0.
        assertEachPrints("printBitmap", "[{path: '/static/logo.png', align: 2}]", "init", "align 2", "bitmap 16x8 0");
    }

    @Test
    public void printColumnsText() throws Exception {
        assertEachPrints("printColumnsText", "[{texts: ['Tea', '2.00'], lengths: [20, 12], aligns: [0, 2], bold: false}]",
                "init", "bold false", "columns [Tea, 2.00] [20, 12] [0, 2]");
    }

    @Test
    public void printColumnsTextWithACountMismatchSendsNothing() throws Exception {
        // Two texts but only one align: nothing is sent, not even init.
        assertEachPrints("printColumnsText", "[{texts: ['Tea', '2.00'], lengths: [20, 12], aligns: [0]}]");
    }
}
