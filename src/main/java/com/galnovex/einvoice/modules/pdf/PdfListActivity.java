/*
 * Finds every PDF file anywhere under external storage, lets the user pick one, and returns its
 * path to the caller as the activity result. onCreate sets up the views and calls renderList.
 * renderList first requests storage permission if needed. It then either loads the list from the
 * ACache entry "pdf_file_path_list" (stored as JSON) or scans storage recursively on a
 * MyThreadManager worker, and a callback then updates the views. arrayList is the shared state: it
 * backs the adapter, is filled by the cache or the scan, is cleared by initState, and is written
 * back to the cache after a fresh scan or after a vanished file is removed. isLoading blocks the
 * refresh button and controls the delayed "still searching" toast.
 */
package com.galnovex.einvoice.modules.pdf;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.adapter.PdfItemAdapter;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.entity.PdfFileItem;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.ACache;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfListActivity extends AppCompatActivity {

    private static final String TAG = "PdfListActivity";
    /**
     * Backing list of the adapter. It is only changed in place (clear, addAll, add, remove), so
     * every adapter built in renderList keeps seeing the same object.
     */
    private ArrayList<PdfFileItem> arrayList = new ArrayList<PdfFileItem>();
    private ListView pdfListView;
    private Button uploadPDFBtn;
    private NavigatorTitle navigatorTitle;
    private PdfItemAdapter pdfItemAdapter;
    /**
     * The row last tapped. It stays null until the first tap, and the upload button refuses to
     * continue while it is null.
     */
    private PdfFileItem selectedPdfFileItem;
    /**
     * Request code that onRequestPermissionsResult matches to know the storage request came from
     * renderList.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 201;
    private LinearLayout loading;
    private LinearLayout emptyPage;
    /**
     * Set true by initState and false by successState or emptyState. While it is true, refresh
     * clicks are ignored and the five-second toast is shown.
     */
    private boolean isLoading;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();
    private ACache mCache;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_list);
        mCache = ACache.get(PdfListActivity.this);
        gson = new Gson();

        // initView must run first, because every later step uses the view fields. initState must
        // run before renderList so the loading panel is visible and arrayList is empty when
        // results arrive.
        initView();
        initState();
        initTitle();
        renderList();
        setOnItemClickListener();
        setOnClickListener();
    }

    /**
     * Schedules a one-shot check 5000 ms later on a Handler created on the calling thread. If the
     * scan is still running by then, it shows a "searching, please wait" toast. It is only called
     * for a fresh scan, not for a cache hit.
     */
    private void initHandler() {
        Handler handler =
                new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isLoading) {
                    ToastUtils.showToast("全力检索中，请稍后");
                }
            }
        }, 5000);//延迟5秒
    }

    private void initView() {
        pdfListView = (ListView) findViewById(R.id.pdfList);
        uploadPDFBtn = ((Button) findViewById(R.id.uploadPDFBtn));
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        loading = (LinearLayout) findViewById(R.id.loading);
        emptyPage = (LinearLayout) findViewById(R.id.emptyPage);
    }

    private void initTitle() {
        navigatorTitle.setRightText("刷新");
        navigatorTitle.setRightTextVisible(View.VISIBLE);
        navigatorTitle.setRightVisible(View.VISIBLE);
        // Refresh: initState clears arrayList and shows the loading panel. The cache entry is then
        // dropped so renderList rescans instead of returning the stored list at once.
        navigatorTitle.setEditOnclick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoading) {
                    return;
                }

                initState();
                mCache.remove("pdf_file_path_list");
                renderList();
            }
        });
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                // Only the first result (read storage) is checked; if it is denied, or the
                // request was cancelled (no results), the screen closes.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ToastUtils.showToast("请打开相机和存储权限");
                    this.finish();
                } else {
                    renderList();
                }
                break;
        }
    }

    private void renderList() {

        // Permission is requested only when neither read nor write storage is granted. The result
        // comes back through onRequestPermissionsResult, which calls renderList again.
        if (ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }

        // A new adapter is created on every call, but it always wraps the same arrayList.
        pdfItemAdapter = new PdfItemAdapter(PdfListActivity.this, arrayList);
        pdfListView.setAdapter(pdfItemAdapter);

        // 找缓存
        String pdfFileList = mCache.getAsString("pdf_file_path_list");
        // Cache hit: the JSON is turned back into List<PdfFileItem> through a TypeToken.
        // successState(true) is used so the list just read is not written back to the cache. A
        // null or empty string counts as a miss and falls through to a scan.
        if (null != pdfFileList && pdfFileList.length() > 0) {
            List<PdfFileItem> cachedItems = gson.fromJson(pdfFileList, new TypeToken<List<PdfFileItem>>() {
            }.getType());

            arrayList.clear();
            arrayList.addAll(cachedItems);

            successState(true);
            pdfItemAdapter.notifyDataSetChanged();
            return;
        }

        // Cache miss: start the delayed toast timer, then scan storage off the calling thread.
        initHandler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 正常请求数据: refreshFileList fills arrayList in place, so the field stays the
                // adapter's list even when the result is null.
                readFileList();
                // 通知更新
                HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                    @Override
                    public void handleMessage() {
                        // No mounted storage, an unreadable root, or no PDFs found all end here
                        // with an empty list, which shows the empty page.
                        if (arrayList != null && arrayList.size() > 0) {
                            successState(false);
                            pdfItemAdapter.notifyDataSetChanged();
                        } else {
                            emptyState();
                        }
                    }
                };

                // Hands the callback to MyThreadManager so the views are updated from its handler
                // rather than from the worker.
                myThreadManager.messageToHandler(handleMessageCallBack);
            }
        };

        myThreadManager.startTask(runnable);
    }

    private void initState() {
        isLoading = true;
        loading.setVisibility(View.VISIBLE);
        emptyPage.setVisibility(View.GONE);
        pdfListView.setVisibility(View.GONE);
        uploadPDFBtn.setVisibility(View.GONE);
        arrayList.clear();
    }

    private void emptyState() {
        isLoading = false;
        emptyPage.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        pdfListView.setVisibility(View.GONE);
        uploadPDFBtn.setVisibility(View.GONE);

    }

    /**
     * Shows the list and the upload button. The cache is written only when the list came from a
     * fresh scan.
     */
    private void successState(boolean isCache) {
        isLoading = false;
        pdfListView.setVisibility(View.VISIBLE);
        uploadPDFBtn.setVisibility(View.VISIBLE);
        emptyPage.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);

        // 文件提到缓存中
        if (isCache == false) {
            setCache();
        }
    }

    private void setCache() {

        // Stores arrayList as JSON for 60*60*24*7 = 604800, a week counted in seconds. Within that
        // time, renderList shows this list without rescanning.
        mCache.put("pdf_file_path_list", gson.toJson(arrayList), 60 * 60 * 24 * 7);
    }

    /**
     * Returns null when no storage is mounted. The caller ignores the return value anyway, because
     * results land in arrayList.
     */
    private ArrayList readFileList() {

        File sdcardDir = getSDPath();

        if (sdcardDir == null) {
            return null;
        }

        return refreshFileList(sdcardDir.getAbsolutePath());
    }

    //得到SD卡路径
    private File getSDPath() {
        // Returns the storage root only when the state is exactly MEDIA_MOUNTED. Any other state,
        // such as read-only or removed, gives null.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        return sdDir;
    }

    //遍历获取目录下所有PDF文件
    private ArrayList refreshFileList(String strPath) {
        // Depth-first walk. Each subfolder is handled by a recursive call whose return value is
        // ignored, because every level adds straight into arrayList.
        File dir = new File(strPath);
        File[] files = dir.listFiles();

        // listFiles gives null for an unreadable folder or a non-directory. Only that folder is
        // skipped, and the parent loop goes on with its siblings.
        if (files == null)
            return null;
        for (File file : files) {
            if (file.isDirectory()) {// 是文件夹或文件
                refreshFileList(file.getAbsolutePath());
            } else {
                String fileName = file.getName();
                if (fileName.contains(".")) {
                    // The extension is taken from the last dot and compared case-sensitively. For
                    // example, "a.b.pdf" gives ".pdf" and is kept, while "SCAN.PDF" gives ".PDF"
                    // and is skipped.
                    String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    if (fileExtension.equals(".pdf")) {
                        arrayList.add(new PdfFileItem(file));
                    }
                }
            }
        }
        return arrayList;
    }

    private void setOnItemClickListener() {
        pdfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter marks the row visually, and the item is kept for the upload button.
                pdfItemAdapter.select(position);
                setSelectedPdfFileItem(pdfItemAdapter.getItem(position));
            }
        });
    }

    private void setOnClickListener() {
        uploadPDFBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local variable shadows the field but holds the same value.
                PdfFileItem selectedPdfFileItem = getSelectedPdfFileItem();

                if (selectedPdfFileItem == null) {
                    ToastUtils.showToast("请选择文件");
                    return;
                }

                String filePath = getSelectedPdfFileItem().getSrcPath();

                File file = new File(filePath);

                // The file was deleted after the list was built, which can happen when the list
                // came from the cache. The entry is removed and the cache rewritten so the file
                // does not come back on the next visit, and the user must pick again.
                if (!file.exists()) {
                    arrayList.remove(selectedPdfFileItem);
                    setCache();
                    pdfItemAdapter.notifyDataSetChanged();
                    ToastUtils.showToast("文件已被移除，请重新选择");
                    return;
                }

                // The caller receives RESULT_OK with the path. Pressing back or finishing without
                // this step returns no result data.
                Intent intent = new Intent();
                intent.putExtra("filePath", filePath);
                // The caller reads the path from the "filePath" extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public PdfFileItem getSelectedPdfFileItem() {
        return selectedPdfFileItem;
    }

    public void setSelectedPdfFileItem(PdfFileItem selectedPdfFileItem) {
        this.selectedPdfFileItem = selectedPdfFileItem;
    }
}
