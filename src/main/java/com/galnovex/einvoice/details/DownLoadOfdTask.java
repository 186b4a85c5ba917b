/*
 * Turns a file reference into a local OFD path off the UI thread, then acts on the result on the
 * UI thread. doInBackground downloads through PicUtils.getWebFile when the url contains "http";
 * otherwise it passes the url through unchanged as a local path. onPostExecute shows a toast for
 * an empty or "error" result, shows the saved path for DOWNLOAD_ONLY, and opens PdfPage for
 * DOWNLOAD_FOR_PREVIEW. fpdm, fphm and isShowBtn are static, so each constructor call overwrites
 * the values that every instance reads later.
 */
package com.galnovex.einvoice.details;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galnovex.einvoice.modules.pdf.PdfPage;
import com.galnovex.einvoice.utils.PicUtils;
import com.galnovex.einvoice.utils.ToastUtils;

public class DownLoadOfdTask extends AsyncTask<String, Integer, String> {

    private String url;

    private Activity context;

    private final String TAG = "DOWNLOADOFD";
    /* 下载类型 其他功能传：DownLoadOfdTask.DOWNLOAD_ONLY，预览传：DownLoadOfdTask.DOWNLOAD_FOR_PREVIEW*/
    public static final int DOWNLOAD_ONLY = 1;
    public static final int DOWNLOAD_FOR_PREVIEW = 2;
    public static final int DOWNLOAD_FOR_SHARE = 3;
    private int downloadType;
    public static boolean isShowBtn = false;
    private String imageUrl;
    private String topBarTitle;
    public static String fpdm;
    public static String fphm;

    /**
     * Writes the static fpdm, fphm and isShowBtn as well as the instance fields, so the most
     * recently built task decides the values used by both download and preview.
     */
    public DownLoadOfdTask(Activity context,String url, int downloadType, String fpdm, String fphm, String imageUrl, boolean isShowBtn, String topBarTitle) {
        this.url = url;
        this.context = context;
        this.downloadType = downloadType;
        this.isShowBtn = isShowBtn;
        this.imageUrl = imageUrl;
        this.fpdm = fpdm;
        this.fphm = fphm;
        this.topBarTitle = topBarTitle;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        String localUrl = url;
        // Both http and https urls match; any other string is treated as an existing local path.
        if (url.contains("http")) {
            // The second argument is true for every type except DOWNLOAD_ONLY, so preview and
            // share downloads pass true.
            localUrl = PicUtils.getWebFile(url, downloadType != DOWNLOAD_ONLY,DownLoadOfdTask.fpdm,DownLoadOfdTask.fphm,"ofd");
        }
        return localUrl;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // A null or empty path is reported as missing storage permission; the literal "error" is
        // reported as a failed download.
        if(filePath == null || "".equals(filePath)){
            ToastUtils.showToast("请到设置里开启sd卡读写权限");
        }else if("error".equals(filePath)){
            ToastUtils.showToast("文件下载失败");
        }else {
            switch (downloadType) {
                case DOWNLOAD_ONLY:
                    ToastUtils.showToast("文件已下载至" + filePath);
                    break;
                case DOWNLOAD_FOR_PREVIEW:
                    previewLocalOfd(filePath);
                    break;
            }
        }

    }

    /**
     * An empty path is ignored. runOnUiThread runs the Runnable at once when called on the UI
     * thread, which is where onPostExecute calls it.
     */
    private void previewLocalOfd(final String localPath){
        if(localPath == null || "".equals(localPath)){
        }else {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Intent intent = new Intent();
                        Uri uri = Uri.parse(localPath);
                        Log.e(TAG, url);
                        //直接传路径字符串，不传uri
                        intent.putExtra("uri", uri.toString());
                        // The original remote url is sent along with the local path, so PdfPage
                        // receives both.
                        intent.putExtra("url", url);
                        intent.putExtra("fpdm", DownLoadOfdTask.fpdm);
                        intent.putExtra("fphm", DownLoadOfdTask.fphm);
                        intent.putExtra("isShowBtn", DownLoadOfdTask.isShowBtn);
                        intent.putExtra("imgUrl", imageUrl);
                        intent.putExtra("fpType", "ofd");
                        intent.putExtra("title",topBarTitle);
                        intent.setClass(context, PdfPage.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // A failure to start PdfPage is only printed; the user sees no message.
                        e.printStackTrace();
                    }
                }
            });

        }

    }




}
