package com.dortefen.certify.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dortefen.certify.http.JsonWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The banks (BankItem, a JsonWrapper: "name", "letter"), ordered by their index letter, with a header row before
 * each letter when sections are on. The filter keeps the banks whose name holds the text.
 */
public class BankListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

    static final String[] SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".split("");

    private final LayoutInflater inflater;
    private final List<JsonWrapper> items = new ArrayList<>();
    /** Rows: a String is a section header, a JsonWrapper a bank. */
    private final List<Object> rows = new ArrayList<>();
    private boolean sectionEnabled;
    private String filterText = "";

    public BankListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setSectionEnabled(boolean enabled) {
        sectionEnabled = enabled;
        rebuild();
    }

    public void setItems(Collection<? extends JsonWrapper> banks) {
        items.clear();
        items.addAll(banks);
        Collections.sort(items, (a, b) -> letter(a).compareTo(letter(b)));
        rebuild();
    }

    private static String letter(JsonWrapper item) {
        String letter = item.optString("letter").toUpperCase();
        return letter.isEmpty() ? "#" : letter.substring(0, 1);
    }

    private void rebuild() {
        rows.clear();
        String section = null;
        for (JsonWrapper item : items) {
            if (!item.optString("name").contains(filterText)) {
                continue;
            }
            if (sectionEnabled && !letter(item).equals(section)) {
                section = letter(item);
                rows.add(section);
            }
            rows.add(item);
        }
        notifyDataSetChanged();
    }

    /** The bank at this row, or null for a header. */
    public Object getItemData(int position) {
        Object row = getItem(position);
        return row instanceof JsonWrapper ? row : null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        Object row = rows.get(position);
        view.setText(row instanceof JsonWrapper ? ((JsonWrapper) row).optString("name") : row.toString());
        return view;
    }

    @Override
    public Object[] getSections() {
        return SECTIONS;
    }

    /** The row of the section's header, or -1 when no bank has that letter. */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < SECTIONS.length ? rows.indexOf(SECTIONS[sectionIndex]) : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        for (int i = Math.min(position, rows.size() - 1); i >= 0; i--) {
            if (rows.get(i) instanceof String) {
                return Math.max(0, java.util.Arrays.asList(SECTIONS).indexOf(rows.get(i)));
            }
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = constraint == null ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterText = (String) results.values;
                rebuild();
            }
        };
    }
}
