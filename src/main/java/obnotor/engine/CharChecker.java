package obnotor.engine;

/**
 * Tells which characters make up words, as the rules of a dictionary define them.
 */
public interface CharChecker
{
	/**
	 * The three tests are separate, so a character can be allowed inside a word but not at its
	 * ends.
	 */
	boolean isWordChar(char c);

	boolean isWordStart(char c);

	boolean isWordEnd(char c);
}
