package com.teltavel.sdk.framework.batch;

/**
 * Holds the total amounts ( count, sales, refunds, etc. ) for a particular
 * file. Used to make parameter passing a bit clearer and also reduces the
 * overall size of the calls.
 *
 */
public class Amounts {

	public long totals = 0;
	public long orders = 0;
	public long records = 0;
	public long refunds = 0;
	public long sales = 0;
	
	
	public Amounts() { }
	
	public Amounts( long totals, long orders, long records, long refunds, long sales ) {
		this.totals = totals;
		this.orders = orders;
		this.records = records;
		this.refunds = refunds;
		this.sales = sales;		
	}
	
	/**
	 * Field-by-field copy; a null argument throws NullPointerException.
	 */
	public Amounts( Amounts amt ) {
		this.totals = amt.totals;
		this.orders = amt.orders; 
		this.records = amt.records; 
		this.refunds = amt.refunds; 
		this.sales = amt.sales;
	}

	
	/**
	 * Overloads equals(Object) instead of overriding it, so collections still compare Amounts by
	 * identity. A null argument throws NullPointerException.
	 */
	public boolean equals ( Amounts amount ) {
		if ( 		amount.totals == this.totals 
				&& 	amount.orders == this.orders
				&& 	amount.records == this.records
				&& 	amount.refunds == this.refunds
				&& 	amount.sales == this.sales ) return true;
		
		return false;
	}
	
}
