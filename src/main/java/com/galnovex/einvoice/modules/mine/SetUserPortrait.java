/*
 * Lets the user replace their profile picture. A menu opened from the title bar offers camera,
 * gallery or cancel, and each path checks its runtime permission first. The chosen image is shown
 * in the preview and then uploaded. A camera capture is written to a fixed file on external
 * storage whose path, mCurrentPhotoPath, survives recreation and is deleted in onDestroy; a
 * gallery pick has its content URI resolved to a file path. uploadPhoto re-encodes that file as
 * JPEG, Base64-encodes it and posts it as "logo" on a worker thread; on a success code the same
 * JSON is stored locally as the portrait.
 */
package com.galnovex.einvoice.modules.mine;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.AlertDialog;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.utils.FilePathResolver;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.ScreenUtils;
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserPortrait extends BaseActivity {
    /**
     * These codes are also the permission request codes: REQUEST_GALLARY for the storage request
     * and REQUEST_PHOTO for the camera request.
     */
    private static final int REQUEST_PHOTO = 0x01;//拍照获取图片
    private static final int REQUEST_GALLARY = 0x02;//相册获取图片
    private ImageView imageView;//预览头像
    private NavigatorTitle navigatorTitle;//标题栏对象
    private AlertDialog alertDialog;//弹出框对象（拍照、相册、取消）
    /**
     * Set by createTempFile before the camera starts and read when the camera result arrives; it
     * is also the file onDestroy removes.
     */
    private String mCurrentPhotoPath;//拍照图片路径
    /**
     * Absolute path resolved from the gallery URI; used only to upload that pick.
     */
    private String mCurrentPicturePath;//相册图片路径

    /**
     * 弹出框对象（拍照、相册、取消）事件监听
     */
    private View.OnClickListener itemsOnClick =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	//弹出框消失
        	alertDialog.dismiss();
            // The dialog is already dismissed above, so each branch only starts its flow; cancel
            // dismisses again and falls through to the empty default.
            switch(v.getId()){
                case R.id.btn_dialog_takephoto://拍照
                	takePhoto();
                    break;
                case R.id.btn_dialog_choosephoto://相册
                	pickPhoto();
                    break;
                case R.id.btn_dialog_cancel://取消
                	alertDialog.dismiss();
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_portrait);
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_set_portrait_title);
        UIInit();
        // A screen recreated while the camera was open gets back the path it writes the photo to.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera path is saved; the gallery path is worked out again on each pick.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * ui初始化
     */
    private void UIInit(){
    	//导航条修改按钮显示
    	navigatorTitle.getEditView().setVisibility(View.VISIBLE);
    	// Turns the title bar's right slot into an image button whose click opens the
    	// picture-source menu.
    	navigatorTitle.setRightImageVisible(View.VISIBLE);
    	navigatorTitle.setRightTextVisible(View.GONE);
    	navigatorTitle.setRightImage(R.drawable.more);
    	//修改按钮事件
        navigatorTitle.setEditOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//获取自定义的弹出框对象
            	alertDialog = new AlertDialog(SetUserPortrait.this, itemsOnClick);
            	//显示弹出框并定位，0x51：AlertDialog底部显示
            	alertDialog.showAtLocation(SetUserPortrait.this.getWindow().getDecorView(),  0x51, 0, 0);
            }
        });

        imageView = (ImageView) findViewById(R.id.iv_setting_portrait_preview);

        // Loads the stored portrait into the preview at a requested size of 500 by 500.
        SaveLoginInfo.getPortraitBitmap(imageView,500,500);

        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetUserPortrait.this.finish();
            }
        });
    }

    /**
     * 压缩图片，并上传
     * @param cameraFilePath 照片路径
     */
    private void uploadPhoto(String cameraFilePath) {
        // A null path skips the upload without any message.
        if (cameraFilePath != null){
            try {
                BitmapFactory.Options factory = new BitmapFactory.Options();
                factory.inJustDecodeBounds = true;
                factory.inPreferredConfig = Bitmap.Config.RGB_565;
                // The first decode, with inJustDecodeBounds set, only fills the size fields. The
                // second decode reuses the same options with no inSampleSize, so it loads the
                // full-size bitmap in RGB_565.
                Bitmap bitmap = BitmapFactory.decodeFile(cameraFilePath, factory);
                factory.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(cameraFilePath, factory);

                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 80, then uses Base64 DEFAULT, which wraps lines every
                // 76 characters, before the text goes into the JSON.
                bitmap.compress(Bitmap.CompressFormat.JPEG,80,baos);
                final String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                // Only the post runs on the worker thread; the decoding and compressing above run
                // on the calling thread, which is onActivityResult's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String urlString = "https://fapiao.example/piaoeda-web/mobile/profile/avatar/upload?token="
                                + SaveLoginInfo.getToken();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("logo",encoded);
                            String requestData = jsonObject.toString();

                            String responseData =  HttpUtils.doPostJson(urlString,requestData);
                            // The request JSON is passed along so that, on success, exactly what
                            // was sent is stored locally.
                            handleResponse(responseData,requestData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                // Any decode or compress failure, including a null bitmap, is only logged, so the
                // user sees no message.
                e.printStackTrace();
            }
        }
    }

    private void handleResponse(String responseData, String requestData) throws JSONException {
        // A null or empty reply shows the service-problem toast. An unparsable reply throws
        // JSONException back to the worker thread, where it is only logged.
        if (responseData == null || "".equals(responseData)){
            ToastUtils.showToast("检测到服务有问题,请稍后重试");
            return;
        }

        JSONObject result = new JSONObject(responseData);
        // Only a "0000" code saves the portrait locally; the server msg is shown whatever the
        // code.
        if ("0000".equals(result.getString("code"))){
            savePortraitLocal(requestData);
        }
        ToastUtils.showToast(result.getString("msg"));
    }

    //保存到本地
    private void savePortraitLocal(String requestData) throws JSONException {
        // Stores the JSON object holding the Base64 "logo" field as the portrait record.
        SaveLoginInfo.setPortrait(new JSONObject(requestData));
    }

    /**
     * 拍照或者选择照片后的结果处理
     *  @param requestCode 请求码
     * @param resultCode 返回码
     * @param data 返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip both branches but still reach the super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
            case REQUEST_PHOTO://拍照得到的图片
            	//------------拍照新图片，替换预览头像
            	//获取bitmap对象
            	Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            	//将bitmap的数据写到文件中
                File cameraFile = new File(mCurrentPhotoPath);
                // Writes the camera's thumbnail bitmap to the temp file at quality 100 so
                // uploadPhoto can read it by path; a write failure is only logged and the upload
                // still goes ahead.
                try {
                	BufferedOutputStream bostream = new BufferedOutputStream(new FileOutputStream(cameraFile));
                	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bostream);
                	bostream.flush();
                	bostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                //显示bitmap
                imageView.setImageBitmap(bitmap);
                
                // Uploads from the path set by createTempFile, which must have run before the
                // camera was started.
                uploadPhoto(mCurrentPhotoPath);
                break;
                
            case REQUEST_GALLARY://相册选取的图片
            	//------------选取照片，替替换预览头像
            	//获取选择照片的地址
            	Uri pictruePath = data.getData();
            	//创建内容解析者,跟内容提供者进行交互的
            	ContentResolver resolver = getContentResolver();
            	//根据内容提供者读取内容
            	InputStream inputStream;
				try {
					inputStream = resolver.openInputStream(pictruePath);
					//解析bitmap之前先获取uri图片的宽和高
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true; //仅解析边界
					options.inPreferredConfig = Bitmap.Config.RGB_565;//设置图片颜色格式.两个字节表示一个像素
					// This decode only reads the size and uses up the stream, so the stream is
					// closed and opened again before the real decode.
					BitmapFactory.decodeStream(inputStream,null,options);
					inputStream.close();
					Point point = ScreenUtils.getWidthAndHeight();
					// Integer division: a 3000-pixel-wide image on a 1080-wide screen gives ratio
					// 2 and sample size 4, decoding at about 750 wide; an image narrower than the
					// screen gives 0, which BitmapFactory treats as 1.
					int widthRatio = options.outWidth/point.x;  //图片的宽/屏幕的宽 = 压缩比例 
					options.inSampleSize = 2 * widthRatio;       //采样率
					options.inJustDecodeBounds = false;
					inputStream = resolver.openInputStream(pictruePath);
					//直接设置给图片
					imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream, null, options));
					inputStream.close();
					//获取当前图片的绝对路径
                    mCurrentPicturePath = FilePathResolver.getPath(this.getBaseContext(), pictruePath);
                    uploadPhoto(mCurrentPicturePath);
                    
				} catch (IOException e) {
					e.printStackTrace();
				}
            	break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
    	//删除拍照产生的临时文件
    	try {
    		// Removes the fixed camera file whenever this instance holds a path, including one
    		// restored after recreation; a failed delete is ignored.
    		if(mCurrentPhotoPath != null){
    			File file = new File(mCurrentPhotoPath);
    			file.delete();
    		}
		} catch (Exception e) {
			
		}
    	super.onDestroy();
    }

    /**
     * 进入相册,获取照片
     */
    private void pickPhoto() {
        // Without read permission the request is made and this call returns;
        // onRequestPermissionsResult calls pickPhoto again once it is granted.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_GALLARY);
            return;
        }
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setType("image/*");
    	startActivityForResult(intent, REQUEST_GALLARY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Either refusal closes the screen.
        if (requestCode==REQUEST_PHOTO) {
            // Each request asks for one permission, so the first result decides: denial shows a
            // toast and finishes, grant retries the same action.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showToast("请打开相机权限");
                finish();
            } else {
                takePhoto();
            }
        }
        if (requestCode==REQUEST_GALLARY) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showToast("请打开存储权限");
                finish();
            } else {
                pickPhoto();
            }
        }
    }

    /**
     * 拍照，获取照片
     */
    private void takePhoto() {
        // Same pattern as pickPhoto: without camera permission it requests it and returns, and the
        // grant handler calls takePhoto again.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_PHOTO);
            return;
        }
        //启动相机
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 确保有相机存在
        if(camera.resolveActivity(getPackageManager())!= null){
            File cameraFile = null;
            try {
                // createTempFile also records mCurrentPhotoPath, which the camera result handler
                // relies on.
                cameraFile = createTempFile();//创建照片文件
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(cameraFile != null){
                Uri cameraUri = Uri.fromFile(cameraFile);//根据照片文件获取其uri
                // The image used later is the thumbnail the result intent carries in its "data"
                // extra.
                startActivityForResult(camera, REQUEST_PHOTO);
            }
        }
    }

    /**
     * 创建临时文件
     */
    public File createTempFile() throws IOException {
    	// Always the same name in the external storage root, so each capture replaces the one
    	// before.
    	File file = new File(Environment.getExternalStorageDirectory(), "tempphoto.jpg");
    	mCurrentPhotoPath = file.getAbsolutePath();
    	return file;
    }
}
