/*
 * Lists the signed-in user's invoice cards in a swipeable list, with edit and delete in the swipe
 * menu. The list is fetched when the view is created and again on every resume, through
 * MyThreadManager.startTask. Results are applied on the UI side through messageToHandler. The
 * adapter holds the same invoicecardList object, so the list is changed in place and then
 * notifyDataSetChanged is called. Tapping delete records the row in mposition and opens a confirm
 * dialog. A positive answer calls deleteItem, which sends a DELETE and, on success, removes the
 * row by its primary key.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.NoticeDialogFragment;
import com.galnovex.einvoice.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class InvcardsFragment extends Fragment {
    private final static String TAG = "InvcardsFragment";
    /**
     * Static, so it is shared by all instances; the last onCreateView to run wins. The item and
     * edit handlers start activities from it.
     */
    private static Context context;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    // item数据
    private ArrayList<Invoicecard> invoicecardList = null;
    private InvcardsItemAdapter invcardsItemAdapter;
    private SwipeMenuListView listView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Row chosen for deletion. It is set when the delete menu item is tapped and read when the
     * dialog is confirmed.
     */
    private int mposition;

    /**
     * Only the positive button deletes. The negative button just logs, leaving the list untouched.
     */
    private NoticeDialogFragment.NoticeDialogListener noticeDialogListener = new NoticeDialogFragment.NoticeDialogListener() {

        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            Log.d(TAG, "删除成功");
            deleteItem(mposition);
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            Log.d(TAG, "取消成功");

        }
    };

    public InvcardsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InvcardsFragment.
     */
    public static InvcardsFragment newInstance(String param1, String param2) {
        // The arguments survive fragment re-creation and are read back in onCreate.
        InvcardsFragment fragment = new InvcardsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the bare constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_invcards, container, false);
        listView = (SwipeMenuListView) view.findViewById(R.id.listView);

        // 初始化
        invoicecardList = new ArrayList<>();

        // 发票名片适配器
        invcardsItemAdapter = new InvcardsItemAdapter(getActivity(), invoicecardList);
        // The adapter keeps this exact list object. Every later change is made in place (clear,
        // addAll, remove) so the adapter sees it; assigning a new list to the field would cut that
        // link.
        listView.setAdapter(invcardsItemAdapter);

        // 获取发票名片的列表
        fetchInvoiceCardList();

        // 定义左滑菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            // Items are added in order, so edit is menu index 0 and delete is index 1. This must
            // match the switch in onMenuItemClick.
            @Override
            public void create(SwipeMenu menu) {
                // 编辑按钮
                SwipeMenuItem editMenuItem = new SwipeMenuItem(getActivity());
                editMenuItem.setBackground(R.color.transparent);
                editMenuItem.setWidth(150);
                editMenuItem.setIcon(R.drawable.edit);
                menu.addMenuItem(editMenuItem);

                // 删除按钮
                SwipeMenuItem deleteMenuItem = new SwipeMenuItem(getActivity());
                deleteMenuItem.setBackground(R.color.transparent);
                deleteMenuItem.setWidth(150);
                deleteMenuItem.setIcon(R.drawable.delete);
                menu.addMenuItem(deleteMenuItem);
            }
        };
        // 设置创建者
        listView.setMenuCreator(creator);

        // 点击发票名片
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "点击店家");
                // The position indexes invoicecardList directly, so list and adapter order must
                // match. The card is passed to the detail screen as a Serializable extra.
                Invoicecard invoicecard = invoicecardList.get(position);
                Intent intent = new Intent(context, InvoiceCardDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("invoicecard", invoicecard);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // 左划菜单点击事件
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // 编辑
                        Log.i(TAG, "第一个菜单");
                        editItem(position);
                        break;
                    case 1:
                        // 删除
                        Log.i(TAG, "第二个菜单");
                        // Setting mposition right after show() is enough, because the dialog's
                        // buttons can only be pressed later on the same UI thread.
                        showNoticeDialog();
                        mposition = position;
                        break;
                }
                return false;
            }
        });
        // Only a left swipe opens the menu.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);//设置滑动的方向（左或右）是否显示菜单
        return view;
    }

    /**
     * 编辑发票名片
     */
    private void editItem(int position) {
        Invoicecard invoicecard = invoicecardList.get(position);
        Intent intent = new Intent(context, InvoiceCardEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("invoicecard", invoicecard);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 删除发票名片
     */
    private void deleteItem(final int position) {
        // The primary key is read here on the UI thread, so the background request and the later
        // removal use the key, not a position that may have shifted.
        final int invCardPk = invoicecardList.get(position).getInvCardPk();
        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                String urlRes = "https://api.example".concat("/piaoeda-web/mobile/invcard/")
                        .concat(String.valueOf(invCardPk)).concat("?token=").concat(SaveLoginInfo.getToken());
                // A failed request or unreadable reply ends in the catch below. The list is then
                // left as it was, with no toast.
                String result = HttpUtils.doDelete(urlRes);
                try {
                    final CommonResponse resp = CommonResponse.getCommonResponse(result);
                    if ("0000".equals(resp.getCode())) {
                        HandleMessageCallBack runnable = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                // The row is found again by its primary key, since the list may
                                // have been refetched or shrunk before the server reports success.
                                for (int i = 0; i < invoicecardList.size(); i++) {
                                    if (invoicecardList.get(i).getInvCardPk() == invCardPk) {
                                        invoicecardList.remove(i);
                                        invcardsItemAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        };
                        myThreadManager.messageToHandler(runnable);
                    }
                    // Shows the server's message whichever code came back, so the user sees both
                    // success and failure replies.
                    ToastUtils.showToast(resp.getMsg());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(deleteRunnable);
    }

    /**
     * 请求网络，抓取数据
     */
    private void fetchInvoiceCardList() {
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                String urlRes = "https://api.example".concat("/piaoeda-web/mobile/invcards?token=")
                        .concat(SaveLoginInfo.getToken());
                String result = HttpUtils.doGetString(urlRes);
                try {
                    final CommonResponse resp = CommonResponse.getCommonResponse(result);
                    if ("0000".equals(resp.getCode())) {
                        // 解析返回的名片列表
                        Gson gson = new Gson();
                        // The data field must be a JSON string holding an array of cards. Anything
                        // else throws and is caught below, leaving the list unchanged.
                        List<Invoicecard> list = gson.fromJson((String) resp.getDatas(), new TypeToken<List<Invoicecard>>() {
                        }.getType());
                        // A null reply leaves the current entries in place; an empty one empties
                        // the list. The list the adapter reads is changed only on the UI thread.
                        if (null != list) {
                            HandleMessageCallBack runnable = new HandleMessageCallBack() {
                                @Override
                                public void handleMessage() {
                                    // Clearing and then adding in place keeps the adapter's
                                    // reference valid and drops any rows the server no longer
                                    // returns.
                                    invoicecardList.clear();
                                    invoicecardList.addAll(list);
                                    invcardsItemAdapter.notifyDataSetChanged();
                                }
                            };
                            myThreadManager.messageToHandler(runnable);
                        }
                    } else {
                        Log.d(TAG, "run: 获取发票名片列表失败:" + resp.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(searchRunnable);
    }



    @Override
    public void onResume() {
        // Refetching on resume picks up changes made in the edit or detail screens. On first
        // display this runs in addition to the fetch in onCreateView.
        fetchInvoiceCardList();
        super.onResume();
    }



    /**
     *  弹出对话框确认操作
     */
    public void showNoticeDialog() {
        // Create an instance of the dialog fragment and show it
        NoticeDialogFragment dialog = new NoticeDialogFragment();
        // The listener must be set before show(), since the dialog reports both buttons through
        // it.
        dialog.setNoticeDialogListener(noticeDialogListener);
        dialog.show(getFragmentManager(), "NoticeDialogFragment");
    }
}
