/*
 * Holds one sold line of an order as public fields: item identity, price, quantity, line total,
 * seat, department and major group, and discount amounts, plus a reference back to its order.
 */
package com.video.data;

import java.util.Date;

public class Orderitem {
    public boolean isNewItem;
    public Long itemID = 0L;
    public String name = "";
    public Double price = 0d;
    public Double linetotal = 0d;
    public double qty = 0;
    public Long itemIndex = 0L;
    public Long status = 0L;
    public Long seat = 1L;
    public Long parent_index = -1L;
    /**
     * Set to the time the object is built, not the time it joins an order.
     */
    public Date recordTime = new Date(System.currentTimeMillis());

    public Long modifierLevel = 0L;

    public double weight = 0.0;

    public Long department_id = 1L;
    public Long majorgroup_id = -1L;

    public String department_name = "";
    public String majorgroup_name = "";


    public Boolean isVoided = false;

    public boolean isPrinted;


    public int serviceRound = 1;
    public int termID;

    public Double vat = 0d;
    public long discID = 0L;
    public Double discAmount = 0d;
    public Double discValue = 0d;
    public String discName = "";
    public Double mjgDiscAmt = 0d;
    public Double deptDiscAmt = 0d;

    public Order order;
    public String itemType = "PLU";
    public Long id;
}
