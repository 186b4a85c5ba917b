/*
 * Camera fragment that shows a live preview, captures a photo on request and keeps it as a Bitmap
 * for the host page to fetch. onCreateView links the view to the shared CameraManager and its OCR
 * center rect, then hands the manager to the scanner overlay. A capture returns as JPEG through
 * the listener, is decoded asynchronously, stops the preview and is kept for outPutImage;
 * initPageState restarts the preview for another shot.
 */
package com.galnovex.einvoice.modules.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.galnovex.einvoice.R;

/**
 * 拍照识别
 */
public class CaptureCheckFragment extends Fragment {

    private CameraManager mCameraManager;
    private CameraView camera;
    private AutoScannerView autoScannerView;
    private Bitmap picBitmap = null;
    private ImageView imageView = null;

	public CaptureCheckFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null parent means layout_ attributes on the layout's root element are ignored.
		View root = inflater.inflate(R.layout.fragment_capture_check, null);
		
        imageView = (ImageView) root.findViewById(R.id.preview_image);
        
        //拿到相机实例并设置预览
        mCameraManager = CameraManager.getInstance();
        camera = (CameraView)root.findViewById(R.id.camera_cv);
        autoScannerView = (AutoScannerView)root.findViewById(R.id.autoScannerView);
        
        mCameraManager.setCamera(camera);
         //设置返回监听                              
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
            	CaptureCheckFragment.this.onPicture(jpeg);
            }
        });
        // The rect is stored before the manager is handed to the overlay, so the manager already
        // holds it when passed on.
        Rect makeScreenRect = 
                mCameraManager.createCenterScreenRect();

        mCameraManager.setCenterRect(makeScreenRect);
        autoScannerView.setCameraManager(mCameraManager);

		return root;
	}

    private void onPicture(byte[] jpeg) {
        showImage(jpeg);
    }

    private void showImage(byte[] jpeg) {
        if (jpeg == null) return;
        // The decode finishes later in the callback, so until then outPutImage returns the
        // previous value, which is null after initPageState.
        CameraUtils.decodeBitmap(jpeg, 4600, 3456, new CameraUtils.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                //停止预览并保存拍摄图片
                camera.stop();
                picBitmap = bitmap;
            }
        });
    }
    //预拍摄前初始化首页布局
    public void initPageState() {
        // Needs onCreateView to have run, since camera is set there; clearing picBitmap makes
        // outPutImage return null until the next capture is decoded.
        camera.start();
        camera.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        picBitmap = null;
	}

    public void hideTips(){
        autoScannerView.hideTips();
    }
    
    public void visibleTips(){
        autoScannerView.visibleTips();
    }
    
    //接口：拍照后主页面调用获取相机图片
    public Bitmap outPutImage(){
        return picBitmap;
    }
    
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
    public void capturePhoto() {
        // The JPEG comes back through the listener added in onCreateView, not as a return value.
        camera.capturePicture();
    }

    @Override
    public void onResume() {
        super.onResume();
        camera.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        camera.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        camera.destroy();
        // The manager outlives this screen, so it must not keep the destroyed camera view.
        mCameraManager.setCamera(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // valid starts true and is ANDed with each result, so {GRANTED, DENIED} gives false while
        // an empty array, as in a cancelled request, leaves it true; requestCode is not checked.
        boolean valid = true;
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // The isStarted check avoids a second start when onResume has already started the preview.
        if (valid && !camera.isStarted()) {
            camera.start();
        }
    }
}
