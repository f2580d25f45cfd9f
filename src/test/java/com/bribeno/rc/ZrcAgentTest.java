/*
 * Robolectric tests for ZrcAgent's init, both query forms and main. Before each test, the agent's
 * static init flag and uid are reset by reflection. Each query reports back through one shared
 * callback, which pushes a short string into a queue. answer() then waits for that string, so
 * results that arrive on another thread can still be checked in order. Tests that need the
 * exchange-code server start it locally and stop it in tearDown.
 */
package com.bribeno.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribeno.rc.util.MD5;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ZrcServer;

@RunWith(RobolectricTestRunner.class)
public class ZrcAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each result is stored as "ok <res>" or "failed <code>". The failure message is dropped, so
     * tests compare only the code.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    private final ZrcCallback callback = new ZrcCallback() {
        public void onSuccess(String res) {
            answers.add("ok " + res);
        }

        public void onFailed(int errorCode, String msg) {
            answers.add("failed " + errorCode);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // ZrcAgent keeps its init state in statics, which would otherwise carry over between tests
        // in the same JVM.
        setStatic("hasInit", false);
        setStatic("zrcUid", null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Reaches private statics by name. A rename in ZrcAgent makes this throw NoSuchFieldException,
     * so setUp fails loudly.
     */
    private static void setStatic(String name, Object value) throws Exception {
        java.lang.reflect.Field field = ZrcAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private String answer() throws InterruptedException {
        // Gives null after 10 seconds with no result, so the assertEquals fails instead of the
        // test hanging.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    private void startServer() throws Exception {
        server = ZrcServer.start("stubs/codes.properties");
    }

    @Test
    public void initHashesImeiAndAndroidId() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        ZrcAgent.init(app);

        // The expected uid is the MD5 of the device id followed directly by ANDROID_ID, with no
        // separator between them.
        assertEquals(MD5.getMessageDigest("3569380356438099774d56d682e549c"), ZrcAgent.getZrcUid());
    }

    @Test
    public void initThatCannotReadKeepsUidAndCountsAsDone() throws Exception {
        setStatic("zrcUid", "before");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        // With READ_PHONE_STATE denied, init logs "init opt break" first and leaves the uid as it
        // was.
        ZrcAgent.init(app);

        assertEquals("before", ZrcAgent.getZrcUid());
        assertEquals("init opt break", ShadowLog.getLogsForTag("ZrcAgent").get(0).msg);
        // This init still counts as done: an empty code fails with ERROR_CODE_INVALID, not
        // ERROR_NOT_INIT.
        ZrcAgent.query("", callback);
        assertEquals("failed " + ZrcAgent.ERROR_CODE_INVALID, answer());
    }

    @Test
    public void queryUsesEachCodeOnce() throws Exception {
        startServer();
        ZrcAgent.init(app);

        // The server marks a code used on its first redemption. A second use and an unknown code
        // both answer code 1, which the agent reports as ERROR_CODE_INVALID.
        ZrcAgent.query("VIP30", callback);
        assertEquals("ok vip_30_days", answer());
        ZrcAgent.query("VIP30", callback);
        assertEquals("failed " + ZrcAgent.ERROR_CODE_INVALID, answer());
        ZrcAgent.query("NO-SUCH-CODE", callback);
        assertEquals("failed " + ZrcAgent.ERROR_CODE_INVALID, answer());
    }

    @Test
    public void queryFailsBeforeInitAndWithoutServer() throws Exception {
        ZrcAgent.query("VIP30", callback);
        assertEquals("failed " + ZrcAgent.ERROR_NOT_INIT, answer());

        // After init with no server listening, the request cannot connect, so the failure becomes
        // ERROR_HTTP_ERROR.
        ZrcAgent.init(app);
        ZrcAgent.query("VIP30", callback);
        assertEquals("failed " + ZrcAgent.ERROR_HTTP_ERROR, answer());
    }

    @Test
    public void unityQueryAndMainPrintWhatTheCallbackGot() throws Exception {
        startServer();
        ZrcAgent.init(app);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures everything printed, with autoflush on. The Unity query form ends in
        // UnityPlayer.UnitySendMessage printing "object.method: message". The finally block
        // restores the real System.out.
        System.setOut(new PrintStream(printed, true));
        try {
            ZrcAgent.query("VIP30", "Shop", "OnCode", "OnCodeFailed");
            ZrcAgent.query("", "Shop", "OnCode", "OnCodeFailed");
            ZrcAgent.main(new String[]{"GOLD500"});
            // Polls at most 100 times at 100 ms, about 10 seconds, until both granted values have
            // been printed.
            for (int i = 0; i < 100 && !(printed.toString().contains("vip_30_days") && printed.toString().contains("gold_500")); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Shop.OnCode: vip_30_days"));
        // For the failure method, the message starts with the error code and then a colon.
        assertTrue(text, text.contains("Shop.OnCodeFailed: " + ZrcAgent.ERROR_CODE_INVALID + ":"));
        assertTrue(text, text.contains("GOLD500: gold_500"));
    }
}
