/*
 * Captures standard output while BuildInfo.main runs with no arguments and checks that exactly
 * three lines come out, each a padded label followed by the matching BuildInfo constant.
 */
package oracle.wsm.cli;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * BuildInfo.main prints the label, the transaction and the build time.
 */
public class BuildInfoTest {

  @Test
  public void mainPrintsLabelTransactionAndTime() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream saved = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      BuildInfo.main(new String[0]);
    } finally {
      System.setOut(saved);
    }
    // Splitting on \R accepts any line break, so the check holds whatever line separator the
    // platform uses.
    assertArrayEquals(new String[] {
        "VIEW_LABEL:     " + BuildInfo.VIEW_LABEL,
        "VIEW_TXN_NAME:  " + BuildInfo.VIEW_TXN_NAME,
        "BUILD_TIME:     " + BuildInfo.BUILD_TIME }, out.toString().split("\\R"));
  }
}
