/*
 * Browses external storage one folder at a time, showing its subfolders and PDF files, lets the
 * user tick several PDFs across folders, and uploads them in one multipart POST. renderList clears
 * the list, records the folder in currPath through setPathAndBackBtn, and reads the folder on a
 * MyThreadManager worker. The results are applied only if that folder is still current.
 * pdfFileList holds the ticked files across navigation: refreshFileList reads it to pre-mark rows,
 * item clicks add to or remove from it, and the upload button label shows its size. Back, from the
 * title bar or the hardware key, moves to the parent folder until SD_PATH is reached, then closes.
 * doUploadFile saves the current folder through PdfDirInfo, posts the files, and handleResult
 * reads the JSON reply.
 */
package com.galnovex.einvoice.modules.pdf;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.adapter.PdfListViewAdapter;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.PdfDirInfo;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.PdfListFileItem;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PdfListViewActivity extends AppCompatActivity {

    private static final String TAG = "PdfListViewActivity";
    /**
     * Root path captured when the activity object is built. It is compared with currPath to decide
     * between going to the parent folder and closing.
     */
    private final String SD_PATH = getSDPath().getAbsolutePath();
    private static final int REQUEST_STORAGE_PERMISSION = 202;
    /**
     * A single static OkHttpClient shared by every instance of this activity.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Ticked PDF files, kept while the user moves between folders. It is emptied only by the clear
     * button or a successful upload.
     */
    private List<File> pdfFileList = new ArrayList<>();
    private ListView pdfListView;
    private TextView currDir;
    private Button uploadPDFBtn, clearPDFBtn;
    private NavigatorTitle navigatorTitle;
    private PdfListViewAdapter pdfListViewAdapter;
    /**
     * Folder currently shown. It is set before the worker starts, and the worker's callback
     * compares it by reference.
     */
    private File currPath;
    /**
     * Backing list of the adapter. onCreate replaces the initial list before creating the adapter,
     * and after that it is only changed in place.
     */
    private List<PdfListFileItem> arrayList = new ArrayList<>();

    /**
     * Reply body of the last upload. The worker writes it and the UI callback reads it.
     */
    private String result = "";
    private LinearLayout loading;
    private LinearLayout clearAndUploadBtns;
    private LinearLayout emptyPage;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_list_view);
        initView();
        initState();
        initTitle();
        // The adapter must exist before renderList, because renderList calls notifyDataSetChanged
        // on it at once.
        arrayList = new ArrayList<>();
        pdfListViewAdapter = new PdfListViewAdapter(PdfListViewActivity.this, arrayList);
        pdfListView.setAdapter(pdfListViewAdapter);


        // 设置先显示上次查看的path
        String userPdfPath = PdfDirInfo.getUserPdfPath();
        // An empty saved path means no upload has happened yet, so browsing starts at the storage
        // root. Otherwise it starts in the folder saved by the last upload.
        File renderPath = "".equals(userPdfPath) ? getSDPath() : new File(userPdfPath);
        renderList(renderPath);
    }

    private void initView() {
        currDir = (TextView) findViewById(R.id.curr_dir);
        pdfListView = (ListView) findViewById(R.id.pdfList);
        uploadPDFBtn = ((Button) findViewById(R.id.upload_pdf_btn));
        clearPDFBtn = ((Button) findViewById(R.id.clear_pdf_btn));
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        clearAndUploadBtns = (LinearLayout) findViewById(R.id.clearAndUploadBtns);
        loading = (LinearLayout) findViewById(R.id.loading);
        emptyPage = (LinearLayout) findViewById(R.id.emptyPage);
    }

    private void initTitle() {
        // The right-hand "cancel" text closes the screen. setPathAndBackBtn hides it at the root.
        navigatorTitle.setRightText("取消");
        navigatorTitle.setRightTextVisible(View.VISIBLE);
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setEditOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent folder is found by cutting at the last '/'; for example "/a/b/c"
                // becomes "/a/b". At the root, the screen closes instead.
                String path = currPath.getAbsolutePath();
                if (!SD_PATH.equals(path)) {
                    //获取上级目录
                    String lastPath = path.substring(0, path.lastIndexOf('/'));
                    File lastDir = new File(lastPath);
                    renderList(lastDir);
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule as the title-bar back. Returning true
        // consumes the key, so the activity stays open while inside a subfolder.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            String path = currPath.getAbsolutePath();

            // check to top
            if (!SD_PATH.equals(path)) {
                //获取上级目录
                String lastPath = path.substring(0, path.lastIndexOf('/'));
                File lastDir = new File(lastPath);
                renderList(lastDir);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates the path label, hides the cancel text at the root, and records currPath. This must
     * run before the worker's callback, which checks currPath.
     */
    private void setPathAndBackBtn(File file) {
        String path = file.getAbsolutePath();
        currDir.setText("当前路径：" + path);

        // check to top
        if (SD_PATH.equals(path)) {
            navigatorTitle.setRightTextVisible(View.GONE);
        } else {
            navigatorTitle.setRightTextVisible(View.VISIBLE);
        }

        // change currPath
        currPath = file;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // Only the first result is checked. A cancelled request (no results) counts as
                // denied.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ToastUtils.showToast("请打开相机和存储权限");
                    this.finish();
                } else {
                    // After permission is granted, the starting folder is chosen the same way as
                    // in onCreate.
                    String userPdfPath = PdfDirInfo.getUserPdfPath();
                    File renderPath = "".equals(userPdfPath) ? getSDPath() : new File(userPdfPath);
                    renderList(renderPath);
                }
        }
    }

    private void renderList(File sdcardDir) {

        if (ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }

        // Clears the list at once so the previous folder's rows disappear while the new one loads.
        arrayList.clear();
        pdfListViewAdapter.notifyDataSetChanged();

        setPathAndBackBtn(sdcardDir);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 正常请求数据: read into a list of this task's own; the adapter's list changes only
                // on the UI thread, and only if this folder is still the current one.
                final List<PdfListFileItem> list = readFileList(sdcardDir);

                // 通知更新
                HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                    @Override
                    public void handleMessage() {
                        // This is a reference check: currPath is still the exact File passed to
                        // this call only if no later renderList replaced it. For example, if the
                        // user opens folder A and quickly goes back, A's late results are dropped
                        // here instead of being mixed into the parent's list.
                        if (sdcardDir != currPath) {
                            return;
                        }
                        // A folder with no subfolders and no PDFs ends with an empty list and
                        // shows the empty page.
                        arrayList.addAll(list);
                        if (arrayList != null && arrayList.size() > 0) {
                            successState();
                            pdfListViewAdapter.notifyDataSetChanged();
                        } else {
                            emptyState();
                        }
                    }
                };

                myThreadManager.messageToHandler(handleMessageCallBack);
            }
        };

        myThreadManager.startTask(runnable);
    }

    private void initState() {
        loading.setVisibility(View.VISIBLE);
        emptyPage.setVisibility(View.GONE);
        pdfListView.setVisibility(View.GONE);
        clearAndUploadBtns.setVisibility(View.GONE);
    }

    private void emptyState() {
        emptyPage.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        pdfListView.setVisibility(View.GONE);
        clearAndUploadBtns.setVisibility(View.GONE);
    }

    private void successState() {
        pdfListView.setVisibility(View.VISIBLE);
        clearAndUploadBtns.setVisibility(View.VISIBLE);
        emptyPage.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        // The listeners are set again on each success, replacing the earlier ones.
        setOnItemClickListener();
        setOnClickListener();
    }

    private List<PdfListFileItem> readFileList(File dir) {
        // A null folder falls back to the storage root.
        File sdcardDir = dir == null ? getSDPath() : dir;

        return refreshFileList(sdcardDir.getAbsolutePath());
    }

    //得到SD卡路径
    private File getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        return sdDir;
    }

    //获取目录下的文件夹和PDF文件
    private List<PdfListFileItem> refreshFileList(String strPath) {
        // Builds a fresh list on each call, covering only the direct children without recursion.
        // An unreadable folder, where listFiles gives null, yields an empty list.
        List<PdfListFileItem> list = new ArrayList<>();
        File dir = new File(strPath);
        File[] files = dir.listFiles();

        if (files == null) {
            return list;
        }

        for (File file : files) {
            String fileName = file.getName();

            // Every subfolder is listed, even one that holds no PDFs.
            if (file.isDirectory()) {// 是文件夹或文件
                list.add(new PdfListFileItem(file));
            } else {
                if (fileName.contains(".")) {
                    // Same case-sensitive extension test as a last-dot substring: "x.pdf" is kept,
                    // "x.PDF" is not.
                    String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    if (fileExtension.equals(".pdf")) {
                        // 根据已选文件列表设置是不是已经选过了
                        boolean selected = selSelectedFile(file.getAbsolutePath());
                        PdfListFileItem pdfListFileItem = new PdfListFileItem(file);
                        pdfListFileItem.setSelected(selected);
                        list.add(pdfListFileItem);
                    }
                }
            }
        }
        return list;
    }

    private void isNeedAuth() {

        if (arrayList.size() == 0 && SD_PATH.equals(currPath.getAbsolutePath())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(PdfListViewActivity.this);
            dialog.setTitle("存储权限不可用");
            dialog.setMessage("请允许应用使用存储权限来读取和保存用户数据");

            dialog.setPositiveButton("立即开启",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            goToAppSetting();
                        }
                    });

            dialog.setCancelable(false);
            dialog.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            finish();
                        }
                    });
            dialog.show();
        }
    }

    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void setOnItemClickListener() {
        pdfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PdfListFileItem clickItem = pdfListViewAdapter.getClickItem(position);
                File file = clickItem.getFile();

                // Tapping a folder opens it. Tapping a file changes its selection, and the item's
                // selected flag after setSelectFile decides whether the file is added or removed.
                if (file.isDirectory()) {
                    //当你点的是文件夹的时候，继续获取当前路径下的内容，并更新ListView
                    renderList(file);
                } else {
                    pdfListViewAdapter.setSelectFile(position);

                    if (clickItem.isSelected()) {
                        addFileToList(clickItem.getFile());
                    } else {
                        removeFormList(clickItem.getFile());
                    }
                }
            }
        });
    }

    private void addFileToList(File file) {
        pdfFileList.add(file);
        renderBtnText();
    }

    private void removeFormList(File file) {
        // File.equals compares the path, so a File taken from a later listing still removes the
        // matching entry.
        pdfFileList.remove(file);
        renderBtnText();
    }

    private void renderBtnText() {
        int count = pdfFileList.size();

        if (count > 0) {
            // The label shows the count; for example, three ticked files give "上传（3）".
            uploadPDFBtn.setText("上传（" + count + "）");
        } else {
            uploadPDFBtn.setText("上传");
        }
    }


    /**
     * Linear search by absolute path, run once for each PDF listed in a folder.
     */
    private boolean selSelectedFile(String filePath) {

        int size = pdfFileList.size();

        for (int i = 0; i < size; i++) {
            File file = pdfFileList.get(i);
            if (file.getAbsolutePath().equals(filePath)) {
                return true;
            }
        }

        return false;
    }


    private void setOnClickListener() {
        uploadPDFBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pdfFileList == null || pdfFileList.size() == 0) {
                    ToastUtils.showToast("请选择文件");
                    return;
                }

                doUploadFile();
            }
        });

        clearPDFBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked this does nothing. Otherwise it empties the selection,
                // clears the adapter's marks, and resets the label.
                if (pdfFileList == null || pdfFileList.size() == 0) {
                    return;
                }

                pdfFileList.clear();
                pdfListViewAdapter.clearListFile();
                renderBtnText();
            }
        });
    }

    private void doUploadFile() {

        // The current folder is saved before the upload starts, so the next opening begins here
        // even if the upload fails.
        PdfDirInfo.insertPdfDir(currPath.getAbsolutePath());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 正常请求数据
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);

                // MediaType.parse() 里面是上传的文件类型。
                for (int i = 0; i < pdfFileList.size(); i++) {
                    // Each ticked file becomes its own form part. Every part is named "file", uses
                    // the file's absolute path as its filename, and is sent as
                    // application/octet-stream.
                    File file = pdfFileList.get(i);
                    RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
                    String filename = file.getAbsolutePath();

                    builder.addFormDataPart("file", filename, body);
                }

                RequestBody requestBody = builder.build();

                // The login token from SaveLoginInfo is sent as a query parameter.
                String url = "https://invoice.example/piaoeda-web/mobile/bill/uploadpdf?token=" + SaveLoginInfo.getToken();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();


                try {
                    // A blocking call on the worker thread. The body is read as a string whatever
                    // the HTTP status, then closed.
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                    Log.d("PdfListViewActivity请求结果", result);
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // No reply: an empty result, so handleResult reports the failure instead of
                    // parsing the previous upload's reply.
                    result = "";
                }

                // 通知更新
                HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                    @Override
                    public void handleMessage() {
                        handleResult(result);
                    }
                };

                myThreadManager.messageToHandler(handleMessageCallBack);
            }
        };

        myThreadManager.startTask(runnable);
    }

    /**
     * Expects JSON with string fields "code" and "msg". A code of "0000" shows a success toast,
     * sends the React Native event "EVENT_IMPORT_PDF_REFRESH" with no payload, empties the
     * selection, and closes the screen. Any other code shows msg. An empty result, non-JSON text,
     * or a missing field throws and shows the generic failure toast.
     */
    private void handleResult(String resultString) {
        try {
            JSONObject resultObj = new JSONObject(resultString);
            String code = resultObj.getString("code");
            String msg = resultObj.getString("msg");

            if ("0000".equals(code)) {
                ToastUtils.showToast("导入成功");
                ReactNativeFragment.sendEvent("EVENT_IMPORT_PDF_REFRESH", null);

                pdfFileList.clear();
                renderBtnText();
                finish();
            } else {
                ToastUtils.showToast(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("文件上传失败");
        }
    }
}
