package com.teltavel.sdk.configurator;

/**
 * Checked exception that carries a ConfiguratorIF.ConfigEnum error code along with its message
 * and cause.
 */
public class ConfiguratorException extends Exception
{
  static final long serialVersionUID = 1L;

  /**
   * Default for any constructor that does not assign its own value.
   */
  ConfiguratorIF.ConfigEnum error = ConfiguratorIF.ConfigEnum.NO_ERROR;

  public ConfiguratorException(ConfiguratorIF.ConfigEnum error, String message)
  {
    super(message);
    this.error = error;
  }

  public ConfiguratorException(ConfiguratorIF.ConfigEnum error, String message, Throwable cause)
  {
    super(message, cause);
    this.error = error;
  }

  /**
   * Gets the error code.
   */
  public ConfiguratorIF.ConfigEnum getError()
  {
    return error;
  }

  /**
   * Sets the error code.
   * @return The previous error code.
   */
  public ConfiguratorIF.ConfigEnum setError(ConfiguratorIF.ConfigEnum error)
  {
    ConfiguratorIF.ConfigEnum old = this.error;
    this.error = error;
    return old;
  }
}
