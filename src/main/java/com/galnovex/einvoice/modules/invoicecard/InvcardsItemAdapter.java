/*
 * Adapts the caller's list of invoice cards into rows showing company name, tax number and a type
 * icon. The list is held by reference, so rows reflect the caller's changes once
 * notifyDataSetChanged is called. Each row view keeps a ViewHolder in its tag, so recycled rows
 * skip the lookups.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.entity.InvoiceCardTypeEnum;
import com.galnovex.einvoice.entity.Invoicecard;

import java.util.ArrayList;

public class InvcardsItemAdapter extends BaseAdapter {
    private final Object mLock = new Object();
    private Context context;

    private LayoutInflater inflater;
    private ArrayList<Invoicecard> itemList;

    public InvcardsItemAdapter(Context context, ArrayList<Invoicecard> list) {
        itemList = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows no rows instead of failing.
        return itemList == null ? 0 : itemList.size();
    }


    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        //如果是复用就拿不为空的convertView，否则没有的话位空
        if (convertView == null) {
            // A new row is inflated only when there is none to reuse. The ViewHolder constructor
            // stores itself as the view's tag, so the getTag below finds a holder on both paths.
            convertView = View.inflate(context, R.layout.inv_card_item, null);
            //获取到的控件容器
            holder = new ViewHolder(convertView);
        }
        //取出控件
        holder = (ViewHolder) convertView.getTag();
        Invoicecard item = (Invoicecard) getItem(position);
        holder.tv_name.setText(item.getCorpName());
        holder.tv_taxNo.setText(item.getTaxPayerNo());
        // ImageType turns the card's type string into a drawable resource.
        holder.iv_icon.setImageResource(new ImageType(item.getType()).getImage());
        return convertView;
    }

    private class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_taxNo;

        public ViewHolder(View view) {
            iv_icon = view.findViewById(R.id.iv_invoice_card_image);
            tv_name = view.findViewById(R.id.tv_invoice_card_item_name);
            tv_taxNo = view.findViewById(R.id.tv_invoice_card_item_tax_number);
            view.setTag(this);
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    //用于设置图标
    private class ImageType {
        private String cardType;

        public ImageType(String type) {
            this.cardType = type;
        }

        public int getImage() {
            // Null and the CORP index give the enterprise icon, PERSONEL gives individual and
            // GOVERTMENT gives organ. Any other value keeps the enterprise default.
            int resource = R.drawable.text_enterprise;
            if (this.cardType == null || this.cardType.equals(InvoiceCardTypeEnum.CORP.getIndex())) {
                resource = R.drawable.text_enterprise;
            } else if (this.cardType.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {
                resource = R.drawable.text_individual;
            } else if (this.cardType.equals(InvoiceCardTypeEnum.GOVERTMENT.getIndex())) {
                resource = R.drawable.text_organ;
            }
            return resource;
        }
    }

}
