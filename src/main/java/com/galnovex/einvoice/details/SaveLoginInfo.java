/*
 * Holds the logged-in user's state in two stores. SharedPreferences keeps the token, login name,
 * password, portrait, unionid and the guide-page flag, and the Profile SQLite table keeps the
 * profile fields. The token ties the two together: insertProfile stamps each row with the current
 * preference token, and queryProfile finds the row by that token. So the token must be saved
 * before insertProfile runs, and profile reads work only while it stays unchanged. Both stores
 * open in the static block when the class first loads, and the portrait is kept as a base64 string
 * that is decoded to a scaled Bitmap on a background thread.
 */
package com.galnovex.einvoice.details;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.galnovex.einvoice.MainApplication;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.MyThreadManager;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户信息存储管理
 * 
 */
public class SaveLoginInfo {

	public static SharedPreferences loginInfo;
	private static SharedPreferences.Editor editor;
	private static SQLiteDatabase writableDatabase;
	//user信息截取
	public static JSONObject userinfo;
	/**
	 * portrait and bitmap are shared between getPortraitBitmap and the task and callback it
	 * schedules.
	 */
	public static String portrait;
	public static Bitmap bitmap;
	
	static{
		Application application = MainApplication.getApplication();
		loginInfo = application.getSharedPreferences("loginInfo", application.MODE_PRIVATE);
		editor = loginInfo.edit();
		writableDatabase = new ProfileSqliteHelper(application, "Profile", null, 1).getWritableDatabase();
	}
	
	/**
	 * token及userCode存储
	 * 
	 * @param params 登陆时参数数据
	 */
	public static void addLoginInfo(String params){
		//截取参数并转为json对象
		JSONObject result = new JSONObject();
		// Only the query after the first "?" is parsed; without one, token and user_code both fall
		// back to "".
		if (params.contains("?")) {
			int beginIndex = params.indexOf("?");
			// family_name=&user_code=<usercode>&given_name=&token=<token>
			String substring = params.substring(beginIndex + 1);
			String[] param = substring.split("&");
			if (param.length > 0) {
				for (int i = 0; i < param.length; i++) {
					String[] paramstr = param[i].split("=");
					// 子类需判断长度
					if (paramstr.length == 2) {
						try {
							result.put(paramstr[0], paramstr[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		//登录信息更新
		String token = result.optString("token", "");
		String userCode = result.optString("user_code","");
		// Only the token is stored here; the user code is used only as the push alias.
		editor.putString("token", token).commit();

		//jpush注册
		JPushInterface.setAlias(MainApplication.getApplication(), userCode, new TagAliasCallback() {
			
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {

			}
		});
	}

	/**
	 * 获取token
	 */
	public static String getToken() {
		return loginInfo.getString("token", "");
	}
	
	/**
	 * 设置token
	 */
	public static void setToken(String token) {
		editor.putString("token", token).commit();
	}

	/**
	 * 设置引导页
	 */
	public static void setGuidePage(){
		editor.putBoolean("showGuidePage", false).commit();
	}

	/**
	 * 获取引导页状态
	 */
	public static boolean getGuidePage(){
		return loginInfo.getBoolean("showGuidePage", true);
	}
	
	/**
	 * 设置可以登录的loginName 
	 */
	public static void setUsername(String username){
		editor.putString("username", username).commit();
	}
	
	/**
	 * 设置可以登录的userCode 
	 */
	public static void setUsercode(String usercode){
		editor.putString("usercode", usercode).commit();
	}
	
	/**
	 * 获取可以登录的loginName
	 */
	public static String getLoginName(){
		return loginInfo.getString("username", "");
	}
	
	/**
	 * 获取当前token的用户loginName
	 */
	public static String getUsername(){
		String column = "username";
		String[] result = queryProfile(new String[]{column});
		// May be null when no Profile row matches the current token; see queryProfile.
		return result[0];
	}
	
	/**
	 * 设置password 
	 */
	public static void setPassword(String password){
		editor.putString("password", password).commit();
	}
	
	/**
	 * 获取password
	 */
	public static String getPassword(){
		return loginInfo.getString("password", "");
	}
	
	/**
	 * 用户登录信息存储
	 * 
	 * @param object json对象
	 */
	public static void insertProfile(JSONObject object){
		String username =  object.optString("username", "");
		String usercode = object.optString("usercode","");
		String recinvemail = object.optString("recinvemail","");
		String name = object.optString("name","");
		String mobile = object.optString("mobile","");
		
		//查询记录是否存在，存在删除记录
		if (checkInsertOrUpdate(username)){
			String deleteSql = "DELETE FROM Profile WHERE username = ?";
			writableDatabase.execSQL(deleteSql, new Object[]{username});
		}
		
		//插入
		String sql = "INSERT INTO Profile VALUES "
				+ "(?,?,?,?,?,?)";
		// The stored token is the one currently in preferences, which queryProfile later matches.
		writableDatabase.execSQL(sql, new Object[]{username, usercode, recinvemail, name, mobile, getToken()});
	}
	
	/**
	 * 存储用户的 PDF 文件下载路径
	 * 
	 * @param dir PDF 文件下载路径
	 */
	public static void insertPdfDir(String dir){
		// The PdfDir table lives in PdfDirInfo's database, not in the Profile one.
		PdfDirInfo.insertPdfDir(dir);
	}
	
	/**
	 * 获取用户的 PDF 文件下载路径
	 * 
	 * @return path PDF 文件下载路径
	 */
	public static String getUserPdfPath() {
		return PdfDirInfo.getUserPdfPath();
	}

	/**
	 * 设置 Userinfo
	 */
	public static void setUserinfo(JSONObject object){
		userinfo = object;

	}

	/**
	 * 获取 Userinfo
	 */
	public static JSONObject getUserinfo(){
		// Falls back to an empty object so callers can use optString without a null check.
		if (null == userinfo){
			return new JSONObject();
		}
		return userinfo;
	}

	/**
	 * 查询用户登录信息 是否存在
	 * 
	 * @param username 登陆用户名称
	 * @return true 存在；false 不存在
	 */
	private static boolean checkInsertOrUpdate(String username) {
		String checkSql = "SELECT USERNAME FROM Profile WHERE username = ?";
		Cursor cursor = writableDatabase.rawQuery(checkSql, new String[]{username});
		// True when at least one row has this username.
		return cursor.moveToFirst();
	}
	
	/**
	 * 存储头像base64编码串
	 * 
	 */
	public static void setPortrait(JSONObject object){
		String logo = object.optString("logo");
		editor.putString("portrait", logo).commit();
	}
	
	/**
	 * 获取存储的 unionid
	 */
	public static String getUnionId() {
		return loginInfo.getString("unionid", "");
	}
	
	/**
	 * 存储 unionid
	 */
	public static void setUnionId(JSONObject object){
		String unionid = object.optString("unionid");
		editor.putString("unionid", unionid).commit();
	}
	/**
	 * 计算图像在内存中展示的压缩比例
	 * 
	 * @param options
	 * @param reqWidth 最大呈现宽度(容易内存溢出)
	 * @param reqHeight 最大呈现高度(容易内存溢出)
	 * @return inSampleSize 图像在内存中展示的压缩比例
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		// An image already within both limits keeps 1, meaning it decodes at full size.
		int inSampleSize = 1;
		// 计算出实际宽高和目标宽高的比率
		if (height > reqHeight || width > reqWidth) {
			// Halving first makes the loop pick the largest power of two that keeps both sides at
			// or above the request. For height 2000, width 1000 and a 200x200 request, the ratios
			// are 1000 and 500, so the size goes 1, then 2, then 4. At 4 the width ratio gives
			// 500/4 = 125, below 200, so 4 is returned.
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;
			while ((heightRatio / inSampleSize) >= reqHeight
					&& (widthRatio / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	/**
	 * 获取头像Bitmap图像（已适应尺寸大小）
	 * 
	 * @param view 头像所在视图
	 * @param reqWidth 最大呈现宽度(容易内存溢出)
	 * @param reqHeight 最大呈现高度(容易内存溢出)
	 */
	public static void getPortraitBitmap(ImageView view,int reqWidth,int reqHeight){
		//获取头像base64编码串
		portrait = getPortrait();

		//新建一个后台线程加载图像
		MyThreadManager threadManager = MyThreadManager.getInstance();
		threadManager.startTask(new Runnable() {
			
			@Override
			public void run() {
				//获取头像图像
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass only fills outWidth and outHeight, which calculateInSampleSize
				// needs.
				options.inJustDecodeBounds = true;

				// An empty string, a missing value or the text "null" falls back to the bundled
				// profile drawable.
				if (portrait == null || "".equals(portrait) || "null".equals(portrait)){
					bitmap = BitmapFactory.decodeResource(MainApplication.getApplication().getResources(), R.drawable.profile);
				} else {
					byte[] bytes = Base64.decode(getPortrait(), Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0,bytes.length, options);
					options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
					//切图时使用
					options.inJustDecodeBounds = false;
					// The second pass decodes the pixels at the computed sample size.
					bitmap = BitmapFactory.decodeByteArray(bytes, 0,bytes.length, options);
				}
					//发送消息通知更新本地ui
					Message message = new Message();
					Bundle bundle = new Bundle();
					// The UI update is packed as a callback in the message bundle for
					// MyThreadManager's handler. It reads the static bitmap at the moment the
					// handler runs it.
					bundle.putSerializable("callBack", new HandleMessageCallBack() {
						
						@Override
						public void handleMessage() {
							//更新图像
							view.setImageBitmap(bitmap);
						}
					});
					message.setData(bundle);
					//指定message
					message.setTarget(threadManager.getHandler());
					//发送message
					message.sendToTarget();
				
			}
		});
	}

	/**
	 * 获取当前token的用户usercode
	 */
	public static String getUsercode(){
		String column="usercode";
		String[] result = queryProfile(new String[]{column});
		return result[0];
	}

	/**
	 * 获取当前token的用户mobile
	 */
	public static String getMobile(){
		String column="mobile";
		String[] result = queryProfile(new String[]{column});
		return result[0];
	}
	
	/**
	 * 获取当前token的用户reciveemail 
	 */
	public static String getRecievEmail(){
		String column="recinvemail";
		String[] result = queryProfile(new String[]{column});
		return result[0];
	}
	
	/**
	 * 获取token的用户头像base64编码串
	 */
	private static String getPortrait(){
		return loginInfo.getString("portrait", "");
	}
		
	/**
	 * 用户登录信息更新用户名称
	 * 
	 * @param new_name 新用户名称
	 * @param old_name 旧用户名称
	 */
	public static void updateUsername(String new_name, String old_name){
		// Rows are matched by the old name; if none matches, nothing changes.
		String sql = "UPDATE Profile SET username = ? WHERE username = ?";
		writableDatabase.execSQL(sql, new Object[]{new_name, old_name});
	}
	
	/**
	 * 获取当前token的用户发票相关信息
	 * 
	 * @param selections 查询发票信息名称
	 * @return result 当前token的用户发票相关信息
	 */
	public static String[] queryProfile(String[] selections){
		String[] result = new String[selections.length];
		
		//拼接查询字段
		String sql = "";
		for (int i = 0; i < selections.length; i++){
			// Each column name gets a trailing comma, which the substring below removes:
			// {"usercode","mobile"} becomes "usercode,mobile".
			sql = sql + selections[i] + ",";
		}
		
		try {
			// An empty selections array makes substring(0, -1) throw; the catch absorbs it, and an
			// empty array is returned.
			sql = "SELECT " + sql.substring(0, sql.length() - 1) + " FROM Profile WHERE token=?";
			Cursor cursor = writableDatabase.rawQuery(sql, new String[]{getToken()});
			// When no row has the current token, moveToFirst is false and the next getString
			// throws. The catch then leaves the remaining entries null.
			cursor.moveToFirst();
			
			for (int i = 0; i < selections.length; i++){
				String value = cursor.getString(cursor.getColumnIndex(selections[i]));
				// SQL NULL and the text "null" are both turned into "".
				if (value == null || "null".equals(value)){
					value = "";
				}
				result[i] = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
