package com.teltavel.sdk.framework;

/**
 * The back-end system a request is processed by. Online requests are tagged with it before
 * conversion, and the configurator keeps default field values per system.
 */
public class SystemType
{
    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private SystemType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    public int compareTo(Object o)
    {
        return ordinal - ((SystemType)o).ordinal;
    }

    public boolean equals(Object o)
    {
        if (o instanceof SystemType && compareTo(o) == 0)
            return true;
        return false;
    }

    // Ordinals are assigned in declaration order, starting at 0
    public int getOrdinal()
    {
        return ordinal;
    }

    public static final SystemType SLM = new SystemType("SLM");
}
