package com.teltavel.sdk.filer;

/**
 * The record that closes an order in a batch or response file. Type "Or" (the default) closes a
 * normal order, type "Sp" a special one such as the header, a totals record or the trailer.
 * recordCount and orderCount count the data records and orders of the file up to this separator,
 * size the data records of this order, and totals, totalSales and totalRefunds are the running
 * amounts.
 * <p>
 * toString() gives the record, 80 characters: the type (2), recordCount, orderCount and size (10
 * digits each), then totals, totalSales and totalRefunds (a sign and 15 digits each), for example
 * <code>Or000000000400000000010000000003+000000000001000+000000000001000+000000000000000</code>.
 * The constructor taking a record parses it back.
 */
public class OrderSeparator
{
	/** The length of the record toString() gives. */
	public static final int LENGTH = 80;

	private String type = "Or";
	private long recordCount = 0;
	private long orderCount = 0;
	private long size = 0;
	private long totals = 0;
	private long totalSales = 0;
	private long totalRefunds = 0;

	public OrderSeparator()
	{
	}

	/**
	 * Parses a separator record made by toString().
	 * @param record the record
	 * @throws FilerException INVALID_ORDER_SEPARATOR if it is not a separator record
	 */
	public OrderSeparator(String record) throws FilerException
	{
		try
		{
			type = record.substring(0, 2);
			if (record.length() != LENGTH || !(type.equals("Or") || type.equals("Sp")))
				throw new IllegalArgumentException(type);
			recordCount = Long.parseLong(record.substring(2, 12));
			orderCount = Long.parseLong(record.substring(12, 22));
			size = Long.parseLong(record.substring(22, 32));
			totals = Long.parseLong(record.substring(32, 48));
			totalSales = Long.parseLong(record.substring(48, 64));
			totalRefunds = Long.parseLong(record.substring(64, 80));
		}
		catch (RuntimeException ex)
		{
			throw new FilerException(FilerIF.Error.INVALID_ORDER_SEPARATOR, "Invalid order separator record [" + record + "]", ex);
		}
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount(long recordCount)
	{
		this.recordCount = recordCount;
	}

	public long getOrderCount()
	{
		return orderCount;
	}

	public void setOrderCount(long orderCount)
	{
		this.orderCount = orderCount;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getTotals()
	{
		return totals;
	}

	public void setTotals(long totals)
	{
		this.totals = totals;
	}

	public long getTotalSales()
	{
		return totalSales;
	}

	public void setTotalSales(long totalSales)
	{
		this.totalSales = totalSales;
	}

	public long getTotalRefunds()
	{
		return totalRefunds;
	}

	public void setTotalRefunds(long totalRefunds)
	{
		this.totalRefunds = totalRefunds;
	}

	/**
	 * @return the separator record
	 */
	public String toString()
	{
		return String.format("%-2.2s%010d%010d%010d%+016d%+016d%+016d", type, recordCount, orderCount, size, totals,
			totalSales, totalRefunds);
	}
}
