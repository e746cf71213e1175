package com.teltavel.sdk.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a single rule within a rule engine.
 */
public class Rule
{
  private boolean satisfied = false;
  
  private String name = null;
  private String method = null;
  private String pattern = null;
  /**
   * Holds rule names as Strings. RuleEngine resolves them by name, and a name with no matching
   * rule counts as met.
   */
  private ArrayList depends = new ArrayList();
  private boolean endRead = false;
  /**
   * Once set, this stays set. ResolveRules never clears it.
   */
  private boolean patternMatched = false;
  /**
   * Used only when a rule is added directly through addRule. Rules built by RuleEngine's
   * constructor always get this value replaced.
   */
  private long minMilliSeconds = 50000;
  private Date timeMatched = null;
  
  /**
   * Creates a Rule instance.
   * @param name The name of the rule.
   * @param method The method of the rule.
   * @param pattern The pattern for the rule.
   */
  public Rule(String name, String method, String pattern)
  {
    this.name = name;
    this.method = method;
    this.pattern = pattern;
    
    Calendar cal = Calendar.getInstance();
    // setEndRead measures the elapsed time from this value. ResolveRules sets it when the pattern
    // first matches.
    timeMatched = cal.getTime();
  }

  /**
   * Gets the name of the rule.
   * @return The name of the rule.
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the rule.
   * @param name The name of the rule to set.
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Gets a boolean indicating whether an endRead is required for the rule.
   * @return The property value.
   */
  public boolean isEndReadRequired() {
    return endRead;
  }

  /**
   * Sets a boolean indicating whether an endRead is required for the rule.
   * @param endRead The property value to set.
   */
  public void setEndReadRequired(boolean endRead) {
    this.endRead = endRead;
  }
  
  /**
   * Gets a boolean indicating whether the rule's pattern has already been found during processing.
   * @return The property value.
   */
  public boolean isPatternMatched() {
    return patternMatched;
  }

  /**
   * Sets a boolean indicating whether the rule's pattern has already been found during processing.
   * @param patternMatched The property value to set.
   */
  public void setPatternMatched(boolean patternMatched) {
    this.patternMatched = patternMatched;
  }
  
  public Date getTimeMatched()
  {
    return timeMatched;
  }
  
  public void setTimeMatched(Date timeMatched)
  {
    this.timeMatched = timeMatched;
  }

  public long getMinMilliSeconds()
  {
    return minMilliSeconds;
  }

  public void setMinMilliSeconds(long minMilliSeconds)
  {
    this.minMilliSeconds = minMilliSeconds;
  }

  /**
   * Gets the method for the rule.
   * @return The method for the rule.
   */
  public String getMethod() {
    return method;
  }
  
  /**
   * Sets the method for the rule.
   * @param method The method to set for the rule.
   */
  public void setMethod(String method) {
    this.method = method;
  }
  
  /**
   * Gets the pattern associated with the rule.
   * @return The pattern.
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * Sets the pattern associated with the rule.
   * @param pattern The pattern to set.
   */
  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  /**
   * Gets a boolean indicating whether the rule has been satisfied during processing.
   * @return The property value.
   */
  public boolean isSatisfied() {
    return satisfied;
  }

  /**
   * Sets a boolean indicating whether the rule has been satisfied during processing.
   * @param satisfied The property value to set.
   */
  public void setSatisfied(boolean satisfied) {
    this.satisfied = satisfied;
  }
  
  /**
   * Gets a list (ArrayList) of dependencies. To use this list call <code>getDependencies().add</code>
   * or <code>getDependencies().get</code>.
   * @return The dependencies associated with the rule.
   */
  public ArrayList getDependencies() {
    // Returns the live list, so additions change this rule's dependencies.
    return depends;
  }
}
