package com.teltavel.sdk.common;

import com.teltavel.sdk.filer.FilerException;
import com.teltavel.sdk.filer.FilerIF;
import com.teltavel.sdk.framework.DocumentLoader;
import com.teltavel.sdk.framework.interfaces.DocumentLoaderIF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class provides the ability to create an engine that interprets rules defined in an
 * XML format. The default XML format is defined in the file RuleEngine.xml.
 */
public class RuleEngine implements RuleEngineIF
{
  private String name = null;
  private CircularBuffer buffer = null;
  private ArrayList rules = new ArrayList();
  
  /**
   * Creates a RuleEngine instance of a specified name. RuleEngine.xml will be used to 
   * initialize values for the engine. If the engine name doesn't exist within RuleEngine.xml
   * then the default parameters (name="Default") will be used.
   * @param name The name of the rule engine.
   */
  public RuleEngine(String name) throws Exception
  {
    this(name, null);
  }
  
  /**
   * Creates a RuleEngine instance of a specified name and uses a specified XML document
   * as the definition of the available engines/rules. If the engine name doesn't exist
   * within RuleEngine.xml then the default parameters (name="Default") will be used.
   * @param name The name of the rule engine.
   * @param document The XML document representing the engine (same format as RuleEngine.xml).
   */
  public RuleEngine(String name, Document document) throws Exception
  {
    this.name = name;
    NodeList nodes = null;
    NodeList engineNodes = null;
    long overrideMinTime = 0;
    
    // The name is inserted as is into a quoted XPath literal, so it must not contain a single
    // quote.
    String xPath = Utils.concat("//RuleEngine/Engine[@name ='", name, "']/Rule");
    if (document != null)
    {
      engineNodes = Utils.getXPathNodes(document, "//RuleEngine");
      // A minTime on the supplied document's root wins even when that document has no rules for
      // this engine and the rules come from the fallback. 0 means not set.
      if (engineNodes != null && engineNodes.getLength() != 0)
        overrideMinTime = Utils.getLongAttributeValue("minTime", 0, engineNodes.item(0));
      nodes = Utils.getXPathNodes(document, xPath);
    }
    // Fallback order: the supplied document, then the RuleEngine.xml packaged beside this class,
    // then RuleEngine.xml under the config path.
    if (nodes == null || nodes.getLength() == 0)
    {
      document = Utils.getEmbeddedDocument("com/teltavel/sdk/common/RuleEngine.xml", this);
      if (document == null)
      {
        String path = FileHandler.getFilePath(this, "RuleEngine.xml", "config");
        if (path == null)
          throw new FilerException(FilerIF.Error.RULE_ENGINE_INIT_FAILED, 
                                   "Failed to load RuleEngine.xml");
        DocumentLoaderIF loader = new DocumentLoader();
        document = loader.loadFromFile(path);
      }
      nodes = Utils.getXPathNodes(document, xPath);
    }
    engineNodes = Utils.getXPathNodes(document, "//RuleEngine");
    
    // Precedence for each rule's minimum time: the rule's own minTime, then the supplied root
    // minTime, then the root minTime of the document used, then 5000 ms.
    long minTime = overrideMinTime;
    if (minTime == 0)
      minTime = Utils.getLongAttributeValue("minTime", 5000, engineNodes.item(0));
    
    // The "Default" engine is looked up only in the document finally in use.
    if (nodes == null || nodes.getLength() == 0)
      nodes = Utils.getXPathNodes(document, "//RuleEngine/Engine[@name ='Default']/Rule");
    if (nodes == null || nodes.getLength() == 0)
      throw new FilerException(FilerIF.Error.RULE_ENGINE_INIT_FAILED, 
                               "The specified engine could not be found.");
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      String ruleName = Utils.getAttributeValue("name", null, nodes.item(i));
      String method = Utils.getAttributeValue("method", null, nodes.item(i));
      String pattern = Utils.getAttributeValue("pattern", null, nodes.item(i));
      pattern = ConvertEscapeCharacters(pattern);
      boolean endRead = 
        Utils.stringToBoolean(Utils.getAttributeValue("endRead", "false", nodes.item(i)));
      long minMilliSeconds = Utils.getLongAttributeValue("minTime", minTime, nodes.item(i));
      Rule rule = new Rule(ruleName, method, pattern);
      rule.setMinMilliSeconds(minMilliSeconds);
      rule.setEndReadRequired(endRead);
      
      // Relative XPath, so only Depends children of this Rule element are read. Each one's text
      // names another rule.
      NodeList dependsNodes = Utils.getXPathNodes(nodes.item(i), "Depends");
      if (dependsNodes != null)
      {
        for (int j = 0; j < dependsNodes.getLength(); ++j)
        {
          String depends = Utils.getTextContent(dependsNodes.item(j));
          rule.getDependencies().add(depends);
        }
      }
      rules.add(rule);
    }
    // Sized once all rules are loaded, to the longest pattern. The buffer stays null when no rule
    // has a pattern.
    ResizeBuffer();
  }

  /**
   * Gets the name of the rule engine.
   * @return The name of the engine.
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Gets the buffer length to be used by the rule engine.
   * @return The length of the engine's internal buffer as a number of characters.
   */
  public int getLength()
  {
    if (buffer == null)
      return 0;
    else
      return buffer.getLimit();
  }
  
  /**
   * Gets a boolean indicating whether ALL rules in the rule engine have been satisfied.
   */
  public boolean isSatisfied()
  {
    // An engine with no rules counts as satisfied.
    for (int i = 0; i < rules.size(); ++i)
      if (!rule(i).isSatisfied())
        return false;
    return true;
  }
  
  /**
   * Gets a list containing all rules being evaluated within the engine.
   */
  public Rule[] getRules()
  {
    return (Rule[])rules.toArray(new Rule[rules.size()]);
  }
  
  /**
   * Gets the rule of a specified name.
   * @param name The name of the rule to return.
   * @return The Rule object found by name or null.
   */
  public Rule getRule(String name)
  {
    for (int i = 0; i < rules.size(); ++i)
      if (rule(i).getName().equals(name))
        return rule(i);
    return null;
  }
  
  /**
   * Adds a rule to the RuleEngine unless a rule of the same name already exists.
   * @param rule The Rule instance to add.
   * @return true if the rule was added, false otherwise.
   */
  public boolean addRule(Rule rule)
  {
    // The buffer isn't resized here. If it is still null because no earlier rule had a pattern,
    // addData ignores all input and this rule can never match.
    if (getRule(rule.getName()) == null)
    {
      rules.add(rule);
      return true;
    }
    return false;
  }
  
  /**
   * Process the new data and allow the engine to determine if all rules are satisified.
   * @param data The data to process.
   */
  public void addData(byte[] data)
  {
    if (buffer == null)
      return;
    for (int i = 0; i < data.length; ++i)
    {
      // Rules are evaluated after every byte, so a pattern is caught as soon as its last byte
      // arrives. It must fit in the window, whose length is the longest pending pattern.
      buffer.add(data[i]);
      ResolveRules();
    }
  }
  
  /**
   * Marks endRead as satisfied. This basically causes all rules marked "endRead" to be 
   * checked for satisfaction and finishes the processing of all data received. 
   */
  public void setEndRead()
  {
    Date time = Calendar.getInstance().getTime();
    for (int i = 0; i < rules.size(); ++i)
    {
      Rule rule = rule(i);
      // Rules marked endRead are satisfied only here, and only once their minimum time has passed
      // since timeMatched, the time of the pattern's first match. A later call can still satisfy
      // a rule that was too early.
      if (rule.isEndReadRequired() && rule.isPatternMatched())
      {
        long interval = time.getTime() - rule.getTimeMatched().getTime();
        if (interval >= rule.getMinMilliSeconds())
          rule.setSatisfied(true);
      }
    }
  }
  
  private void ResolveRules()
  {
    for (int i = 0; i < rules.size(); ++i)
    {
      Rule rule = rule(i);
      // Only the "match" method, in any letter case, is evaluated. A rule with any other method
      // never becomes satisfied here, which keeps isSatisfied false.
      if (!rule.isSatisfied() && rule.getMethod().equalsIgnoreCase("match"))
      {
        if (DependenciesAreMet(rule))
        {
          // The buffer holds only the most recent bytes. They are decoded with the platform
          // default charset before the pattern is searched for.
          String buff = new String(buffer.get());
          // The time of the first match is what setEndRead measures the minimum time from.
          if (!rule.isPatternMatched() && buff.indexOf(rule.getPattern()) != -1)
          {
            rule.setPatternMatched(true);
            rule.setTimeMatched(Calendar.getInstance().getTime());
          }
          // Tests the stored flag, so a match seen on an earlier byte still counts after it has
          // scrolled out of the buffer.
          if (rule.isPatternMatched() && !rule.isEndReadRequired())
            rule.setSatisfied(true);
        }
      }
    }
    // Satisfied rules stop counting toward the size, so the window can shrink. When the size
    // changes, the buffer is rebuilt and refilled with its current bytes.
    ResizeBuffer();
  }
  
  private boolean DependenciesAreMet(Rule rule)
  {
    for (int i = 0; i < rule.getDependencies().size(); ++i)
    {
      Rule depend = getRule((String)rule.getDependencies().get(i));
      // A dependency naming no existing rule is treated as met.
      if (depend != null && !depend.isSatisfied())
        return false;
    }
    return true;
  }
  
  // Sizes the buffer to the longest pattern of the rules not yet satisfied.
  private void ResizeBuffer()
  {
    int size = 0;
    for (int i = 0; i < rules.size(); ++i)
    {
      Rule rule = rule(i);
      if (!rule.isSatisfied() && rule.getPattern() != null && rule.getPattern().length() > size)
        size = rule.getPattern().length();
    }
    // With no pending patterns the current buffer is kept as it is.
    if (size == 0)
      return;
    if (buffer == null)
    {
      buffer = new CircularBuffer(size);
      return;
    }
    if (size == buffer.getLimit())
      return;
    byte[] bytes = buffer.get();
    buffer = new CircularBuffer(size);
    buffer.add(bytes);
  }
  
  private String ConvertEscapeCharacters(String pattern)
  {
    if (pattern == null)
      return pattern;
    
    // Each regex matches a literal backslash followed by a letter. For example, the four
    // characters \r\n in the XML become CR LF.
    String newPattern = pattern.replaceAll("\\\\r", "\r");
    newPattern = newPattern.replaceAll("\\\\n", "\n");
    newPattern = newPattern.replaceAll("\\\\t", "\t");
    
    // Entity text in the attribute is converted too, and "&nbsp;" becomes a plain space.
    newPattern = newPattern.replaceAll("&nbsp;", " ");
    newPattern = newPattern.replaceAll("&lt;", "<");
    newPattern = newPattern.replaceAll("&gt;", ">");
    return newPattern;
  }
  
  private Rule rule(int index)
  {
    return (Rule)rules.get(index);
  }
  
}
