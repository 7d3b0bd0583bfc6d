/*
 * Combines several TLex dictionaries into one. addMember shares this dictionary's rules with each
 * member. simpleSearch keeps the best word type found across the members, and approximateSearch
 * collects suggestions from all of them. compoundSearch builds on simpleSearch to try hyphenated
 * splits, unhyphenated splits and prefix-plus-word splits.
 */
package obnotor.engine;

import java.util.Vector;

public class CompositeTLex extends TLex
{
	CompositeTLex(Object location)
	{
		super(location);
	}

	void addMember(TLex dict)
	{
		shareRules(dict);
		members_.add(dict);
	}

	TLex getMember(int rank)
	{
		// With no members this returns null; otherwise rank must lie within the member count.
		return members_.size() == 0 ? null : (TLex) members_.get(rank);
	}

	int getCompoundMin()
	{
		// The first member's compound minimum stands for the whole composite.
		return members_.size() == 0 ? 0 : getMember(0).getCompoundMin();
	}

	/**
	 * The lowest word type wins, and on a tie the earlier member's flags are kept. The loop stops
	 * at type 0, and the method returns -1 when no member has an actual word.
	 */
	int simpleSearch(obnotor.util.CharSequence text, int wordStart, int wordLength) throws SpellException
	{
		int bestFlags = 4;
		int actualFlags = -1;
		for (int d = 0; d < members_.size(); ++d)
		{
			int flags = getMember(d).simpleSearch(text, wordStart, wordLength);
			if (actualWord(flags) && getWordType(flags) < bestFlags)
			{
				bestFlags = getWordType(flags);
				actualFlags = flags;
			}
			if (bestFlags == 0)
				break;
		}
		return actualFlags;
	}

	void approximateSearch(obnotor.util.CharSequence text, int wordStart, int wordLength, SuggestionBox box, int force) throws SpellException
	{
		for (int i = 0; i < members_.size(); ++i)
			getMember(i).approximateSearch(text, wordStart, wordLength, box, force);
	}

	boolean compoundSearch(obnotor.util.CharSequence text, int wordStart, int wordLength, boolean anyCompound, boolean allowPrefixes)
		throws SpellException
	{
		// The capitalisation of the whole word bounds the word type allowed for the first part.
		int capType = capType(text, wordStart, wordLength);
		if (anyCompound)
		{
			// Dashes are tried only from position 1 to wordLength-2, so both parts are non-empty;
			// for example, "re-do" splits into "re" and "do".
			for (int dash = 1; dash < wordLength-1; ++dash)
			{
				if (text.charAt(wordStart+dash) == '-')
				{
					int flags = simpleSearch(text, wordStart, dash);
					if (actualWord(flags) && getWordType(flags) <= capType)
					{
						int nStart = wordStart+dash+1;
						int nLen = wordLength-(dash+1);
						flags = simpleSearch(text, nStart, nLen);
						if (actualWord(flags) && getWordType(flags) <= capType(text, nStart, nLen))
							return true;
					}
				}
			}

			int compoundMin = getCompoundMin();
			if (compoundMin > 0)
			{
				// Both parts must have at least compoundMin characters: with min 3 and length 8,
				// splits fall at 3, 4 and 5.
				for (int pos = compoundMin; pos <= wordLength-compoundMin; ++pos)
				{
					int flags = simpleSearch(text, wordStart, pos);
					if (actualWord(flags) && getWordType(flags) <= capType)
					{
						flags = simpleSearch(text, wordStart+pos, wordLength-pos);
						// The second part is checked with validWord rather than against its own
						// capitalisation.
						if (validWord(flags, 1))
							return true;
					}
				}
			}
		}

		if (allowPrefixes)
		{
			// Prefix lengths run from 2 to wordLength-3, so the rest keeps at least 3 characters;
			// a 6-letter word tries prefixes of 2 and 3.
			for (int pos = 2; pos < wordLength-2; ++pos)
			{
				int flags = simpleSearch(text, wordStart, pos);
				if (actualWord(flags) && isaPrefix(flags))
				{
					flags = simpleSearch(text, wordStart+pos, wordLength-pos);
					if (actualWord(flags))
						return true;
				}
			}
		}
		return false;
	}

	Vector members_ = new Vector();
}
