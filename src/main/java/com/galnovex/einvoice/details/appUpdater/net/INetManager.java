/*
 * Abstracts a text GET and a file download, each reporting through its own callback.
 */
package com.galnovex.einvoice.details.appUpdater.net;

import java.io.File;

public interface INetManager {

    void get(String url, INetCallBack iNetCallBack);

    void download(String url, File target, INetDownloadCallback iNetDownloadCallback);

}
