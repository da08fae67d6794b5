/*
 * Inflates an overlay, adds it over the activity and drives it from messages posted to a
 * main-looper handler. Each message code updates the line list, the total, the message line or the
 * picture. Every handled code except -1 then marks the overlay as holding an order, lifts any hide
 * and re-evaluates visibility. show(true) lets the caller hide the overlay while keeping its
 * content. Amounts are shown with PlayerActivity's currency sign and number format.
 */
package com.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.video.data.Order;
import com.video.data.OrderTender;
import com.video.util.MyListAdapter;
import com.video.util.Orderitem;
import com.wellpos.pidisplay.R;

/**
 * The order overlay laid over the player: the order's lines, its total, a message line (tender,
 * change, card) and a picture sent by the till.
 */
public class Tip {
	private static final String TAG = "TIP";
	public MyListAdapter listAdapter;
	public Handler handler;
	private final View view;
	private final TextView total;
	private final TextView message;
	private final ImageView image;
	private boolean hasOrder = false;
	private boolean needHide = false;

	/**
	 * The context must be an Activity, because the view is added with addContentView and the cast
	 * fails otherwise; is97 picks a 48 sp or 32 sp total.
	 */
	public Tip(Context context, boolean is97) {
		view = LayoutInflater.from(context).inflate(R.layout.tip, null);
		listAdapter = new MyListAdapter(context);
		((ListView) view.findViewById(R.id.tipList)).setAdapter(listAdapter);
		total = view.findViewById(R.id.tipTotal);
		total.setTextSize(is97 ? 48 : 32);
		message = view.findViewById(R.id.tipMessage);
		image = view.findViewById(R.id.tipImage);
		// Starts hidden; show reveals it only after a message has set hasOrder.
		view.setVisibility(View.GONE);
		((Activity) context).addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Bound to the main looper, so messages may be posted from any thread while the views are
		// changed only on the UI thread.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// -1 clears everything and hides, returning before the shared tail so that
				// hasOrder stays false.
				case -1:
					listAdapter.resetItem();
					listAdapter.notifyDataSetChanged();
					total.setText("");
					message.setText("");
					image.setVisibility(View.GONE);
					hasOrder = false;
					show(false);
					return;
				case 0:
					total.setText(PlayerActivity.CURRENCY_SIGN + msg.obj);
					break;
				case 1:
					// An obj that is not an Orderitem adds nothing, but the list still refreshes
					// and the overlay still counts as holding an order.
					if (msg.obj instanceof Orderitem) {
						listAdapter.addItem((Orderitem) msg.obj);
					}
					listAdapter.notifyDataSetChanged();
					break;
				case 8:
					String tender = msg.obj.toString();
					// obj is split at its last comma: "CASH,12.50" shows as CASH, a space, the
					// currency sign and 12.50.
					int comma = tender.lastIndexOf(',');
					message.setText(tender.substring(0, comma) + " " + PlayerActivity.CURRENCY_SIGN
							+ tender.substring(comma + 1));
					break;
				case 9:
					message.setText("CHANGE " + PlayerActivity.CURRENCY_SIGN + msg.obj);
					break;
				case -999:
					message.setText(msg.obj.toString());
					break;
				case -666:
					// The BITMAP: prefix is cut off before the rest is Base64-decoded into the
					// picture.
					byte[] picture = Base64.decode(msg.obj.toString().substring("BITMAP:".length()), Base64.DEFAULT);
					image.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
					image.setVisibility(View.VISIBLE);
					break;
				case 999:
					// 999 carries a whole order as JSON and replaces the list, the total and the
					// message line.
					showOrder(JSON.parseObject(msg.obj.toString(), Order.class));
					break;
				// Unknown codes change nothing, not even visibility.
				default:
					return;
				}
				// Each update code reaches here, so new content cancels an earlier hide.
				hasOrder = true;
				setNoNeedHide();
				show(false);
			}
		};
	}

	/**
	 * Copies each order line into the adapter's own Orderitem type with qty cast to int. The
	 * tenders are joined as name, sign and amount, separated by two spaces; trim then drops the
	 * trailing spaces.
	 */
	private void showOrder(Order order) {
		listAdapter.resetItem();
		for (com.video.data.Orderitem item : order.orderitems) {
			Orderitem oi = new Orderitem();
			oi.name = item.name;
			oi.qty = (int) item.qty;
			oi.total = item.linetotal;
			listAdapter.addItem(oi);
		}
		listAdapter.notifyDataSetChanged();
		total.setText(PlayerActivity.CURRENCY_SIGN + PlayerActivity.CF.format(order.orderTotal));
		String tenders = "";
		for (OrderTender tender : order.orderTenders) {
			tenders += tender.name + " " + PlayerActivity.CURRENCY_SIGN + PlayerActivity.CF.format(tender.total) + "  ";
		}
		message.setText(tenders.trim());
		Log.e(TAG, listAdapter.getCount() + " lines, total " + total.getText() + ", " + message.getText());
	}

	/**
	 * true hides the overlay until setNoNeedHide is called; false shows it when it holds an order
	 * and is not hidden that way.
	 */
	public void show(boolean hide) {
		// false never clears needHide; only setNoNeedHide does, and every update message calls it.
		if (hide) {
			needHide = true;
		}
		view.setVisibility(hasOrder && !needHide ? View.VISIBLE : View.GONE);
	}

	public void setNoNeedHide() {
		needHide = false;
	}
}
