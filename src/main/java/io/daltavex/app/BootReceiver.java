/*
 * On any broadcast it receives, this marks a recording session interrupted by reboot and ends live
 * sharing, then closes the store.
 */
package io.daltavex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    TrackingStore store = new TrackingStore(context);
    if ("tracking".equals(store.status())) {
      store.markInterruptedByReboot();
    }
    if (store.liveActive()) {
      store.stopLive();
    }
    store.close();
  }
}
