/*
 * Shows the logged-in user's invoice cards in a MyListView backed by InvoiceCardItemAdapter.
 * onCreateView builds the view with an empty list that it shares with the adapter, then loads the
 * cards. onResume loads them again, so the server is asked for the list at creation and on each
 * later resume. Each load runs as a MyThreadManager worker task. On success it hands a callback to
 * the manager, which replaces the list's contents and notifies the adapter.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.MyListView;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;

import java.util.ArrayList;
import java.util.List;

public class InvoiceCardPageFragment extends Fragment {

    private View rootView;
    private MyListView listView;
    private InvoiceCardItemAdapter invoiceCardItemAdapter;
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();
    /**
     * Stays null until onCreateView runs; because the adapter keeps this same instance, reloads
     * must change its contents rather than assign a new list.
     */
    private ArrayList<Invoicecard> invoicecardList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invoicepage_fragement, container, false);

        listView = (MyListView) rootView.findViewById(R.id.lv_invoice_page);
        invoicecardList = new ArrayList<>();
        invoiceCardItemAdapter = new InvoiceCardItemAdapter(getActivity(), invoicecardList);
        listView.setAdapter(invoiceCardItemAdapter);

        fetchInvoiceCardList ();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again each time the fragment resumes, so the rows match the server's current list.
        fetchInvoiceCardList();
    }

    private void fetchInvoiceCardList () {
        Runnable fecthDataRunnable = new Runnable() {
            @Override
            public void run() {

                // Blocking GET on the worker thread, with the login token as a query parameter.
                String resp = HttpUtils.doGetString("https://api.einvoice.example".concat("/piaoeda-web/mobile/invcards?token=").concat(SaveLoginInfo.getToken()));

                try {

                    // Any failure from here on, including the cast of the data to String, is
                    // caught and only printed below.
                    CommonResponse response = CommonResponse.getCommonResponse(resp);
                    if ("0000".equals(response.getCode())) {

                        Gson gson = new Gson();
                        // The data must be a JSON array in string form; Gson returns null for a
                        // null or empty string, which leaves the list untouched.
                        List<Invoicecard> respInvoicecardList = gson.fromJson((String)response.getDatas(), new TypeToken<List<Invoicecard>>(){}.getType());
                        // A null result leaves the current list as it was; an empty one empties it.
                        if (respInvoicecardList != null) {
                            // The list is replaced together with the adapter notification, on the
                            // UI thread through messageToHandler.
                            HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                                @Override
                                public void handleMessage() {
                                    // Clearing and refilling happen in one callback, so the
                                    // adapter is notified only once the list is complete.
                                    invoicecardList.clear();
                                    invoicecardList.addAll(respInvoicecardList);
                                    invoiceCardItemAdapter.notifyDataSetChanged();
                                }
                            };
                            myThreadManager.messageToHandler(handleMessageCallBack);
                        }

                    } else {
                        // A non-success code is only logged; the rows already shown stay in place.
                        Log.d("ReactNative", "run: 获取发票名片列表失败:" + response.getMsg());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        myThreadManager.startTask(fecthDataRunnable);
    }
}
