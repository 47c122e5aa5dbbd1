package oracle.wsm.policy.util;

import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.parser.impl.PolicyParser;

/**
 * Hands out the policy reader and writer. Callers name a format version; this library has one
 * document format, so every version gets the same shared parser.
 */
public final class PolicySerializerDeSerializerFactory {

  private static final PolicyParser PARSER = new PolicyParser();

  private PolicySerializerDeSerializerFactory() {
  }

  public static IPolicyReader getPolicyReader(int version) {
    return PARSER;
  }

  public static IPolicyWriter getPolicyWriter(int version) {
    return PARSER;
  }
}
