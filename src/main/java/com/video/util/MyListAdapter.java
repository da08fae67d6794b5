/*
 * Backs a list view of com.video.util.Orderitem rows, each shown as a name, a quantity and a
 * right-aligned priced total. The rows live in the public datas list and change through addItem,
 * removeItem and resetItem; as with any BaseAdapter, the view picks up changes only after the
 * adapter is notified. Each row reads shared static state from PlayerActivity: the screen-size
 * flag, the currency sign and the CF formatter.
 */
package com.video.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.video.PlayerActivity;
import com.wellpos.pidisplay.R;

import java.util.ArrayList;
import java.util.List;

public class MyListAdapter extends BaseAdapter {

	private Context context;
	public List<Orderitem> datas = new ArrayList<Orderitem>();
	LayoutInflater inflater;

	@Override
	public int getCount() {
		return datas.size();
	}

	public void addItem(Orderitem orderitem) {
		datas.add(orderitem);
	}

	public void removeItem(Orderitem orderitem) {
		// Orderitem does not override equals, so this removes the first entry that is the very
		// same object.
		datas.remove(orderitem);
	}

	public void resetItem() {
		datas.clear();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public MyListAdapter(Context con) {
		this.context = con;
		inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row every call, ignoring convertView; the layout follows
		// PlayerActivity.is_97inch at call time.
		convertView = inflater.inflate(PlayerActivity.is_97inch?R.layout.orderitem_97: R.layout.orderitem, null);
		TextView name = convertView.findViewById(R.id.name);
		TextView price = convertView.findViewById(R.id.ttl);
		TextView qty = convertView.findViewById(R.id.qty);

		Orderitem oi = datas.get(position);
		try {
			name.setText(" "+oi.name.trim());
			qty.setText(oi.qty+"");
			// The sign and the formatted total are padded on the left to 12 bytes; longer text
			// loses characters from the front.
			price.setText(StringUtils.rightAdjust(PlayerActivity.CURRENCY_SIGN  + PlayerActivity.CF.format(oi.total), 12));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
