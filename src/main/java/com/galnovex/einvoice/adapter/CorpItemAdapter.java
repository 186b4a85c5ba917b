/*
 * Fills the profile page's corp list: each row shows one group's company name and, beneath it, one
 * text line per corp record in that group. ArrayAdapter holds the groups, and getView reuses a
 * recycled row, empties its box of lines and rebuilds it from the group's corps on every bind.
 */
package com.galnovex.einvoice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.entity.CasCorp;
import com.galnovex.einvoice.entity.CasCorpGroup;

import java.util.List;

/**
 * 个人资料页的公司列表：每个分组一行，显示公司名和其下的各条公司记录（部门）
 */
public class CorpItemAdapter extends ArrayAdapter<CasCorpGroup> {

    private LayoutInflater inflater;
    private int resource;

    public CorpItemAdapter(Context context, int resource, List<CasCorpGroup> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is the given layout: the group's name and a box of lines, one per corp.
        if (convertView == null) {
            // The layout passed to the constructor must contain the name view and the lines box
            // looked up below; attach is false because the ListView adds the row itself.
            convertView = inflater.inflate(resource, parent, false);
        }
        CasCorpGroup group = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.tv_corp_group_name);
        LinearLayout corpsBox = (LinearLayout) convertView.findViewById(R.id.ll_corp_group_corps);
        name.setText(group.getCorpName());
        // A recycled row still holds the previous group's lines, so without this clear, lines
        // would pile up as the list scrolls.
        corpsBox.removeAllViews();
        for (CasCorp corp : group.getCorps()) {
            // Inflated against the box so its layout params fit a LinearLayout child, then added
            // by hand on the next lines.
            TextView line = (TextView) inflater.inflate(R.layout.item_corp_line, corpsBox, false);
            // A corp record of the group is shown by its department; without one, by its name.
            String orgname = corp.getOrgname();
            line.setText(orgname == null || "".equals(orgname) ? corp.getCorpName() : orgname);
            corpsBox.addView(line);
        }
        return convertView;
    }
}
