/*
 * Backs a file browser list of folders and PDF files in which any number of PDFs can be marked.
 * The selection state lives on each PdfListFileItem, so it survives view recycling; setSelectFile
 * and clearListFile change those flags and call notifyDataSetChanged, and getView reads them back
 * to choose the check icon.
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
import com.galnovex.einvoice.entity.PdfListFileItem;

import java.io.File;
import java.util.List;

/**
 * 文件浏览列表：文件夹和PDF文件，PDF可多选
 */
public class PdfListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list itself, which it clears and refills for each folder.
     */
    private List<PdfListFileItem> list;

    public PdfListViewAdapter(Context context, List<PdfListFileItem> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public PdfListFileItem getClickItem(int position) {
        return list.get(position);
    }

    /**
     * Toggles the selection mark of the file at position.
     */
    public void setSelectFile(int position) {
        PdfListFileItem item = list.get(position);
        // Toggles without checking the row type, so a folder row can be flagged too; getView
        // simply never shows a check for folders.
        item.setSelected(!item.isSelected());
        notifyDataSetChanged();
    }

    /**
     * Clears the selection marks of all rows.
     */
    public void clearListFile() {
        // Only the flags are reset; the rows stay in the list.
        for (PdfListFileItem item : list) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pdf_list_view, parent, false);
        }
        PdfListFileItem item = list.get(position);
        File file = item.getFile();
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_pdf_list_view_icon);
        TextView name = (TextView) convertView.findViewById(R.id.tv_pdf_list_view_name);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_pdf_list_view_check);
        name.setText(file.getName());
        // isDirectory asks the file system on every bind, and it returns false for a path that no
        // longer exists, so such a row is drawn as a file.
        if (file.isDirectory()) {
            icon.setImageResource(R.drawable.pdf_folder_icon);
            // Both branches set the check's visibility because a recycled view may come from the
            // other kind of row.
            check.setVisibility(View.GONE);
        } else {
            icon.setImageResource(R.drawable.pdf_file_icon);
            check.setVisibility(View.VISIBLE);
            check.setImageResource(item.isSelected() ? R.drawable.pdf_check_on : R.drawable.pdf_check_off);
        }
        return convertView;
    }
}
