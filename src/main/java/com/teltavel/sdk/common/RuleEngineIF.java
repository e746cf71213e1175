package com.teltavel.sdk.common;

/**
 * Interface for the RuleEngine class: an engine that decides from the data it is fed whether
 * all its rules are satisfied.
 */
public interface RuleEngineIF
{
  /**
   * Gets the name of the rule engine.
   */
  public String getName();

  /**
   * Gets a boolean indicating whether ALL rules in the rule engine have been satisfied.
   */
  public boolean isSatisfied();

  /**
   * Process the new data and allow the engine to determine if all rules are satisified.
   * @param data The data to process.
   */
  public void addData(byte[] data);

  /**
   * Marks endRead as satisfied.
   */
  public void setEndRead();
}
