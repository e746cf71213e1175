/*
 * Feeds bytes into RuleEngine through addData and checks when isSatisfied turns true. It does this
 * first with the packaged rules for the Response engine, then with an engine read from a document
 * built in the test.
 */
package com.teltavel.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltavel.sdk.framework.DocumentLoader;

import org.junit.Test;

/**
 * RuleEngine with the packaged RuleEngine.xml and with a supplied document.
 */
public class RuleEngineTest
{
  @Test
  public void packagedRulesDetectTheEndOfABatchResponse() throws Exception
  {
    RuleEngine engine = new RuleEngine("Response");
    assertEquals(1, engine.getRules().length);
    engine.addData("PID=123456 BATCH001\r".getBytes());
    assertFalse(engine.isSatisfied());
    // Data accumulates across addData calls: this second carriage return completes the match begun
    // by the first.
    engine.addData("\r".getBytes());
    assertTrue(engine.isSatisfied());
  }

  @Test
  public void suppliedEngineWithDependencies() throws Exception
  {
    String xml = "<RuleEngine minTime=\"0\"><Engine name=\"Error\">"
        + "<Rule name=\"Head\" method=\"match\" pattern=\"ERR\"/>"
        + "<Rule name=\"End\" method=\"match\" pattern=\"\\n\"><Depends>Head</Depends></Rule>"
        + "</Engine></RuleEngine>";
    RuleEngine engine = new RuleEngine("Error", new DocumentLoader().loadFromString(xml));
    // The end rule waits for the head rule, so an early newline does not count.
    engine.addData("x\nER".getBytes());
    assertFalse(engine.getRule("End").isSatisfied());
    // The R completes ERR across two calls, but End stays unsatisfied because its only newline
    // arrived before Head matched.
    engine.addData("R".getBytes());
    assertTrue(engine.getRule("Head").isSatisfied());
    assertFalse(engine.isSatisfied());
    engine.addData("\n".getBytes());
    assertTrue(engine.isSatisfied());
  }
}
