/*
 * A Handler.Callback that dispatches messages by their what code to the controller held in a. Code
 * 2001 calls access$2900 and then b(), and 2002 passes the string in obj to access$3000. Code 2003
 * reads a result Bundle, updates or creates the d entry for pkgName in map u, stores it back and
 * calls access$3000. Codes 2005 and 2006 update the existing entries for pkgName in both u and v.
 * Other codes are ignored, and false is always returned, so the Handler's own handleMessage still
 * runs.
 */
package com.unionpay.mobile.android.hce;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.mobile.android.utils.j;

final class g implements Handler.Callback {
    final f a;

    g(f controller) {
        this.a = controller;
    }

    @Override
    public final boolean handleMessage(Message message) {
        String pkgName;
        Bundle bundle;
        switch (message.what) {
            case 2001:
                f.access$2900(this.a);
                this.a.b();
                break;
            case 2002:
                f.access$3000(this.a, (String) message.obj);
                break;
            case 2003:
                bundle = (Bundle) message.obj;
                if (bundle != null) {
                    pkgName = bundle.getString("pkgName");
                    boolean success = bundle.getBoolean("success");
                    String result = bundle.getString("result");
                    String reserved = bundle.getString("reserved");
                    j.c("yitong", "result: " + result);
                    // A missing entry is created rather than skipped; a and b are applied only on
                    // success, but e() runs in both cases.
                    d packageRecord = (d) this.a.u.get(pkgName);
                    if (packageRecord == null) {
                        packageRecord = new d(pkgName);
                    }
                    if (success) {
                        packageRecord.a(result);
                        packageRecord.b(reserved);
                    }
                    packageRecord.e();
                    this.a.u.put(pkgName, packageRecord);
                    f.access$3000(this.a, pkgName);
                }
                break;
            case 2005:
            case 2006:
                // Both u and v must already hold an entry for pkgName, since neither lookup is
                // null-checked.
                pkgName = (String) message.obj;
                d packageRecord2 = (d) this.a.u.get(pkgName);
                l stateRecord = (l) this.a.v.get(pkgName);
                packageRecord2.f();
                this.a.u.put(pkgName, packageRecord2);
                stateRecord.e();
                this.a.v.put(pkgName, stateRecord);
                f.access$3000(this.a, pkgName);
                break;
        }
        return false;
    }
}
