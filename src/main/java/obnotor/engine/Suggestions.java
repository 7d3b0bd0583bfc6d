package obnotor.engine;

/**
 * The corrections offered for one word, best first.
 */
public interface Suggestions
{
	boolean contain(String word, int maxRank);

	/**
	 * Empty, not null, when nothing is offered, as for a 300-letter word in SpellCheckerTest.
	 */
	String[] toArray();
}
