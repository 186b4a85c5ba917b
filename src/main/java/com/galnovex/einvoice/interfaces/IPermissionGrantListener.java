/*
 * Listener with one method for each outcome of a permission request.
 */
package com.galnovex.einvoice.interfaces;

/**
 * 权限授予监听类
 */

public interface IPermissionGrantListener {
    void perimissionGranted();

    void permissionDenied();

}
