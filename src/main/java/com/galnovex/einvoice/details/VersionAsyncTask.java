/*
 * Checks for an app update. doInBackground fetches version JSON from the url given as the first
 * execute argument. onPostExecute parses it and passes the fields to checkforUpdate, which
 * compares the remote version code with the installed one and may show an update dialog. The
 * dialog needs the context passed to the second constructor; a task built with the no-argument
 * constructor parses the reply but shows nothing.
 */
package com.galnovex.einvoice.details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新检查异步任务
 * 
 */
public class VersionAsyncTask extends AsyncTask<String, Integer, String>{

	/** 当前类名称 */
	private static final String TAG = "VersionAsyncTask";
	
	/** 上下文对象 */
	Context context;

	public VersionAsyncTask(){}
	
	public VersionAsyncTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		return HttpUtils.doGetString(url);
	}

	/**
	 * 结果返回提示，检验状态，客户应操作
	 * 
	 * @param result 服务器返回结果
	 */
	@Override
	protected void onPostExecute(String result) {
		// A null or empty reply ends the check with no dialog.
		if (result == null || "".equals(result)){
			return;
		}

		//版本信息解析
		try {
			JSONObject json = new JSONObject(result);
			boolean resultbool = json.optBoolean("result");
			String message = json.optString("message");
			String isforce = json.optString("isforce");
			// optInt gives 0 when versioncode is missing, so the comparison below fails for any
			// positive installed code.
			int newversioncode = json.optInt("versioncode");
			String versionname = json.optString("versionname");
			boolean islatest = json.optBoolean("isLatest");
			String loadurl = json.optString("loadurl");
			checkforUpdate(resultbool, message, isforce, newversioncode, versionname, loadurl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * APK地址校验是否可以更新
	 * 
	 * @param resultbool boolean 查询结果固定值,true
	 * @param message string 返回消息
	 * @param isforce string 是否强制更新  显示退出  忽略
	 * @param newversioncode int 新版本号
	 * @param versionname string 远程APP版本名字
	 * @param loadurl string apk地址
	 */
	private void checkforUpdate(boolean resultbool, String message,
			String isforce, int newversioncode, String versionname, String loadurl) {
		// The reply must carry result true before any version comparison happens.
		if (!resultbool){
			return;
		}
		
		//获得本地版本信息
		PackageManager manager = MainApplication.getApplication().getPackageManager();
		// This value is kept if the package lookup fails, so the comparison then runs against 10.
		int versionCode = 10; //默认版本号
		try {
				//获取本地版本号
				PackageInfo info = manager.getPackageInfo(MainApplication.getApplication().getPackageName(), 0);
				versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		//APP地址校验和远程版本信息对比
		try {
			// Only a strictly newer code prompts the user: with installed 12, a remote 13 shows
			// the dialog and a remote 12 does not.
			if ("einvoice.example".endsWith(".example") && newversioncode > versionCode) {
				if (context == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("升级提示");
				builder.setMessage(message + versionname);
				builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownloadNewAPK(loadurl);
						// The process exits right after the apk url is handed to a viewer.
						System.exit(0);

					}
				});
				// Only the exact string "Y" forces the update: the dialog can't be dismissed, and
				// the other button quits the app. Any other value offers an ignore button instead.
				if ("Y".equals(isforce)) {
					builder.setCancelable(false);
					//构建界面按钮点击事件
					builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							System.exit(0);

						}
					});
				} else {
					builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
				}
				builder.show();
			}
		} catch (Exception e) {
			// Any exception while building or showing the dialog is logged, and the check is
			// dropped.
			LogUtils.doLogd(TAG, "checkforUpdate", "版本更新出现异常");
		}
	}

	/**
	 * 下载远程安装包进行更新
	 * 
	 * @param loadurl 远程apk地址
	 */
	private void doDownloadNewAPK(String loadurl) {
		Intent intent;
		intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(loadurl);   
		intent.setData(content_url);
		// The download is left to whichever app handles ACTION_VIEW for the url.
		context.startActivity(intent);
		
	}
	
}
