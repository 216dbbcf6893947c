/*
 * On Android O and later, registers one CurrentMusicReceiver on the application context for every
 * action in BroadcastActions.actions when the application starts; earlier versions register
 * nothing here.
 */
package com.melnolio.playlistmanager;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

public class PMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter iF = new IntentFilter();
            for (int x = 0; x < BroadcastActions.actions.length; x++) {
                iF.addAction(BroadcastActions.actions[x]);
            }
            getApplicationContext().registerReceiver(new CurrentMusicReceiver(), iF);
        }
    }
}
