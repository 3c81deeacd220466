package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.PageInfo;

/**
 * List fragment built on ViewSimpleNetList. Its RequestCallback methods do nothing or return null
 * and are meant to be overridden.
 */
public class BukaBaseListFragment extends Fragment implements ViewSimpleNetList.RequestCallback {
    View rootView;
    ViewSimpleNetList listView;
    ListAdapter adapter;
    EmptyView emptyView;

    public void setEmptyText(int ResourceCode) {
        // emptyView is null before onCreateView, so calls made earlier are ignored.
        if (emptyView != null) {
            emptyView.setEmptyText(ResourceCode);
        }
    }

    /**
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * Arguments arrive as (position, row id), whatever the parameter names say, and reach
     * onListItemClick in that same order.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int id, long position) {
            onListItemClick((ListView) parent, view, id, position);
        }
    };

    public boolean onListItemLongClick(ListView l, View v, int position, long id) {
        return false;
    }

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onListItemLongClick((ListView) parent, view, position, id);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
        listView = (ViewSimpleNetList) rootView.findViewById(android.R.id.list);
        listView.initList(null);
        emptyView = (EmptyView) rootView.findViewById(R.id.empty_view);
        // The empty view is set on the inner ListView, so it shows when the adapter has no rows.
        listView.getListView().setEmptyView(emptyView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        // With this fragment as the callback, its onRequest, getItemAt and toNetListData drive
        // loading.
        listView.setRequestCallback(this);

        return rootView;
    }

    @Override
    public void onRequest(Object object) {
    }

    @Override
    public Object getItemAt(int index) {
        return null;
    }

    @Override
    public PageInfo toNetListData(Object response) {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;

        // The fragment can outlive its views, so the list is released and dropped here;
        // onCreateView builds it again.
        listView.release();
        listView = null;

        adapter = null;
    }
}
