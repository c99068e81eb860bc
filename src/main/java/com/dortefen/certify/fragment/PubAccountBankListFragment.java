/*
 * Lists banks for a public-account form and returns the tapped bank to the fragment that opened
 * this page. A search box narrows the list, and a side index bar jumps between sections.
 * loadBankList fetches the list, parses it as ApiResponse<BankItem> and passes it to
 * BankListAdapter, which also does the filtering and maps sections to row positions. The choice is
 * delivered by calling onActivityResult on the target fragment with the extras "name" and "id",
 * then going back. The caller must therefore have set a target fragment and request code.
 */
package com.dortefen.certify.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortefen.certify.CertifyApp;
import com.dortefen.certify.CertifyItem;
import com.dortefen.certify.R;
import com.dortefen.certify.http.ApiCallback;
import com.dortefen.certify.http.ApiResponse;
import com.dortefen.certify.http.BankItem;
import com.dortefen.certify.http.HttpRequest;
import com.dortefen.certify.http.HttpRequest.HttpResult;
import com.dortefen.certify.http.TypeToken;
import com.dortefen.certify.thrid.parsefull.impl.JsonResponseParser;
import com.dortefen.certify.widget.BankListAdapter;
import com.dortefen.certify.widget.IndexBar;
import com.dortefen.certify.widget.IndexScrollListener;
import com.dortefen.certify.widget.SearchView;

import java.util.Collection;

import okhttp3.HttpUrl;

public class PubAccountBankListFragment extends CertifyFragment {
    private ListView listView;
    private BankListAdapter adapter;
    private IndexBar indexBar;
    private SearchView searchView;

    /**
     * Non-null while a bank-list request is in flight; loadBankList does not start another one
     * until the response callback clears this field.
     */
    private HttpRequest bankListRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.certify_search_bank, container, false);
        listView = (ListView) root.findViewById(R.id.certify_list);
        adapter = new BankListAdapter(getLayoutInflater(savedInstanceState));
        listView.setAdapter(adapter);
        // Section mode lets the adapter answer getPositionForSection for the index bar.
        adapter.setSectionEnabled(true);
        searchView = (SearchView) root.findViewById(R.id.certify_search);
        searchView.setChangeListener(new SearchView.SearchChangeListener() {
            @Override
            public boolean onTextChange(String s) {
                // Each text change is handed to the adapter's filter, which updates the shown
                // rows.
                adapter.getFilter().filter(s);
                return true;
            }
        });
        indexBar = (IndexBar) root.findViewById(R.id.certify_scroll);
        indexBar.setScrollerListener(new IndexScrollListener() {
            @Override
            public void onScrolled(float offset, int sectionPosition) {
                // Converts the index bar's section to the list row where that section starts. A
                // negative result leaves the scroll position unchanged.
                int index = adapter.getPositionForSection(sectionPosition);
                if (index >= 0) {
                    listView.setSelection(index);
                }
                Log.d("bank", "index=" + index);
                Log.d("bank", "sectionPosition=" + sectionPosition);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item for the tapped position makes the tap do nothing.
                BankItem bankItem = (BankItem) adapter.getItemData(position);
                if (bankItem != null) {
                    Intent intent = new Intent();
                    intent.putExtra("name", bankItem.getName());
                    intent.putExtra("id", bankItem.rid());
                    // The intent and result code 0 go straight to the target fragment's
                    // onActivityResult rather than through the activity, and the back press then
                    // removes this page.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
                    getActivity().onBackPressed();
                }
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadBankList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title is restored each time this page comes back to the
        // foreground.
        getActivity().setTitle("对公账号开户行");
    }

    private void loadBankList() {
        if (bankListRequest == null) {
            HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(getContext())
                    .setUrl(HttpUrl.parse("https://authcenter.example/authcenter/" + CertifyItem.PUBACCOUNT.getPath() + "/banklist"))
                    .useGet().addInterceptor(new JsonResponseParser(new TypeToken<ApiResponse<BankItem>>() {
                    }));
            builder.setResponseListener(new ApiCallback(getContext()) {
                @Override
                public void onResponse(HttpRequest request, HttpResult result) {
                    // The field is cleared after the base handling whatever the outcome, so a
                    // later loadBankList call can fetch again.
                    super.onResponse(request, result);
                    bankListRequest = null;
                }

                @Override
                protected void onSuccess(ApiResponse<?> response) {
                    // Unchecked cast of the response data to a BankItem collection, matching the
                    // TypeToken given to the parser.
                    adapter.setItems((Collection<? extends BankItem>) response.getData());
                }
            });
            bankListRequest = builder.build();
            bankListRequest.enqueue(CertifyApp.getInstance().getHttpClient());
        }
    }
}
