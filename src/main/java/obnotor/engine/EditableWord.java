package obnotor.engine;

/**
 * A word of an editable dictionary: its kind (EditableTLex.E_PLAIN to E_FILEEXT, or -1 to remove
 * it) and the replacement or suggestions it holds.
 */
public class EditableWord
{
	public String word;
	/**
	 * As SpellCheckerTest shows: 0 plain, 1 replacement, 2 suggestion, 3 banned; value is null for
	 * 0 and 3.
	 */
	public int type;
	public String value;
}
