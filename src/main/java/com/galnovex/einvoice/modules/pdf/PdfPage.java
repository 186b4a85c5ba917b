/*
 * Shows a local PDF whose path comes from the launching intent's extras. Depending on a boolean
 * extra, it offers either a share action in the title bar or a bottom button that uploads the same
 * file together with fpdm and fphm. onCreate reads the extras once into fields, and the click
 * listeners read those fields later, so sharing and uploading always act on the path delivered at
 * launch. shareFile turns the path into a URI through FileProvider7, grants it to each app that
 * answers a send intent, and opens a chooser. getMimeType asks MediaMetadataRetriever for a type
 * and falls back to a wildcard.
 */
package com.galnovex.einvoice.modules.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.utils.FileProvider7;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PdfPage extends AppCompatActivity {

    private String path = null;//存放PDF路径
    private PDFView pdfView;
    private Activity context;
    /**
     * fpdm and fphm are only handed on, unchanged, to HttpUtils.uploadFile together with path.
     */
    private String fpdm = null;
    private String fphm = null;
    private String url = null;
    /**
     * false means share mode: the bottom button is hidden and the title bar shows a right-hand
     * share text. true keeps the upload button and sets a scan title instead.
     */
    private boolean isShowBtn = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_pdf_view);
        // The activity is held in a field so the anonymous share listener can pass it to the
        // static shareFile.
        context = this ;
        NavigatorTitle nt_navigator_title= (NavigatorTitle) findViewById(R.id.nt_navigator_title);

        nt_navigator_title.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        pdfView = (PDFView) findViewById(R.id.pdfView);
        Button btn_bottom_down = (Button) findViewById(R.id.btn_bottom_down);
        Bundle bundle = getIntent().getExtras();//得到传过来的bundle

        // Reading the extras and loading the viewer share one catch, so any failure is only
        // printed and the activity stays open. For example, a missing "uri" extra leaves path
        // null, new File(null) throws NullPointerException, and the viewer stays empty.
        try {
            if (bundle != null) {
                path = bundle.getString("uri");
                url = bundle.getString("url");
                fpdm = bundle.getString("fpdm") ;
                fphm = bundle.getString("fphm");
                // Bundle.getBoolean returns false when the key is absent, so share mode is the
                // default.
                isShowBtn = bundle.getBoolean("isShowBtn");

                if(!isShowBtn){
                    btn_bottom_down.setVisibility(View.GONE);
                    nt_navigator_title.setRightText("分享");
                    nt_navigator_title.setRightVisible(View.VISIBLE);
                    //进行分享
                    nt_navigator_title.setEditOnclick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        shareFile(context,path);

                        }
                    });
                }else{
                    nt_navigator_title.setTitle("扫码开票");
                }


                // The PDF is loaded in both modes; only the surrounding controls differ.
                pdfView.fromFile(new File(path))
                        .load();

            } else {
                // finish only schedules closing, so the rest of onCreate, including the upload
                // listener below, still runs.
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_bottom_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The token is read at click time, while path, fpdm and fphm are the values
                    // captured in onCreate. Only IOException is caught here.
                    HttpUtils.uploadFile("https://invoice-service.example/invoice-web/mobile/bill/uploadpdf?token="+ SaveLoginInfo.getToken(),path,fpdm,fphm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 分享PDF文件
     * @param context
     * @param filePath
     */
    public static void shareFile(Context context, String filePath) {

        // Only an empty string is rejected here, with a "file does not exist" toast.
        if(!"".equals(filePath)){

            // The URI comes from FileProvider7, so the receiving app opens the file through that
            // URI rather than the raw path.
            Uri uri = FileProvider7.getUriForFile(context, new File(filePath));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            final List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Each package that resolves a send intent gets both read and write access to the URI
            // before the chooser opens.
            for(ResolveInfo resolveInfo: resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                //给URI赋予权限
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            //指定发送内容的类型
            shareIntent.setType("application/pdf");

            // setFlags replaces all earlier flags, so the read grant must be added afterwards.
            // NEW_TASK lets this start from any Context, not only an Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try{
                // If no app can take the share, ActivityNotFoundException is turned into a toast
                // instead of a crash.
                context.startActivity(Intent.createChooser(shareIntent, "分享到"));
            }catch (android.content.ActivityNotFoundException ex){
                ToastUtils.showToast("没有应用可执行此操作");
            }
        }else{
            ToastUtils.showToast("文件不存在");
        }

    }

    /**
     * 根据文件路径获取文件的mime格式
     *
     * @param filePath
     * @return
     */
    private static String getMimeType(String filePath) {

        // The wildcard is the fallback result for a null path and for every caught failure.
        String mime = "*/*";

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (filePath != null) {
            try {

                retriever.setDataSource(filePath);
                mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);


            } catch (IllegalStateException e) {
                return mime;
            } catch (IllegalArgumentException e) {
                return mime;
            } catch (RuntimeException e) {
                return mime;
            }
        }

        return mime;
    }

}
