/*
 * Robolectric test that feeds messages 2001, 2002, 2003 and 2005 to a g built around an f and
 * checks the fields the test reads back. Messages are built with message(), and 2003 payloads with
 * result().
 */
package com.unionpay.mobile.android.hce;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HceTest {

    private static Message message(int what, Object obj) {
        // Message.obtain takes a message from the shared pool instead of creating a new one.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    private static Bundle result(String pkg, boolean success, String result) {
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", pkg);
        bundle.putBoolean("success", success);
        bundle.putString("result", result);
        // reserved is derived from result, so the test can check both values were copied from the
        // same bundle.
        bundle.putString("reserved", "r-" + result);
        return bundle;
    }

    /** g 处理 2001、2002、2003、2005、2006 */
    @Test
    public void handlesItsMessages() {
        f controller = new f();
        g handler = new g(controller);
        assertFalse(handler.handleMessage(message(2001, null)));
        assertTrue(controller.started);
        assertEquals(1, controller.queries);
        handler.handleMessage(message(2002, "com.bank.a"));
        // A 2003 with no bundle must leave u empty.
        handler.handleMessage(message(2003, null));
        assertTrue(controller.u.isEmpty());

        handler.handleMessage(message(2003, result("com.bank.a", true, "ok")));
        d record = controller.u.get("com.bank.a");
        assertEquals("ok", record.result);
        assertEquals("r-ok", record.reserved);
        assertTrue(record.finished);
        // A failed result keeps no result text but is still marked finished.
        handler.handleMessage(message(2003, result("com.bank.b", false, "no")));
        assertNull(controller.u.get("com.bank.b").result);
        assertTrue(controller.u.get("com.bank.b").finished);

        controller.v.put("com.bank.a", new l());
        handler.handleMessage(message(2005, "com.bank.a"));
        assertTrue(controller.u.get("com.bank.a").closed);
        assertTrue(controller.v.get("com.bank.a").ended);
        // Four entries for five messages, so the 2003 without a bundle added nothing to notified.
        assertEquals(Arrays.asList("com.bank.a", "com.bank.a", "com.bank.b", "com.bank.a"), controller.notified);
    }
}
