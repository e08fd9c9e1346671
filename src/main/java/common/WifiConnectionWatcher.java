/*
 * Broadcast receiver that turns Wi-Fi network state broadcasts into a boolean callback. onReceive
 * reacts only to WifiManager.NETWORK_STATE_CHANGED_ACTION, reads the NetworkInfo extra and logs
 * its state. It reports true on CONNECTED and false on DISCONNECTED to the listener given through
 * setListener; every other state is only logged.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import utility.U;

public class WifiConnectionWatcher extends BroadcastReceiver
{
    
    public interface WifiConnectionWatcherListener
    {

        public void onChangeWifiConnection(boolean isConnected);
    }
    
    /**
     * Must be set with setListener before a CONNECTED or DISCONNECTED broadcast arrives, because
     * onReceive calls it without a null check.
     */
    private WifiConnectionWatcherListener mCallback;

    private boolean bolDebug = false;
    private String strClassName = WifiConnectionWatcher.class.getSimpleName();
    
    public void setListener(WifiConnectionWatcherListener callback) {
        mCallback = callback;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // wifiの接続状態
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Intermediate states such as CONNECTING, DISCONNECTING and SUSPENDED fire no
            // callback, so the listener hears only the two end states.
            switch (networkInfo.getState()) {
                case CONNECTING:
                    
                    U.log(strClassName, "CONNECTING", bolDebug);

                    break;
                case CONNECTED:

                    U.log(strClassName, "CONNECTED", bolDebug);

                    mCallback.onChangeWifiConnection(true);

                    break;
                    
                case SUSPENDED:

                    U.log(strClassName, "SUSPENDED", bolDebug);

                    break;
                case DISCONNECTING:

                    U.log(strClassName, "DISCONNECTING", bolDebug);

                    break;
                case DISCONNECTED:

                    U.log(strClassName, "DISCONNECTED", bolDebug);

                    mCallback.onChangeWifiConnection(false);
                    
                    break;
                case UNKNOWN:

                    U.log(strClassName, "UNKNOWN", bolDebug);

                    break;
            }
        }
    }
   
}
