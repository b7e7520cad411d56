/*
 * A broadcast receiver with a no-argument constructor whose onReceive does nothing, so every
 * intent it receives is ignored.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
    }
}
