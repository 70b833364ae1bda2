// Stand-in for the MoPub ads SDK, which is not served: it shows no ads, so it passes the
// wrapped adapter's rows through and maps positions 1:1.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class MoPubAdAdapter extends BaseAdapter {
	private final ListAdapter adapter;

	public MoPubAdAdapter(Activity activity, ListAdapter adapter,
			MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void registerAdRenderer(MoPubNativeAdRenderer renderer) {
	}

	/**
	 * Requests no ads in this stub, unlike the MoPub SDK, which fetches ads to insert; so
	 * positions here pass through unchanged.
	 */
	public void loadAds(String adUnitId) {
	}

	public void destroy() {
	}

	public int getOriginalPosition(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}
}
