/*
 * A plain row for the list adapter; orderTTL is one static value shared by all rows.
 */
package com.video.util;

public class Orderitem {
  public String name;
  public double total;
  public int qty;
  public int type = 0;
  public static double orderTTL = 0;

}
