package com.norrevia.safemessenger.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter for business objects. Each row is inflated from the given layout and filled by
 * getItemDisplayed. The list is held, not copied, so changes to it show after
 * notifyDataSetChanged.
 */
public abstract class BOAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> mItems;
    private int mLayoutId;

    public BOAdapter(Context context, Fragment fragment, List<T> items, int layoutId) {
        mContext = context;
        mItems = items;
        mLayoutId = layoutId;
    }

    protected abstract void getItemDisplayed(View view, T item, int position);

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        }
        getItemDisplayed(view, getItem(position), position);
        return view;
    }
}
