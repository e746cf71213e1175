package com.teltavel.sdk.framework.interfaces;

/**
 * Security settings for the SFTP batch module: the SFTP account and host keys, the RSA key of
 * the merchant, the PGP keys, the AES password of the batch files and the proxy account.
 */
public interface SFTPSecurityManagerIF extends SecurityManagerIF
{
    public String getUserName();

    public void setUserName(String userName);

    public String getAESPassword();

    public void setAESPassword(String AESPassword);

    public String getPGPMerchantPrivateKey();

    public void setPGPMerchantPrivateKey(String PGPMerchantPrivateKey);

    public String getPGPMerchantPassPhrase();

    public void setPGPMerchantPassPhrase(String PGPMerchantPassPhrase);

    public String getPGPTeltavelPublicKey();

    public void setPGPTeltavelPublicKey(String PGPTeltavelPublicKey);

    public String getPID();

    public void setPID(String pid);

    public String getPrimaryFingerPrint();

    public void setPrimaryFingerPrint(String primary);

    public String getSecondaryFingerPrint();

    public void setSecondaryFingerPrint(String secondary);

    public String getProxyUserName();

    public void setProxyUserName(String proxyUserName);

    public String getProxyPassword();

    public void setProxyPassword(String proxyPassword);

    public String getRSAMerchantPrivateKey();

    public void setRSAMerchantPrivateKey(String RSAMerchantPrivateKey);

    public String getRSAMerchantPassPhrase();

    public void setRSAMerchantPassPhrase(String RSAMerchantPassPhrase);
}
