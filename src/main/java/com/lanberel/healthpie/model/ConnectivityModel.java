/*
 * Takes a snapshot of the device's active network once in the constructor; isConnected and isWIFI
 * answer from that snapshot, so a new instance is needed to see later changes.
 */
package com.lanberel.healthpie.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityModel {
    private Context current_context;
    private NetworkInfo activeNetwork;

    public ConnectivityModel(Context context){
        current_context = context;
        ConnectivityManager cm = (ConnectivityManager) current_context.getSystemService(Context.CONNECTIVITY_SERVICE);

        activeNetwork = cm.getActiveNetworkInfo();
    }

    public boolean isConnected(){
        // Connecting also counts as connected; a null active network counts as not connected.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public boolean isWIFI(){
        if(isConnected()){
            return (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }
}
