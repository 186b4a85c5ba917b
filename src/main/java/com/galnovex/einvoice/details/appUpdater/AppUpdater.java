/*
 * Keeps one process-wide INetManager, an OkHttpNetManager by default, which callers reach through
 * getInstance() and can replace with setiNetManager.
 */
package com.galnovex.einvoice.details.appUpdater;

import com.galnovex.einvoice.details.appUpdater.net.INetManager;
import com.galnovex.einvoice.details.appUpdater.net.OkHttpNetManager;

public class AppUpdater {

    private INetManager iNetManager;
    private static AppUpdater sInstance;


    public AppUpdater() {
        iNetManager = new OkHttpNetManager();
    }

    static {
        // Built when the class loads, so getInstance() never returns null.
        sInstance = new AppUpdater();
    }

    public void setiNetManager(INetManager iNetManager) {
        this.iNetManager = iNetManager;
    }

    public INetManager getiNetManager() {
        return iNetManager;
    }

    public static AppUpdater getInstance() {
        return sInstance;
    }

}
