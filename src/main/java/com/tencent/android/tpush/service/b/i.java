/*
 * A Runnable that branches on reportType when run. Type 1 calls a.access$2800 with null as the
 * last argument, and type 2 calls a.access$2900 with -1L. Any other value passes "unknown report
 * type" to h.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

class i implements Runnable {

    final a owner;
    Context context;
    int reportType;

    public i(a owner, Context context, int reportType) {
        this.owner = owner;
        this.context = context;
        this.reportType = reportType;
    }

    @Override
    public void run() {

        switch (reportType) {
            case 1:
                a.access$2800(owner, context, null);
                break;
            case 2:
                a.access$2900(owner, context, -1L);
                break;
            default:
                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }

    }

}
