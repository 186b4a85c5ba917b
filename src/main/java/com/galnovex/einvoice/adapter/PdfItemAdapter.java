/*
 * Backs a single-choice list of found PDF files, each row showing the file name, its absolute path
 * and a check icon. select stores the chosen item and asks for a redraw, and getView compares each
 * row's item with the stored one, so one row is checked, or none before the first select.
 */
package com.galnovex.einvoice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.entity.PdfFileItem;

import java.util.ArrayList;

/**
 * PDF选择列表，只能选中一个文件
 */
public class PdfItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list itself, so its later changes show after notifyDataSetChanged.
     */
    private ArrayList<PdfFileItem> list;
    /**
     * The selected item, kept as the object so that removing rows does not move the mark.
     */
    private PdfFileItem selectedItem;

    public PdfItemAdapter(Context context, ArrayList<PdfFileItem> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Marks the row at position as the only selected one.
     */
    public void select(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list; a later select
        // replaces the earlier choice rather than adding to it.
        selectedItem = list.get(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PdfFileItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pdf_file, parent, false);
        }
        PdfFileItem item = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.tv_pdf_file_name);
        TextView path = (TextView) convertView.findViewById(R.id.tv_pdf_file_path);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_pdf_file_check);
        name.setText(item.getFileName());
        path.setText(item.getSrcPath());
        // Reference comparison, not equals: if the caller refills the list with new PdfFileItem
        // objects for the same files, no row shows as checked.
        check.setImageResource(item == selectedItem ? R.drawable.pdf_check_on : R.drawable.pdf_check_off);
        return convertView;
    }
}
