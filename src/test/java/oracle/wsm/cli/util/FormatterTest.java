package oracle.wsm.cli.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Formatter fills a "cli" key's text with its arguments and passes any other text through as it is.
 */
public class FormatterTest {

  @Test
  public void keyIsFormattedWithArguments() {
    assertEquals("The policy oracle/p1 was added to the policy set gps1.",
        Formatter.formatMessage("REFERENCE_ADDED_TO_POLICYSET", "oracle/p1", "gps1"));
  }

  @Test
  public void textThatIsNoKeyComesBackUnchanged() {
    String certificate = "-----BEGIN CERTIFICATE-----\nMIIB{0}'x'{ab}==\n-----END CERTIFICATE-----";
    assertEquals(certificate, Formatter.formatMessage(certificate));
    assertEquals("\t\t\t\tit's {1}", Formatter.formatMessage("\t\t\t\tit's {1}"));
  }
}
