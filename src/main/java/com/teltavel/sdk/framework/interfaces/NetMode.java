/*
 * Fixed network mode constants. The private constructor limits instances to the three static
 * fields, which compare and test equal by their ordinal.
 */
package com.teltavel.sdk.framework.interfaces;

/**
 * This Class holds the Network Modes.
 */
public class NetMode
{
    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Taken from the shared counter as each constant is built, so INTRANET gets 0, INTERNET 1 and
     * PNS_INTERNET 2.
     */
    private final int ordinal = nextOrdinal++;

    private NetMode(String name)
    {
        this.name = name;
    }

    public String toString() { return name; }

    public int compareTo(Object o)
    { return ordinal - ((NetMode)o).ordinal; }

    public boolean equals(Object o)
    {
        if(o instanceof NetMode && compareTo(o) == 0)
          return true;
        return false;
    }

    // Ordinals are assigned in declaration order, starting at 0
    public int getOrdinal() { return ordinal; }

	public final static NetMode INTRANET          = new NetMode("Intranet");
	public final static NetMode INTERNET          = new NetMode("Internet");
	public final static NetMode PNS_INTERNET      = new NetMode("PNSInternet");

}
