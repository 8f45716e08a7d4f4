package com.unionpay;

import android.content.Context;

/**
 * Stand-in for the UnionPay payment plug-in SDK (UPPayAssistEx), which no registry serves. The
 * plug-in is a payment service that is not rebuilt: this stand-in reports it as not installed, so
 * a UnionPay payment never completes and the order stays unpaid.
 */
public class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_FOUND = -1;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
