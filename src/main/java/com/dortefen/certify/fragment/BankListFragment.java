/*
 * Shows the bank list as two tabs in a TabHost, each with its own inflated indicator label and a
 * list from the layout as its content.
 */
package com.dortefen.certify.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortefen.certify.R;

public class BankListFragment extends CertifyFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.certify_bank_list, container, false);
        // setup() has to run before addTab when the TabHost is not hosted by a TabActivity.
        final TabHost th = (TabHost) view.findViewById(android.R.id.tabhost);
        th.setup();
        th.addTab(th.newTabSpec("tab1").setIndicator(createTabIndicator("储蓄卡")).setContent(R.id.cer_list1));
        th.addTab(th.newTabSpec("tab2").setIndicator(createTabIndicator("信用卡")).setContent(R.id.cer_list2));
        return view;
    }

    private View createTabIndicator(String title) {
        // Inflated without a parent; the TabHost attaches it as the tab indicator.
        View view = View.inflate(getContext(), R.layout.certify_bank_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.txt_1);
        tv.setText(title);
        return view;
    }
}
