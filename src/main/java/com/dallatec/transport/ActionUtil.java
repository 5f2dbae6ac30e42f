package com.dallatec.transport;

import android.content.Context;

/**
 * The app's own broadcast action that asks the USB link to come up again.
 */
public final class ActionUtil {

    public static String getReceiverAction(Context context) {
        return context.getPackageName() + ".USB_REFRESH";
    }
}
