package oracle.wsm.cli.modifier;

/**
 * What a session client would use to change documents in its session. The session clients of
 * this library keep their changes themselves and return no modifier, so the type has no members.
 */
public interface Modifier {
}
