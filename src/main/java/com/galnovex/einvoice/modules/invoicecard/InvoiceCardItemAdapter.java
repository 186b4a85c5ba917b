/*
 * Shows invoice cards as list rows, each an InvoiceCardItem bound to one Invoicecard from a list
 * that the caller owns and keeps mutating. Each row shows a label image picked from the card's
 * type and gets three callbacks: edit and body-click open other screens with the card attached,
 * and delete removes it on the server. The delete request runs as a MyThreadManager task, and a
 * success posts a message to that manager's handler. The message's callback then removes the card
 * from the same list this adapter reads and refreshes the rows.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.InvoiceCardItem;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.InvoiceCardTypeEnum;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.interfaces.ICallBack;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCardItemAdapter extends BaseAdapter {

    /**
     * Used to create row views and to start the edit and detail activities from the row callbacks.
     */
    private Context context;
    /**
     * Held by reference, not copied, so changes the owner makes to its list show up in getCount
     * and getView once the adapter is notified.
     */
    private ArrayList<Invoicecard> itemList;
    private LayoutInflater inflater;
    /**
     * Guards only the bulk clear and add below; the delete callback and the fragment change the
     * list without taking it.
     */
    private final Object mLock = new Object();

    public InvoiceCardItemAdapter (Context context, ArrayList<Invoicecard> itemList) {
        this.itemList = itemList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Empties the shared list and then notifies, so the list view redraws with zero rows.
     */
    public void clearAll () {
        synchronized (mLock) { itemList.clear(); }
        notifyDataSetChanged();
    }
    /**
     * Appends in the collection's iteration order after any existing cards; duplicates are not
     * filtered out.
     */
    public void addAll (@NonNull Collection<Invoicecard> collection) {
        synchronized (mLock) { itemList.addAll(collection); }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvoiceCardItem invoiceCardItem = null;
        // A new row stores itself as its own tag, so a recycled convertView gives the same
        // InvoiceCardItem back through getTag.
        if (convertView == null) {
            invoiceCardItem = new InvoiceCardItem(context);
            invoiceCardItem.setTag(invoiceCardItem);
        } else {
           invoiceCardItem = (InvoiceCardItem)convertView.getTag();
        }

        Invoicecard invoicecard = (Invoicecard) getItem(position);

        invoiceCardItem.setName(invoicecard.getCorpName());
        invoiceCardItem.setTaxNumber(invoicecard.getTaxPayerNo());
        invoiceCardItem.setImage(new ImageType(invoicecard.getType()).getImage());

        // Callbacks are rebuilt on every bind, so a recycled row acts on the card now shown and
        // not on the one it showed before.
        invoiceCardItem.setOnclickEvent(new EditCallback(context, invoicecard), new DeleteCallback(context, invoicecard, itemList, position));
        invoiceCardItem.setBodyOnclickListener(new ItemClickCallback(context, invoicecard));
        invoiceCardItem.setOntouch();

        return invoiceCardItem;
    }

    // Maps the card type to its label drawable; unknown or missing types fall back to enterprise.
    private class ImageType {
        private String cardType;

        public ImageType (String type) {
            this.cardType = type;
        }
        public int getImage () {
            int imgId;
            // The null check comes first so equals is never called on null; a null type and a CORP
            // type both pick the enterprise label.
            if (cardType == null || cardType.equals(InvoiceCardTypeEnum.CORP.getIndex())) {
                imgId = R.drawable.text_enterprise;
            } else if (cardType.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {
                imgId = R.drawable.text_individual;
            } else if (cardType.equals(InvoiceCardTypeEnum.GOVERTMENT.getIndex())) {
                imgId = R.drawable.text_organ;
            } else {
                imgId = R.drawable.text_enterprise;
            }
            return imgId;
        }
    }

    /**
     * Deletes the card on the server from a worker task. On success it removes the row that still
     * holds this card's primary key.
     */
    private class DeleteCallback implements ICallBack {
        private Context context;
        private Invoicecard invoicecard;
        private ArrayList<Invoicecard> itemList;
        private int position;

        public DeleteCallback(Context context, Invoicecard invoicecard, ArrayList<Invoicecard> itemList, int position) {
            this.context = context;
            this.invoicecard = invoicecard;
            this.itemList = itemList;
            this.position = position;
        }

        @Override
        public void call () {
            // The key is read once into a final local, so the worker task and the later handler
            // callback match against the same value.
            final int invCardPk = invoicecard.getInvCardPk();
            Runnable deleteRunnable = new Runnable() {
                @Override
                public void run() {

                    // Blocking DELETE on the worker thread, with the card key in the path and the
                    // login token as a query parameter.
                    String resp = HttpUtils.doDelete("https://api.einvoice.example".concat("/piaoeda-web/mobile/invcard/").concat(String.valueOf(invCardPk)).concat("?token=").concat(SaveLoginInfo.getToken()));
                    try {
                        // A response that is not JSON or lacks "code" or "msg" throws
                        // JSONException, which is caught below: nothing is removed and no toast is
                        // shown.
                        JSONObject jsonObject = new JSONObject(resp);
                        String code = jsonObject.getString("code");
                        String msg = jsonObject.getString("msg");

                        // Only the code "0000" posts the removal; putting the literal first keeps
                        // a null code from throwing.
                        if ("0000".equals(code)) {
                            // The list is updated on the main thread through the shared handler.
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // The removal travels as a HandleMessageCallBack stored under the
                            // "callBack" key of the message's data bundle.
                            bundle.putSerializable("callBack", new HandleMessageCallBack() {
                                @Override
                                public void handleMessage() {
                                    // The row is found again by its primary key, since the list
                                    // may have changed since this row was bound.
                                    for (int i = 0; i < itemList.size(); i++) {
                                        if (itemList.get(i).getInvCardPk() == invCardPk) {
                                            itemList.remove(i);
                                            InvoiceCardItemAdapter.this.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            });

                            message.setData(bundle);
                            // Setting the target is what lets sendToTarget deliver the message to
                            // the manager's handler.
                            message.setTarget(MyThreadManager.getInstance().getHandler());
                            message.sendToTarget();
                        }

                        // The server's msg is shown for success and failure codes alike.
                        ToastUtils.showToast(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };

            MyThreadManager myThreadManager = MyThreadManager.getInstance();
            myThreadManager.startTask(deleteRunnable);
        }
    }

    /**
     * Opens InvoiceCardEditActivity with the whole card serialized under the "invoicecard" extra.
     */
    private class EditCallback implements ICallBack  {
        private Context context;
        private Invoicecard invoicecard;
        public EditCallback (Context context, Invoicecard invoicecard) {
            this.context = context;
            this.invoicecard = invoicecard;
        }

        @Override
        public void call() {
            Intent intent = new Intent(context, InvoiceCardEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("invoicecard", this.invoicecard);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Opens InvoiceCardDetailActivity, using the same "invoicecard" extra key as the edit screen.
     */
    private class ItemClickCallback implements ICallBack {
        private Context context;
        private Invoicecard invoicecard;

        public ItemClickCallback (Context context, Invoicecard invoicecard) {
            this.context = context;
            this.invoicecard = invoicecard;
        }

        @Override
        public void call () {
            Intent intent = new Intent(context, InvoiceCardDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("invoicecard", this.invoicecard);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
