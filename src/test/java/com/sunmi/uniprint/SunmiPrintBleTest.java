/*
 * Drives SunmiPrintBle through PageHost with one paired device, switching host.allow to play a
 * user who allows or denies the location prompt.
 */
package com.sunmi.uniprint;

import static org.junit.Assert.assertEquals;

import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The Bluetooth module's own jobs: the device list and connect by MAC, behind the location
 * permission that the host's user answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrintBleTest {
    private final PageHost host = new PageHost();

    public SunmiPrintBleTest() {
        host.pair("BT-Printer", "00:11:22:33:44:55");
    }

    @Test
    public void deviceListResumesAfterThePromptThenComesAtOnce() throws Exception {
        // The first call prompts, and once allowed it resumes and returns the list. The permission
        // is then granted, so the second call does not prompt and the denial never applies.
        host.call("SunmiPrintBle", "getBlueToothDevice");
        host.allow = false;
        host.call("SunmiPrintBle", "getBlueToothDevice");
        String list = "[{\"name\":\"BT-Printer\",\"mac\":\"00:11:22:33:44:55\"}]";
        // Compared with received directly, because the list arrives as a JSON string rather than
        // an object.
        assertEquals(Arrays.asList(list, list), host.received);
    }

    @Test
    public void connectByMacResumesWithTheGivenMacAfterThePrompt() throws Exception {
        host.call("SunmiPrintBle", "connectByMac", "['66:77:88:99:AA:BB']");
        host.call("SunmiPrintBle", "connectByMac", "['00:11:22:33:44:55']");
        // An unpaired MAC gave error in the first call, yet here it gives ok while the printer is
        // still connected from the second call.
        host.call("SunmiPrintBle", "connectByMac", "['66:77:88:99:AA:BB']");
        assertEquals("[{'connect':'error'},{'connect':'ok'},{'connect':'ok'}]", host.received());
    }

    @Test
    public void aDeniedPromptSendsNothing() throws Exception {
        // A denied prompt grants nothing, so each call prompts again and is denied in turn.
        host.allow = false;
        host.call("SunmiPrintBle", "getBlueToothDevice");
        host.call("SunmiPrintBle", "connectByMac", "['00:11:22:33:44:55']");
        host.call("SunmiPrintBle", "connect");
        assertEquals("[]", host.received());
        assertEquals(false, SunmiPrinterApi.getInstance().isConnected(SunmiPrinter.SunmiBlueToothPrinter));
    }
}
