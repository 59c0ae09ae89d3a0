/*
 * Feeds a ListView one favorite_list_row per string of the given list and puts that string into
 * the row's nameText. The adapter keeps the caller's list itself, not a copy.
 */
package com.evmeno.trafik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmeno.trafik.R;

import java.util.ArrayList;

/**
 * One favorite_list_row per name.
 */
public class fListBaseAdapter extends BaseAdapter {

	private ArrayList<String> _list;
	private LayoutInflater _inflater;

	public fListBaseAdapter(Context context, ArrayList<String> list) {
		_list = list;
		_inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return _list.size();
	}

	public Object getItem(int position) {
		return _list.get(position);
	}

	public long getItemId(int position) {
		// The row's position doubles as its id, so an id changes whenever items before it are
		// added or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Only a fresh row is inflated, and it is left
		// unattached so the ListView can attach it itself.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.favorite_list_row, parent, false);
		}
		((TextView) convertView.findViewById(R.id.nameText)).setText(_list.get(position));
		return convertView;
	}
}
