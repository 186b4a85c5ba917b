/*
 * Fetches or resolves an invoice PDF off the UI thread, then reports the outcome or opens it in
 * PdfPage. doInBackground yields a path string, and onPostExecute reads it three ways: empty means
 * the file could not be written, "error" means the fetch failed, and anything else is the local
 * path. The invoice code, the invoice number and the button flag are static, so each new task
 * overwrites the values that every instance reads.
 */
package com.galnovex.einvoice.details;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.galnovex.einvoice.modules.pdf.PdfPage;
import com.galnovex.einvoice.utils.PicUtils;
import com.galnovex.einvoice.utils.ToastUtils;

/**
 * 文件下载异步任务类
 * 
 */
public class DownLoadTask extends AsyncTask<String, Integer, String> {

	private Activity context;
	private String url; //文件url
	private int downloadType; //下载类型
	public static final int DOWNLOAD_ONLY = 1;
	public static final int DOWNLOAD_FOR_PREVIEW = 2;
	public static final int DOWNLOAD_FOR_SHARE = 3;

	//发票信息相关
	public static String fpdm; //发票代码
	public static String fphm; //发票号码
	public static boolean isShowBtn; //是否显示分享和保存按钮

	public DownLoadTask(Activity context, String url, int downloadType, String fpdm, String fphm, boolean isShowBtn) {
		this.url = url;
		this.context = context;
		this.downloadType = downloadType;
		this.isShowBtn = isShowBtn;
		this.fpdm = fpdm;
		this.fphm = fphm;
	}
	
	//is包含http判断是否是下载文件，不包含时直接下载成功
	@Override
	protected String doInBackground(String... params) {
		if (url.contains("http")) {
			// Every type other than DOWNLOAD_ONLY, including preview, asks getWebFile for share
			// mode.
			boolean isShare = (downloadType == DOWNLOAD_ONLY) ? false : true;
			return PicUtils.getWebFile(url, isShare, fpdm, fphm);
		}
		// A url without "http" is taken as a local path already and passed straight through as the
		// result.
		return url;
	}

	//下载完成后，显示返回的文件信息
	@Override
	protected void onPostExecute(String result) {
		if (result == null || "".equals(result)) {
			ToastUtils.showToast("请到设置里开启sdk读写权限");
		} else if ("error".equals(result)) {
			ToastUtils.showToast("文件下载失败");
		} else {
			switch (downloadType) {
			case DOWNLOAD_ONLY:
				ToastUtils.showToast("文件已下载至" + result);
				break;
			case DOWNLOAD_FOR_PREVIEW:
				previewLocalPdf(result);
				break;
			}
		}
	}
	
	
	@Override
	protected void onPreExecute() {

	}

	private void previewLocalPdf(final String localPath) {
		if (localPath == null || "".equals(localPath)) {
			return;
		}
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Intent intent = new Intent();
					Uri uri = Uri.parse(localPath);
					// PdfPage receives both the local uri and the remote url, plus the invoice
					// fields and the flag for its share and save buttons.
					intent.putExtra("uri", uri.toString());
					intent.putExtra("url", url);
					intent.putExtra("fpdm", fpdm);
					intent.putExtra("fphm", fphm);
					intent.putExtra("isShowBtn", isShowBtn);
					intent.setClass(context, PdfPage.class);
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
