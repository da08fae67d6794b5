/*
 * Holds the same per-line fields as Orderitem in com.video.data, without the department and
 * major-group names and three of the discount fields; the constructor gives itemIndex a time-based
 * value.
 */
package com.video.data;

import java.util.Date;

public class Ordervoid {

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
    public Date recordTime = new Date(System.currentTimeMillis());

    public Long modifierLevel = 0L;

    public double weight = 0.0;

    public Long department_id = 1L;
    public Long majorgroup_id = -1L;

    public Boolean isVoided = false;

    public boolean isPrinted;


    public int serviceRound = 1;
    public int termID;

    public Double vat = 0d;
    public long discID = 0L;
    public Double discAmount = 0d;

    public String discName = "";

    public Order order;
    public String itemType = "PLU";

    public Long id;

    public Ordervoid(){
        // Runs after the field initializers, so it replaces the 0 default; two objects built in
        // the same millisecond get the same itemIndex.
        itemIndex = System.currentTimeMillis();
    }
}
