/*
 * Runs the receipt-line parser on a fixed string. Input is split on QA into records, and each
 * record is split on QB into a description and an amount. A description starting with TOTAL sends
 * the total, and any CHANGE amount that follows, as handler messages 0 and 9. VOID lines and plain
 * lines become Orderitem rows added to the list adapter. With tip null, as in main, only console
 * output results.
 */
package com.video;

import android.os.Message;

import com.video.util.Orderitem;

public class Test {

	private static String left_data = "";
	private static Tip tip;

	public static void main(String args[]) {
		String input = "QA1.00Xpint whatever  QB4.00 QA2.00Xpint whatever  QB4.00 QAVOID 2.00Xpint whatever  QB-4.00 QATotal 15.30 QB  ";
		handlingInput(input);
	}

	private static void handlingInput(String line) {
		// Text from earlier calls is prepended, and the buffer is cleared only after a TOTAL
		// record.
		line = left_data + line;
		left_data = line;

		line.indexOf("QA");
		String[] qasplit = line.split("QA");

		if (tip != null) {
			tip.listAdapter.resetItem();
		}
		for (int i = 0; i < qasplit.length; i++) {
			String s = qasplit[i];
			System.out.println("qa split s = " + s);
			int b = s.indexOf("QB");
			if (b == -1) {

				continue;
			}
			String[] qbsplit = s.split("QB");
			System.out.println("qbsplit = " + qbsplit.length);

			// Only records with exactly two parts are used; for example "Total 15.30 QB  " splits
			// into the text and a blank second part, so it counts.
			if (qbsplit.length != 2) {
				continue;
			} else {
				System.out.println("qbsplit = " + qbsplit[0]);
				System.out.println("qbsplit = " + qbsplit[1]);

				System.out.println("first world = " + getFirstWord(qbsplit[0]));
				Orderitem oi = new Orderitem();
				oi.type = 1;
				oi.name = "";
				oi.total = 0.0;
				String firstword = getFirstWord(qbsplit[0]);
				if (firstword.equalsIgnoreCase("TOTAL")) {

					String[] ss = qbsplit[0].split(" ");
					if (ss.length >= 2) {
						System.out.println("m.obj.toString() = " + ss[1].trim());
						Message m = new Message();
						m.what = 0;
						m.obj = ss[1].trim();
						if (tip != null) {
							tip.handler.sendMessage(m);
						}

					}
					if (getFirstWord(qbsplit[1]).equalsIgnoreCase("CHANGE")) {
						String[] ss2 = qbsplit[1].split(" ");

						if (ss2.length >= 2) {
							System.out.println("m.obj.toString() = " + ss2[1].trim());

							Message m = new Message();
							m.what = 9;
							m.obj = ss2[1].trim();
							if (tip != null) {
								tip.handler.sendMessage(m);
							}

						}
					}
					left_data = "";
				} else if (firstword.equalsIgnoreCase("VOID")) {

					// Drops the first four characters, the word VOID, so "VOID 2.00Xpint" leaves "
					// 2.00Xpint", which splits at X into quantity and name.
					String t = qbsplit[0].substring(4, qbsplit[0].length());

					String[] ss = t.split("X");
					if (ss.length >= 2) {
						try {
							oi.type = 1;
							// The quantity is parsed as a decimal and truncated, so 1.00 becomes 1
							// and 2.9 becomes 2.
							oi.qty = Double.valueOf(ss[0].trim()).intValue();
							oi.name = "VOID " + ss[1].trim();
							oi.total = Double.valueOf(qbsplit[1].trim());
							printOI(oi);
							if (tip != null) {
								tip.listAdapter.addItem(oi);
								tip.handler.sendEmptyMessage(1);
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

					}

				} else {
					String[] ss = qbsplit[0].split("X");
					if (ss.length >= 2) {
						try {
							oi.type = 1;
							oi.qty = Double.valueOf(ss[0].trim()).intValue();
							oi.name = ss[1].trim();
							oi.total = Double.valueOf(qbsplit[1].trim());
							printOI(oi);
							if (tip != null) {
								tip.listAdapter.addItem(oi);
								tip.handler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			}

			System.out.println(" ");
		}
	}

	private static void printOI(Orderitem oi) {
		System.out.println(oi.qty + ":" + oi.name + ":" + oi.total);
	}

	private static String getFirstWord(String line) {
		// Returns the uppercased text up to the first space; a leading space gives an empty first
		// word.
		return line.toUpperCase().split(" ", 2)[0];
	}

}
