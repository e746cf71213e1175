package com.teltavel.sdk.framework.interfaces;

/**
 * Security settings for the HTTPS module: the gateway account, the division number (sent as the
 * Auth-MID) and the proxy account.
 */
public interface HTTPSSecurityManagerIF extends SecurityManagerIF
{
    public String getUserName();

    public void setUserName(String userName);

    public String getUserPassword();

    public void setUserPassword(String userPassword);

    public String getDivisionNumber();

    public void setDivisionNumber(String divisionNumber);

    public String getProxyUserName();

    public void setProxyUserName(String proxyUserName);

    public String getProxyPassword();

    public void setProxyPassword(String proxyPassword);
}
