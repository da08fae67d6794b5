/*
 * Holds one tender line of an order; its fields match OrderFinancial except that isTender starts
 * true and value is a boxed Double.
 */
package com.video.data;

import java.util.Date;

public class OrderTender {
    public OrderTender() {
    }

    public String name = "";
    public String sn = "";
    public Double total = 0d;
    public boolean isTender= true;
    public Long payID = 0L;

    public Long reportGroup = 0L;

    public Date orderTime = new Date(System.currentTimeMillis());

    public Double value = 0.0;
    public Boolean isPercent;


    public int termID;

    public Order order;

    public Long id;
}
