package com.jason.atom2.customview.gridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter for TrustyGridHeadersGridView: items that share a header id form one section under the
 * header view of the section's first item.
 */
public interface TrustyGridSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
