/*
 * Holds one order's header fields and its child lists of items, voids, tenders and financial lines
 * as public fields with starting values; it has no behavior of its own.
 */
package com.video.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Order {
    public Long id;

    /**
     * Starts as 1, the same value as TABLE_TYPE.
     */
    public Long orderType = 1L;

    public Long status;

    public int usingTermID;

    public Date startTime = new Date();

    public Date closeTime;

    public Date lastTime;

    public long closeByTermID;
    public long startByTermID = 1L;

    public long startByStaffID = 1L;

    public long closeByStaffID = 1L;

    public String startByStaffName;
    public String closeByStaffName;

    public Double orderTotal = 0.0;

    public Double subTotal = 0.0;


    public String vipID;

    public String tableID;

    public String tabName;

    public String tableName;

    public Long serviceRound = 0L;

    public Long guests = 2L;

    public boolean is_refund = false;

    public Boolean isClosed;

    public double gratuity;

    /**
     * The numbers are only starting capacities; each list grows past them as needed.
     */
    public List<Orderitem> orderitems = new ArrayList(200);

    public List<Orderitem> voids = new ArrayList(10);

    public List<OrderTender> orderTenders = new ArrayList(10);

    public List<OrderFinancial> orderFinancials = new ArrayList(10);


    public static int TABLE_TYPE = 1;
    public static int BAR_TAB_TYPE = 11;
}
