package com.telteno.pprice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each product with its price in the given row layout. The filter of ArrayAdapter keeps the
 * rows whose product, or a word of it, starts with the typed text.
 */
public class PriceList extends ArrayAdapter<PhonePrices> {

	private final int resource;

	public PriceList(Context context, int resource, List<PhonePrices> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		PhonePrices item = getItem(position);
		((TextView) row.findViewById(R.id.product)).setText(item.product);
		((TextView) row.findViewById(R.id.price)).setText(item.price);
		return row;
	}
}
