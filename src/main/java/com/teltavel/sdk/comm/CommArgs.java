/*
 * Carries one request's payload bytes together with the security and protocol managers and a batch
 * flag; CommManager.completeTransaction picks its module from the security manager's protocol.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.framework.ProtocolManager;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;

public class CommArgs
{
  private byte [] bytes = null;

  private SecurityManagerIF securityMan = null;
  private ProtocolManager protocolMan = null;

  private boolean isPNSBatch = false;

  public CommArgs()
  {

  }
  
  public void setSecurityMan(SecurityManagerIF sman)
  {
    securityMan = sman;
  }

  public SecurityManagerIF getSecurityMan()
  {
    return securityMan;
  }


  public ProtocolManager getProtocolMan()
  {
    return protocolMan;
  }


  public void setProtocolMan(ProtocolManager pman)
  {
    protocolMan = pman;
  }

  public byte[] getData()
  {
    return bytes;
  }
  
	/**
	 * Converts the string with the platform default charset.
	 */
	public void setData(String data)
  {
    bytes = data.getBytes();
  }

  public void setData(byte [] data)
  {
    bytes = data;
  }

  public int getDataLength()
  {
	  // Reports 0 when no data has been set, instead of failing on null.
	  int retval = 0;
	  if(bytes != null)
		  retval = bytes.length;
	  return retval;
  }

  /**
   * Overloaded pair: the boolean argument sets the flag, and the no-argument form reads it.
   */
  public void isPNSBatch(boolean value)
  {
	  isPNSBatch = value;
  }
  
  public boolean isPNSBatch()
  {
	  return isPNSBatch;
  }
}
