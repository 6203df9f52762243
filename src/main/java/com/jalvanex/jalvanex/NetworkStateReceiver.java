/*
 * Turns connectivity broadcasts into calls on the owning MainActivity. It calls goOnline when the
 * active network is connected, and goOffline when the broadcast flags no connectivity at all.
 */
package com.jalvanex.jalvanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";
    private MainActivity act;

    public NetworkStateReceiver(MainActivity _act){
        act = _act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG,"Network connectivity change");
        // Intents without extras are ignored. A network that is only connecting is logged but
        // triggers neither call. The offline branch needs both no connected-or-connecting network
        // and a true EXTRA_NO_CONNECTIVITY flag.
        if(intent.getExtras()!=null) {
            ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni=cm.getActiveNetworkInfo();
            if(ni!=null && ni.isConnectedOrConnecting()) {
                Log.w(TAG,"Network "+ni.getTypeName()+" connected");
                if(ni.isConnected()) act.goOnline();
            }
            else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                Log.w(TAG,"There's no network connectivity");
                act.goOffline();
            }
        }
    }
}
