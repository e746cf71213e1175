package com.teltavel.sdk.framework.interfaces;

/**
 * Security settings for the TCP batch module: the AES password of the batch files and the PGP
 * keys.
 */
public interface TCPSecurityManagerIF extends SecurityManagerIF
{
    public String getAESPassword();

    public void setAESPassword(String AESPassword);

    public String getPGPMerchantPrivateKey();

    public void setPGPMerchantPrivateKey(String PGPMerchantPrivateKey);

    public String getPGPMerchantPassPhrase();

    public void setPGPMerchantPassPhrase(String PGPMerchantPassPhrase);

    public String getPGPTeltavelPublicKey();
}
