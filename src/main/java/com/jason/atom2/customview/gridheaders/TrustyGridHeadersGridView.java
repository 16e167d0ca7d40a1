/*
 * Shows a sectioned grid on top of ListView: the ListView's adapter is always the inner
 * RowAdapter, which flattens the items of the TrustyGridSimpleAdapter given to setGridAdapter into
 * header rows and item rows. Whenever the grid adapter reports a change, or the adapter or column
 * count is replaced, rebuild recomputes the row table and notifies the ListView. getView then asks
 * the grid adapter for the header view of a header row, or fills a square GridRow with one cell
 * per item, reusing the cells of a recycled row. Clicks are caught per cell and reported with the
 * item's adapter position.
 */
package com.jason.atom2.customview.gridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid with section headers. Items of a TrustyGridSimpleAdapter that share a header id form one
 * section: a full-width header row (the header view of the section's first item) followed by rows
 * of numColumns items. Item clicks report the adapter position.
 */
public class TrustyGridHeadersGridView extends ListView {
    /**
     * Also the view type returned by getItemViewType, so ROW_HEADER and ROW_ITEMS must stay 0 and
     * 1 to fit the view type count of 2.
     */
    private static final int ROW_HEADER = 0;
    private static final int ROW_ITEMS = 1;

    /**
     * Source of items and headers; null gives an empty row table.
     */
    private TrustyGridSimpleAdapter gridAdapter;
    private final RowAdapter rowAdapter = new RowAdapter();
    /**
     * Cells per item row, kept at least 1 by setNumColumns; a change needs a rebuild because the
     * row boundaries depend on it.
     */
    private int numColumns = 3;
    private OnGridItemClickListener onGridItemClickListener;
    private OnGridItemLongClickListener onGridItemLongClickListener;

    /**
     * Registered only on the current grid adapter; any change or invalidation rebuilds the whole
     * row table.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rowAdapter.rebuild();
        }

        @Override
        public void onInvalidated() {
            rowAdapter.rebuild();
        }
    };

    public interface OnGridItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnGridItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public TrustyGridHeadersGridView(Context context) {
        super(context);
        init();
    }

    public TrustyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrustyGridHeadersGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Dividers are removed so item rows sit flush, and the row adapter is attached once through
     * super.setAdapter; callers supply data with setGridAdapter.
     */
    private void init() {
        setDivider(null);
        setDividerHeight(0);
        super.setAdapter(rowAdapter);
    }

    /**
     * The observer moves from the old adapter to the new one so only the current adapter's changes
     * trigger rebuilds; rebuilding at once shows the new data, or no rows for null.
     */
    public void setGridAdapter(TrustyGridSimpleAdapter adapter) {
        if (gridAdapter != null) {
            gridAdapter.unregisterDataSetObserver(observer);
        }
        gridAdapter = adapter;
        if (gridAdapter != null) {
            gridAdapter.registerDataSetObserver(observer);
        }
        rowAdapter.rebuild();
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = Math.max(1, numColumns);
        rowAdapter.rebuild();
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
        onGridItemClickListener = listener;
    }

    public void setOnGridItemLongClickListener(OnGridItemLongClickListener listener) {
        onGridItemLongClickListener = listener;
    }

    private class RowAdapter extends BaseAdapter {
        // Each row is {type, first adapter position, end position (exclusive)}.
        private final List<int[]> rows = new ArrayList<>();

        /**
         * Walks the positions once, grouping each run of equal header ids into a section. Example
         * with numColumns 3 and ids A,A,A,A,B,B,B: section A (0 to 3) gives header {0,0,1} and
         * item rows {1,0,3} and {1,3,4}; section B (4 to 6) gives {0,4,5} and {1,4,7}, five rows
         * in all. Only adjacent equal ids join, so an id that reappears later starts a new section
         * with its own header.
         */
        void rebuild() {
            rows.clear();
            int count = gridAdapter == null ? 0 : gridAdapter.getCount();
            int position = 0;
            while (position < count) {
                long headerId = gridAdapter.getHeaderId(position);
                int sectionEnd = position + 1;
                while (sectionEnd < count && gridAdapter.getHeaderId(sectionEnd) == headerId) {
                    sectionEnd++;
                }
                rows.add(new int[]{ROW_HEADER, position, position + 1});
                for (int start = position; start < sectionEnd; start += numColumns) {
                    rows.add(new int[]{ROW_ITEMS, start, Math.min(start + numColumns, sectionEnd)});
                }
                position = sectionEnd;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position)[0];
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False here, with isEnabled below, keeps ListView from selecting or clicking whole
            // rows.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not clickable; each cell handles its own clicks.
            return false;
        }

        /**
         * Header rows go to the grid adapter with the section's first position; ListView only
         * hands back a recycled view of the same view type, so convertView is a header view for
         * header rows and a GridRow for item rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] row = rows.get(position);
            if (row[0] == ROW_HEADER) {
                return gridAdapter.getHeaderView(row[1], convertView, parent);
            }
            GridRow rowView = (GridRow) convertView;
            if (rowView == null) {
                rowView = new GridRow(getContext());
            }
            // A recycled row may have been bound with another column count, so columns and weight
            // sum are set on every bind.
            rowView.columns = numColumns;
            rowView.setWeightSum(numColumns);
            int cells = row[2] - row[1];
            // Extra cells of a longer recycled row are dropped from the end, e.g. a 3-cell row
            // reused for a 1-cell last row loses two.
            while (rowView.getChildCount() > cells) {
                rowView.removeViewAt(rowView.getChildCount() - 1);
            }
            for (int i = 0; i < cells; i++) {
                final int itemPosition = row[1] + i;
                // Existing child i is offered back to the grid adapter as its convertView; a
                // different returned view replaces it at the same index.
                View old = i < rowView.getChildCount() ? rowView.getChildAt(i) : null;
                View cell = gridAdapter.getView(itemPosition, old, rowView);
                if (cell != old) {
                    if (old != null) {
                        rowView.removeViewAt(i);
                    }
                    // addView throws when a child already has a parent, so the cell is first
                    // detached from any parent it still has.
                    if (cell.getParent() instanceof ViewGroup) {
                        ((ViewGroup) cell.getParent()).removeView(cell);
                    }
                    rowView.addView(cell, i);
                }
                // Width 0 with weight 1 against a weight sum of numColumns gives every cell one
                // column's width, so a short last row leaves empty space instead of stretching its
                // cells.
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                // Listeners are set on each bind because itemPosition changes when a cell is
                // reused; the listener fields are read at click time, so later setter calls take
                // effect.
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onGridItemClickListener != null) {
                            onGridItemClickListener.onItemClick(v, itemPosition);
                        }
                    }
                });
                cell.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onGridItemLongClickListener != null
                                && onGridItemLongClickListener.onItemLongClick(v, itemPosition);
                    }
                });
            }
            return rowView;
        }
    }

    /**
     * A row of square cells: its height is its width divided by the column count.
     */
    private static class GridRow extends LinearLayout {
        /**
         * Column count used for the cell height; getView sets it before each bind.
         */
        int columns = 1;

        GridRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces an exact height of one cell, e.g. width 1080 with 3 columns gives 360; the
            // max guards against division by zero.
            int cellSize = MeasureSpec.getSize(widthMeasureSpec) / Math.max(1, columns);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY));
        }
    }
}
