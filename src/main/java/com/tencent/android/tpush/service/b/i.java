package com.tencent.android.tpush.service.b;

import android.content.Context;

class i implements Runnable {

    final a c;
    Context b;
    int a_4;

    public i(a owner, Context context, int reportType) {
        this.c = owner;
        this.b = context;
        this.a_4 = reportType;
    }

    @Override
    public void run() {

        switch (a_4) {
            case 1:
                a.access$2800(c, b, null);
                break;
            case 2:
                a.access$2900(c, b, -1L);
                break;
            default:
                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }

    }

}
