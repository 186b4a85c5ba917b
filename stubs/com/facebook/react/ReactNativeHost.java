// Stand-in for React Native's com.facebook.react.ReactNativeHost: holds the one ReactInstanceManager of the
// application, built from the packages the subclass returns.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    /**
     * React Native builds its manager through a builder that also sets the JavaScript bundle,
     * developer support and lifecycle state; this stub passes only application and packages.
     */
    protected ReactInstanceManager createReactInstanceManager() {
        return new ReactInstanceManager(mApplication, getPackages());
    }

    protected final Application getApplication() {
        return mApplication;
    }

    protected abstract List<ReactPackage> getPackages();
}
