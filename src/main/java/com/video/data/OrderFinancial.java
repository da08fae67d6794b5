/*
 * Holds one financial line of an order as public fields; unlike OrderTender, isTender starts false
 * and value is a primitive double.
 */
package com.video.data;

import java.util.Date;

public class OrderFinancial {
    public OrderFinancial() {
    }

    public String name = "";
    public String sn = "";
    public Double total = 0d;
    public boolean isTender = false;
    public Long payID = 0L;

    public Long reportGroup = 0L;

    public Date orderTime = new Date(System.currentTimeMillis());

    public double value = 0.0;
    public Boolean isPercent;
    public int termID;
    public Order order;
    public Long id;
}
