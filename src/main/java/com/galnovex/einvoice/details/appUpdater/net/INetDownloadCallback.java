/*
 * Receives the outcome of a download: the finished file, progress values, or the cause of failure.
 */
package com.galnovex.einvoice.details.appUpdater.net;

import java.io.File;

public interface INetDownloadCallback {
    void success(File file);

    void progress(int progress);

    void failed(Throwable throwable);
}
