/*
 * Reads a page JSON that names optional paired Bluetooth devices and a list of calls, then turns
 * each call into a reflective call on a module created on first use. After each call it answers
 * any new permission prompt and idles the main looper before the next one. The tests use it
 * without runPage, through pair, call, received and destroy, while main runs runPage as a JUnit
 * test so that the Robolectric sandbox exists. Each instance resets the device state of both
 * printer libraries.
 */
package com.sunmi.uniprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, standing in for the app runtime that loads this plug-in: on a Robolectric
 * Activity it creates the modules that a page names and makes the page's calls to their
 * {@code @JSMethod} methods as the bridge would, answers permission prompts as a user tapping
 * Allow, calls destroy() at the end, and prints what JS received and what each printer was sent.
 * Run: {@code mvn -B -q test-compile exec:java -Dexec.args=examples/page.json}
 */
@RunWith(RobolectricTestRunner.class)
public class PageHost {
    public static void main(String[] args) {
        // Robolectric then instruments the Android jars itself instead of using preinstrumented
        // ones. The page path goes through a system property because JUnit builds the test
        // instance and passes it no arguments.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("uniprint.page", args[0]);
        // Runs runPage, the class's only @Test, inside the Robolectric sandbox; the exit code is 0
        // only when it passed, so a thrown call or a bad page makes the run fail.
        Result result = new JUnitCore().run(PageHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * setup() takes the Activity to the resumed state, so modules get a live context; every module
     * shares this one Activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Keyed by module class name and kept in first-use order, which is the order destroy() tears
     * the modules down.
     */
    private final Map<String, WXSDKEngine.DestroyableModule> modules = new LinkedHashMap<>();
    /** What JS received, in order. */
    final List<Object> received = new ArrayList<>();
    /** How the user answers a permission prompt. */
    boolean allow = true;
    /**
     * The last request already handled; Robolectric keeps returning the same last request, so
     * without this a later call would answer it again.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * SunmiPrinterApi.reset gives a new device with every printer attached, none connected and
     * empty records; InnerPrinterManager is reset too, so nothing carries over between hosts.
     */
    public PageHost() {
        SunmiPrinterApi.reset();
        InnerPrinterManager.reset();
    }

    @Test
    public void runPage() throws Exception {
        // OrderedField keeps each object's keys in page order, so the argument objects handed to
        // modules iterate as written.
        JSONObject page = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("uniprint.page"))), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray paired = page.getJSONArray("paired");
        // paired is optional; each entry adds one bonded device before any call runs, so Bluetooth
        // lookups see it.
        for (int i = 0; paired != null && i < paired.size(); i++) {
            pair(paired.getJSONObject(i).getString("name"), paired.getJSONObject(i).getString("mac"));
        }
        for (Object item : page.getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            // A call without args is made with none, which matches only a method taking no
            // arguments or only a callback.
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            System.out.println("> " + call.getString("module") + "." + call.getString("method") + args);
            call(call.getString("module"), call.getString("method"), args.toArray());
        }
        // destroy runs before the records are printed, so they include anything sent while the
        // modules shut down.
        destroy();
        System.out.println("built-in printer: " + InnerPrinterManager.printer().record);
        // Lists every external printer, including any the page never used, whose record stays
        // empty.
        for (SunmiPrinter printer : SunmiPrinter.values()) {
            System.out.println(printer + ": " + SunmiPrinterApi.record(printer));
        }
    }

    /** A device paired in the host's Bluetooth adapter. */
    void pair(String name, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Copies the bonded set before adding to it, so pairing several devices accumulates them
        // instead of replacing earlier ones.
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The name is set through the shadow; findBleDevice reports it beside the address.
        shadowOf(device).setName(name);
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** A call as a page writes it, the arguments as a JSON array. */
    void call(String moduleName, String methodName, String argsJson) throws Exception {
        // fastjson accepts the lenient form the tests write, with single quotes and unquoted keys;
        // each top-level element becomes one argument, so "[{text: 'q'}]" gives one JSONObject.
        call(moduleName, methodName, JSON.parseArray(argsJson).toArray());
    }

    /** What JS received, as JSON with single quotes. */
    String received() {
        // Used for comparing in tests: every double quote becomes a single one, including any
        // inside the data, so [{"connect":"ok"}] reads [{'connect':'ok'}].
        return JSON.toJSONString(received).replace('"', '\'');
    }

    /** Makes a JS call to a module's method; a callback the method takes comes last, as in JS. */
    void call(String moduleName, String methodName, Object... args) throws Exception {
        WXSDKEngine.DestroyableModule module = module(moduleName);
        // getMethods covers public methods, inherited ones included. The first method that has
        // @JSMethod, the right name and a fitting parameter count wins, so overloads with equal
        // counts are not told apart.
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Short-circuiting keeps types[args.length] in range, because it is read only when
            // there is exactly one more parameter than arguments. For example, connect with no
            // arguments matches connect(JSCallback), where types.length is 1.
            boolean withCallback = types.length == args.length + 1 && types[args.length] == JSCallback.class;
            if (method.isAnnotationPresent(JSMethod.class) && method.getName().equals(methodName)
                    && (types.length == args.length || withCallback)) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < args.length; i++) {
                    // A byte[] parameter must receive a JSON array of numbers, converted here, so
                    // [27, 64, 255] becomes three bytes. Other arguments pass unchanged, so a type
                    // mismatch surfaces as an exception from invoke.
                    values[i] = types[i] == byte[].class ? ((JSONArray) args[i]).toJavaObject(byte[].class) : args[i];
                }
                if (withCallback) {
                    values[args.length] = callback(moduleName + "." + methodName);
                }
                method.invoke(module, values);
                // The prompt is answered right after the call that raised it, as a user tapping at
                // once would answer it.
                answerPrompt(module);
                // Runs tasks the module posted to the main looper, so their callbacks are in
                // received before call returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown method only prints this line and nothing is thrown, so a test sees it only as
        // missing results.
        System.out.println("  " + moduleName + "." + methodName + " is not callable from JS");
    }

    private WXSDKEngine.DestroyableModule module(String name) throws Exception {
        if (!modules.containsKey(name)) {
            // The module name is the simple class name in this package, and the class needs a
            // no-argument constructor. Each module gets its own WXSDKInstance on the shared
            // Activity.
            WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule) Class.forName("com.sunmi.uniprint." + name).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = new WXSDKInstance(activity);
            modules.put(name, module);
        }
        return modules.get(name);
    }

    private JSCallback callback(final String from) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Both kinds of invoke are recorded alike; nothing here checks how often a
                // callback fires.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                received.add(data);
                System.out.println("  " + from + " callback: " + (data instanceof String ? data : JSON.toJSONString(data)));
            }
        };
    }

    private void answerPrompt(WXSDKEngine.DestroyableModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // There is no request, or it is the one already handled, so there is nothing to answer.
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting through the shadow makes later permission checks pass, so later calls do
            // not prompt again. A denial grants nothing, so the next call prompts anew.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        System.out.println("  permission " + Arrays.toString(request.requestedPermissions) + (allow ? " allowed" : " denied"));
        // Delivered to the module whose call raised the prompt, with that request's code.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The page goes away. */
    void destroy() {
        // Each module is destroyed once, in first-use order. Modules stay in the map, so a call
        // after destroy reuses the destroyed module.
        for (WXSDKEngine.DestroyableModule module : modules.values()) {
            module.destroy();
        }
        // Lets work posted during destroy run, so any callback it sends is recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
