package obnotor.engine;

/**
 * Dictionary manager item. General description of a "language"
 * as made available by a DictionaryManager.
 */
public class DictionaryManagerItem
{
	/**
	 * The name stands in for both language names until they are set.
	 */
	DictionaryManagerItem(String name)
	{
		this.name = local = english = name;
	}

	/**
	 * Simple dictionary name or language code relative to default
	 * location specified in setAccessPath.
	 */
	public String name;

	/**
	 * Language name in english.
	 */
	public String english = "?";

	/**
	 * Language name in native language.
	 */
	public String local = "?";

	/**
	 * Character-set name.
	 */
	public String encoding;

	/**
	 * Specific URL for dictionary source.
	 */
	public Object location;
}
