/*
 * Tests the built-in printer module, SunmiPrintI, against InnerPrinterManager's service through
 * PageHost: JS results come from host.received() and what reached the printer comes from the
 * service's record. Binding and rebinding go through the paused main looper, so the drop tests
 * move its clock by hand with idle. Each print case calls connect first, since an unbound module
 * records nothing, as the disconnect test shows.
 */
package com.sunmi.uniprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrintITest {
    private final PageHost host = new PageHost();
    /**
     * Declared after host so that it is read after the host's constructor has reset
     * InnerPrinterManager.
     */
    private final SunmiPrinterService printer = InnerPrinterManager.printer();

    private void call(String method) throws Exception {
        host.call("SunmiPrintI", method);
    }

    private void call(String method, String argsJson) throws Exception {
        host.call("SunmiPrintI", method, argsJson);
    }

    private void assertRecord(String... lines) {
        assertEquals(Arrays.asList(lines), printer.record);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks due by then, so delayed
        // work such as a rebind runs only once enough time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectReportsOkWhenBoundAndAtOnceWhenAlreadyBound() throws Exception {
        // The second connect also reports ok at once, while the service is already bound.
        call("connect");
        call("connect");
        assertEquals("[{'connect':'ok'},{'connect':'ok'}]", host.received());
    }

    @Test
    public void connectReportsErrorWhenBindingIsRefused() throws Exception {
        InnerPrinterManager.removePrinter();
        call("connect");
        assertEquals("[{'connect':'error'}]", host.received());
    }

    @Test
    public void droppedServiceReportsFailedThenRebindsAndReportsOk() throws Exception {
        call("connect");
        InnerPrinterManager.dropBinding();
        // failed is reported as soon as the binding drops, but the rebind is delayed: at 499 ms it
        // has not run, and at 500 ms it reports ok.
        idle(499);
        assertEquals("[{'connect':'ok'},{'connect':'failed'}]", host.received());
        idle(1);
        assertEquals("[{'connect':'ok'},{'connect':'failed'},{'connect':'ok'}]", host.received());
        // init in the record shows that the new binding is used for printing.
        call("printInit");
        assertRecord("init");
    }

    @Test
    public void disconnectAndDestroyReleaseTheBindingSilently() throws Exception {
        call("connect");
        call("disconnect");
        // Waits well past the 500 ms rebind delay to show that a requested disconnect does not
        // rebind.
        idle(1000);
        // Sent while unbound, so it reaches nothing and the record stays empty.
        call("printInit");
        call("connect");
        host.destroy();
        // destroy neither reports failed nor rebinds; the module, still held by the host, then
        // reports offline.
        idle(1000);
        call("getPrinterStatus");
        assertEquals("[{'connect':'ok'},{'connect':'ok'},{'status':'offline'}]", host.received());
        assertRecord();
    }

    @Test
    public void statusMapsTheServiceStateCode() throws Exception {
        call("getPrinterStatus");
        call("connect");
        // Service codes differ from the external printers' codes: here 5 gives hot and 2 gives
        // error, where the external printers use 4 for hot and 3 for error.
        for (int state : new int[]{1, 4, 5, 6, 505, 2}) {
            printer.state = state;
            call("getPrinterStatus");
        }
        assertEquals("[{'status':'offline'},{'connect':'ok'},{'status':'running'},{'status':'outpaper'},"
                + "{'status':'hot'},{'status':'open'},{'status':'fault'},{'status':'error'}]", host.received());
    }

    @Test
    public void printInitSelfCheckAndRawData() throws Exception {
        call("connect");
        call("printInit");
        call("printSelfCheck");
        call("printRawData", "[[27, 64, 255]]");
        assertRecord("init", "selfcheck", "raw 1b 40 ff");
    }

    @Test
    public void printTextSendsOnlyTheGivenOptions() throws Exception {
        call("connect");
        // Every option is given: size, align, the three flags as style lines, the text, then skip
        // true as a printed newline.
        call("printText", "[{text: 'Hi', size: 30, align: 1, bold: true, underline: false, compact: true, skip: true}]");
        // With no text nothing is sent, not even init.
        call("printText", "[{size: 30}]");
        // With text and no options only init and the text go out, and skip false adds no newline.
        call("printText", "[{text: 'Hi', skip: false}]");
        assertRecord("init", "fontsize 30", "align 1", "style 1002 1", "style 1003 2", "style 2003 0", "text Hi", "text \\n",
                "init", "text Hi");
    }

    @Test
    public void printTextFallsBackToEscBytesWhenSetPrinterStyleFails() throws Exception {
        call("connect");
        // With setPrinterStyle failing, bold, underline and compact are each sent as raw ESC bytes
        // instead; compact false still sends its own byte line.
        printer.styleFails = true;
        call("printText", "[{text: 'Hi', bold: true, underline: false, compact: false}]");
        assertRecord("init", "raw 1b 45 01", "raw 1b 2d 00", "raw 1b 33 20", "text Hi");
    }

    @Test
    public void printBarCodeAndQrCodeFillDefaults() throws Exception {
        call("connect");
        // Defaults are symbology 8, height 128, width 2 and hri 0, with no align line; each
        // barcode is followed by one wrapped line, which QR codes are not.
        call("printBarCode", "[{text: '123'}]");
        call("printBarCode", "[{text: '456', symbology: 4, height: 60, width: 3, hri: 2, align: 1}]");
        call("printQrCode", "[{text: 'q'}]");
        // QR defaults are size 8 and level 0; a given size and errorlevel replace them.
        call("printQrCode", "[{text: 'r', size: 4, errorlevel: 3}]");
        assertRecord("init", "barcode 123 symbology 8 height 128 width 2 hri 0", "wrap 1",
                "init", "align 1", "barcode 456 symbology 4 height 60 width 3 hri 2", "wrap 1",
                "init", "qrcode q size 8 level 0", "init", "qrcode r size 4 level 3");
    }

    @Test
    public void printBitmapReadsAPathFirstThenAUrlAndDropsALateDownload() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/test/assets/apps/__UNI__A1B2C3D/www/static/logo.png"));
        // Port 0 lets the system pick a free port, read back below. A cached pool gives each
        // request its own thread, so the slow response does not hold up the next call's request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.createContext("/slow.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            for (int i = 0; i < png.length; i++) {
                exchange.getResponseBody().write(png[i]);
                exchange.getResponseBody().flush();
                // Each of the first four bytes is followed by 1500 ms, at least 6000 ms in all;
                // RealSleep makes these real waits.
                SystemClock.sleep(i < 4 ? 1500 : 0);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            call("connect");
            call("printBitmap", "[{path: '/static/logo.png', align: 2}]");
            call("printBitmap", "[{url: '" + url + "/logo.png'}]");
            call("printBitmap", "[{path: '/static/none.png', url: '" + url + "/logo.png'}]");
            // The slow download ends after its wait, during the next call's; that call's URL gives
            // 404, so nothing more is printed.
            call("printBitmap", "[{url: '" + url + "/slow.png'}]");
            call("printBitmap", "[{url: '" + url + "/none.png'}]");
        } finally {
            // Stopped in finally so that the port is freed even when a call throws.
            server.stop(0);
        }
        // Only two jobs are recorded: one read from the path with align 2, and one with no align
        // line.
        assertRecord("init", "align 2", "bitmap 16x8", "wrap 1", "init", "bitmap 16x8", "wrap 1");
    }

    @Test
    public void printColumnsTextNeedsMatchingCounts() throws Exception {
        call("connect");
        // bold true gives the same style line as in printText. Columns are sent only when texts,
        // lengths and aligns have equal counts, so the next two calls send nothing, not even init.
        call("printColumnsText", "[{texts: ['Tea', '2.00'], lengths: [20, 12], aligns: [0, 2], bold: true}]");
        call("printColumnsText", "[{texts: ['Tea', '2.00'], lengths: [20], aligns: [0, 2]}]");
        call("printColumnsText", "[{texts: ['Tea', '2.00'], lengths: [20, 12], aligns: [0]}]");
        assertRecord("init", "style 1002 1", "columns [Tea, 2.00] [20, 12] [0, 2]");
    }
}
