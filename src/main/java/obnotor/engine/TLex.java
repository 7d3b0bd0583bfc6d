package obnotor.engine;

import obnotor.util.CharSequence;

import java.io.IOException;
import java.io.Writer;

/**
* Implements functions used with one Language dictionary
*/
public abstract class TLex extends TLexRules
{
/** Maximum length for a word */
public static final int MAX_WORD_LENGTH = 256;

/**
 * Exploration levels passed to approximateSearch; a force of 0 or less returns at once and
 * FORCE_MAX is the highest level given a larger cost ceiling.
 */
static final int FORCE_DEFAULT = 3;
static final int FORCE_MAX = 5;

// costs of the different kinds of mistakes
static final int COST_OF_INSERTION  = 15;
/**
 * Edit costs are summed along a search path and compared with the box's cost maximum, so raising
 * one makes that kind of correction rarer.
 */
static final int COST_OF_SWAPPING 	= 14;
static final int COST_OF_DELETION   = 17;
static final int COST_OF_CHANGE 	= 18;
static final int COST_OF_MISTAKE 	= 10;
static final int INCR_OF_MISTAKE  	= 3;
static final int COST_OF_KEYBOARD_SLIP = 13;
static final int COST_OF_SPLIT      = 27;

/**
 * A zero cost means a correction of this kind costs nothing against the cost maximum.
 */
static final int COST_OF_LEARNED = 0;

/**
 * Integer division: 10/3 gives 3.
 */
static final int COST_OF_BAD_CAP = COST_OF_MISTAKE/3;
static final int COST_OF_FREQUENT = -3;

/**
 * Declared here but not read by any code in this class.
 */
static final int QUICK_MIN = 4;

Object location_;

TLex(Object location) 
	{
	setLocation(location);
	}

/** gets the location object (most likely a reader) */
public Object getLocation() { return location_; }

/** sets the location object (most likely a reader) */
void setLocation(Object location)
	{
	location_ = location;
	}

/** sets the copyright notice for the dictionary */
public void setCopyright(String notice) 
	{
	copyright_ = notice;
	}
	
/** gets the copyright notice for the dictionary */
public String getCopyright() { return copyright_; }

String copyright_ = "";
/**
 * Root of the trie; searches and splits restart from it.
 */
int rootNode_;

/** simply tells if a word exists and how: returns the flags of the word,
    or -1 if it is not in the dictionary
*/			 
int simpleSearch(CharSequence cin, int wstart, int wlength)
	throws SpellException
	{
	// Fills word_ and wLength_, and throws before any search if a character has no code.
	encodeWord(cin,wstart,wlength);
	// A negative result means the path left the trie; getFlags is only called on a reached node.
	int end = searchItem(rootNode_,word_,0,wlength);
	if ( end < 0 )
		return -1;
		
	return getFlags(end);
	}

/** Performs a "normal" search in the dictionary: approximates the string
typed by the user by several others which are more or less close. These
close words have to be actual words of the language we are checking.
Results are added in <code>box</code>

@param force the level of exploration, from 0 (nothing to do) to FORCE_MAX
*/
void approximateSearch(CharSequence cin, int wstart, int wlength,
			SuggestionBox box, int force)
	throws SpellException
	{
	// Force 0 or less means no exploration at all, so the box is left untouched.
	if ( force <= 0 ) return;

	encodeWord(cin,wstart,wlength);

	box_ = box;
	box_.setRules(this);
	stepCnt_ = 0;

	// Runs up to wlength inclusive so that rules anchored on the end of the word (MATCH_END) get a
	// slot past the last character.
	for ( int i = 0 ; i <= wlength ; ++i )
		{
		CProps cp = getChar(i < wlength ? word_[i] : MRule.MATCH_END);
		MRule crule = cp.mistRules;
		// Keeps only the first rule in the character's list that matches here; later matching
		// rules at the same position are not tried.
		while ( crule != null && crule.matches(word_,i,wlength) == false )
			crule = crule.next;
		matchedMRule_[i] = crule;
		}

	// Resets cursor and cost so both passes start from an empty candidate.
	box_.back(0,0);// init cursor and cost

	// first pass: quick search
	int quickCost = 32;
	// Force 0 or 1 gives a ceiling of 22 instead of 32, which admits about one cheap edit.
	if ( force <= 1 )
		quickCost -= COST_OF_MISTAKE;
	box_.setCostMaximum(quickCost);
	approxSearch(0,rootNode_);

	// if the quick search found few results, also try compound suggestions
	if ( box_.getCount() < 5 ) compoundSuggest();

	// second pass: only if very few solutions and if high force
	if ( force >= 3 
		&& box_.getCount() < (force <= 3 ? 3 : 5) )
		{
		// The second pass reruns the whole search with a higher ceiling: 45, 51 at force 4, 57 at
		// force 5.
		box_.back(0,0);
		int hiCost = 45;
		if ( force > 3 ) hiCost += 6;
		if ( force > 4 ) hiCost += 6;
		box_.setCostMaximum(hiCost);
		approxSearch(0,rootNode_);
		}
	// Search for a compound wrd
	if ( ! combinedSplit_ ) splitSearch(0,0);
	}

/**
 * Search state shared by the recursive calls; it makes one TLex unusable by two searches at once.
 */
int stepCnt_;
byte[] word_ = new byte[MAX_WORD_LENGTH];
int wLength_;
/**
 * One slot more than word_ so that the end-of-word position also has a rule.
 */
MRule[] matchedMRule_ = new MRule[MAX_WORD_LENGTH+1];
SuggestionBox box_;

boolean combinedSplit_ = true;
int splitMax_ = 1;
int compoundMin_ = 0; 

// can be shared by different classes implementing step, getFlags and newKEnum
/** Makes one step toward a word frow its root */
int step(int node, byte tag)
	{
	throw new RuntimeException("abstract method called");
	}

/** Provides a key enumeration to look in all the children of the node */
KEnum newKEnum(int node)
	{
	throw new RuntimeException("abstract method called");
	}

/** Minimum lenght for the compound forming (if any) */
int getCompoundMin() 
	{
	return 0;
	}

/** Tells if the node is terminal, and if so what kind of word (see SuggestionBox) */
int getFlags(int node)
	{
	throw new RuntimeException("abstract method called");
	}

static final byte FREQUENT_FLAG = 8;
static final byte PREFIX_FLAG = 16;

/** gives the flag value for a word of this type */
static byte wordFlags(int type) 
	{
	// Bit 0 marks a word, bits 1-2 hold the capitalization type: type 2 (CAP_UP) gives 1 + 4 = 5.
	return (byte)( 1 + ( type << 1 ) );
	}

/**tells the type of the word given one of its 'flags' */
static final int getWordType(int flags) 
	{
	// Keeps the three low bits and drops the word bit: flags 5 gives type 2.
	return ( flags & 7 ) >> 1;
	}
	
/** gives the character at rank i of a word of capitalization type capType, as it is written */
static final char applyCap(char c, int capType, int i)
	{
	return capType == CAP_UP || ( capType == CAP_PROPERNAME && i == 0 )
		? Character.toUpperCase(c) : c;
	}

/** tells if flags represents an exising word */
static final boolean actualWord(int flags) 
	{
	// Non-positive flags, such as those of a missing node, never count as a word.
	return flags > 0 && ( flags & 1 ) != 0;
	}
	
/** tells if flags represent a word of type "at most" "maxCap" */
static final boolean validWord(int flags, int maxCap) 
	{
	return actualWord(flags) && getWordType(flags) <= maxCap;
	}
	
static final boolean isaPrefix(int flags) 
	{
	return flags > 0 && ( flags & PREFIX_FLAG ) != 0;
	}

/** Interface to predicate a function which will be called for each word inthe dictionary */
public interface Visitor
	{
	/** Called when a word is found */
	void getWord(char[] cin, int wlength, int capType, int node);
	}
	
static class Fragment 
	{
	int start;
	int length;

	Fragment(int s, int l) { start = s; length = l; }
	}

interface KEnum 
	{
    boolean next();

    int getCurrentNode();

    byte getCurrentChar();
	}

/** Stores encoded version of a word. returns it's capitalization type */	
int encodeWord(CharSequence cin, int wstart, int wlength) 
	throws SpellException
	{
	// Stored before the buffer check so that approxSearch and splitSearch see the new length.
	wLength_ = wlength;
	int capt = capType(cin,wstart,wlength);
	// Folds to lower case unless the case is mixed, so that mixed-case words keep their exact
	// letters.
	boolean loz = capt != CAP_MIXED;

	// increase word_ maximum length, keeping the slot past the end that approxSearch reads, and
	// the rule array with it
	if ( wLength_ >= word_.length )
		{
		word_ = new byte[wlength+1];
		matchedMRule_ = new MRule[wlength+1];
		}

	for ( int i = 0 ; i < wlength ; ++i )
		{
		char c = cin.charAt(wstart+i);
		word_[i] = encode(loz ? Character.toLowerCase(c) : c);
		if ( word_[i] == -1 ) throw new SpellException(
				"character '"+c+"' not accepted", i);
		}
	return capt;
	}

int searchItem(int node, byte[] word, int wstart, int wend) 
	{
	for ( int i = wstart ; i < wend ; ++i )
		{
		// Checked before each step, so a zero or negative node ends the walk with -1 while
		// characters remain; an empty range returns the start node.
		if ( node <= 0 ) return -1;
		node = step(node,word[i]);
		}
	return node;
	}

void approxSearch(int wstart, int node)
	{
	MRule rule;
	KEnum kenum;
	
	// Every branch restores cursor and cost to these values, so branches see the candidate as it
	// was on entry.
	int savedCursor = box_.getCursor();
	int savedCost = box_.getCost();
	int flag = getFlags(node);

	// A candidate is stored only once all typed characters are consumed; insertions may still
	// extend it below.
	if ( wstart >= wLength_ && actualWord(flag) )
		{
		box_.storeWord(flag);
		}
	if ( node <= 0 ) return;
	if ( wstart > wLength_ )
		throw new RuntimeException("BUG wstart "+wstart+" > "+wLength_);
	
	// Reads word_[wstart] even when wstart equals wLength_, which is why the match branch tests
	// the length again.
	int nextNode = step(node,word_[wstart]);

	// Match
	if ( nextNode >= 0 && wstart < wLength_ )
		{
		box_.put(word_[wstart]);
		approxSearch(wstart+1,nextNode);
		box_.back(savedCursor,savedCost);
		}
	
	// Deletion
	if ( wstart < wLength_ 
		&& box_.checkCost(COST_OF_DELETION) )
		{
		box_.putCost(COST_OF_DELETION);
		approxSearch(wstart+1,node);
		box_.back(savedCursor,savedCost);
		}

	// Swap (2 chars)
	if ( wstart + 2 <= wLength_ 
		&& box_.checkCost(COST_OF_SWAPPING) )
		{
		nextNode = step(node,word_[wstart+1]);
		if ( nextNode > 0 )
			{
			nextNode = step(nextNode,word_[wstart]);
			if ( nextNode >= 0 )
				{
				box_.put(word_[wstart+1]);
				box_.put(word_[wstart]);
				box_.putCost(COST_OF_SWAPPING);
				approxSearch(wstart+2,nextNode);
				}
			}
		// Restores state even when the swapped path is missing.
		box_.back(savedCursor,savedCost);
		}

	// Insert	
	kenum = newKEnum(node);
	while ( kenum.next() )
		{
		nextNode = kenum.getCurrentNode();
		byte ch = kenum.getCurrentChar();
		if ( box_.checkCost(COST_OF_INSERTION) )
			{
			box_.put(ch);
			box_.putCost(COST_OF_INSERTION);
			approxSearch(wstart,nextNode);
			box_.back(savedCursor,savedCost);
			}

		// Change
		if ( wstart < wLength_ )
			{
			// A character pair listed as close costs its stored distance instead of the default
			// change cost.
			int cost = charCloseness(ch,word_[wstart],COST_OF_CHANGE);
			if ( box_.checkCost(cost) )
				{
				box_.put(ch);
				box_.putCost(cost);
				approxSearch(wstart+1,nextNode);
                box_.back(savedCursor,savedCost);
                }
			}
		}

	// Change several chars at once
	if ( matchedMRule_[wstart] != null )
		{
		rule = matchedMRule_[wstart];
		// The first item is the matched left side; alternatives start after it, and itemCount
		// gives how many are tried.
		int itemIndex = rule.itemNext(MRule.FIRST_ITEM);
		// Input advances by the real characters of the left side; ^ and $ markers consume nothing.
		int shifted = rule.matchedChars();
		int nrep = rule.itemCount();
		while ( --nrep >= 0 )
			{
			nextNode = tryAlternative(node,wstart,rule,itemIndex);
			if ( nextNode >= 0 && box_.checkCost( rule.itemCost(itemIndex) ) )
				{
				putAlternative(rule,itemIndex);
				approxSearch(wstart+shifted
								,nextNode);
				box_.back(savedCursor,savedCost);
            	}
			itemIndex = rule.itemNext(itemIndex);
			}
		}
		
	// Split the word here and restart from the root
	if ( combinedSplit_ 
			&& wstart > 1 && wstart <= wLength_-2
			&& actualWord(flag) )
		{
		int compCnt = box_.split(0);
		int compCost = COST_OF_SPLIT;
		// A second split costs 40 instead of 27.
		if ( compCnt > 0 ) compCost += 13;// already split once
		if ( box_.checkCost(compCost) )
			{
			box_.split(1);
			// Prefixes are joined to the next part directly; full words get a space.
			if ( ! isaPrefix(flag) ) box_.put(encode(' '));
			box_.putCost(compCost);
			approxSearch(wstart,rootNode_);
			box_.back(savedCursor,savedCost);
			// split(-1) undoes the split(1) count after the branch.
			box_.split(-1);
			}
		}
	}

boolean splitSearch(int wstart, int count) 
	{
	// The rest of the word is accepted whole, charged one change cost per split so far.
	int nextNode = searchItem(rootNode_,word_, wstart,wLength_);
	int flags = getFlags(nextNode);
	if ( actualWord(flags) )
		{
		box_.put(word_, wstart,wLength_);
		box_.putCost(COST_OF_CHANGE*count);
		box_.storeWord(flags);
		return true;
		}
	// splitMax_ limits recursion depth; with the default of 1 only two-part splits are tried.
	if ( count >= splitMax_ ) 
		return false;

	int savedCursor = box_.getCursor();
	int savedCost = box_.getCost();
	boolean ret = false;
	for ( int p = wstart+1 ; p < wLength_ ; ++p )
		{
		nextNode = searchItem(rootNode_,word_, wstart,p);// test 1st part
		flags = getFlags(nextNode);
		// Only parts of type 0 (CAP_ANY), or paths that reach no word, are accepted as first
		// parts.
		if ( getWordType(flags) == 0 )
			{
			box_.put(word_,wstart,p);
			box_.put(encode(' '));
			box_.split(1);
			if ( splitSearch(p,count+1) ) ret = true;
			box_.split(-1);
			}
		box_.back(savedCursor,savedCost);		
		}
	return ret;
	}

void compoundSuggest() 
	{
	byte sepa = encode('-');
	int savedLength = 0;
	int wl;
	// A hyphen is looked for only past the second character and before the last one.
	for ( int d = 2 ; d < wLength_-1 ; ++d )
		{
		if ( word_[d] == sepa )
			{
			wl = d;
			int nextNode = searchItem(rootNode_,word_,0,wl);
			int flags = getFlags(nextNode);
			// If the part before the hyphen is not known, the part including the hyphen is tried.
			if ( ! actualWord(flags) && ! isaPrefix(flags) )
				{
				nextNode = searchItem(rootNode_,word_,0,++wl);
				flags = getFlags(nextNode);
				}
			if ( actualWord(flags) || isaPrefix(flags) )
				{
				box_.put(word_,0,d);
				box_.put(sepa);
				approxSearch(d+1,rootNode_);
				box_.back(0,0);
				}
			else
				{
				nextNode = searchItem(rootNode_,word_,wl,wLength_);
				flags = getFlags(nextNode);
				if ( actualWord(flags) )
					{
					// Searches only the part before the hyphen, with the known rest attached as a
					// suffix; wLength_ is restored afterwards.
					savedLength = wLength_;
					wLength_ = d;
					box_.setSuffix(decode(word_,d,savedLength-d));
					approxSearch(0,rootNode_);
					box_.setSuffix(null);
					wLength_ = savedLength;
					}
				}
			}
		}
	}

// returns -1 if we have stepped over a non existing dictionary entry
int tryAlternative(int node, int wstart, MRule rule, int itemIndex) 
	{
	int curNode = node;
	int l = rule.itemSize(itemIndex);

	for ( int p = 0 ; p < l ; ++p ) 
		{
		byte value = rule.itemCode(itemIndex,p);
		if ( value == MRule.MATCH_START )
			{
			// A ^ item applies only when the edit starts at the first character.
			if ( wstart > 0 ) return -1;
			}
		else if ( value == MRule.MATCH_END )
			{
			// A $ item requires the path reached so far to end a word.
			if ( ! actualWord(getFlags(curNode)) ) return -1;
			}
		else if ( curNode > 0 )
			curNode = step(curNode,value);
		else return -1;
		}
	return curNode;
	}

void putAlternative(MRule rule, int itemIndex) 
	{
	int l = rule.itemSize(itemIndex);
	for ( int p = 0 ; p < l ; ++p ) 
		{
		byte value = rule.itemCode(itemIndex,p);
		if ( value != MRule.MATCH_START && value != MRule.MATCH_END )
			box_.put(value);
		}
	box_.putCost(rule.itemCost(itemIndex));
	}

void visit(Visitor visitor)
	{
	// Words longer than MAX_WORD_LENGTH overflow this buffer.
	char[] ra = new char[MAX_WORD_LENGTH];

	visit(visitor,ra,0,rootNode_);
	}

private void visit(Visitor visitor, char[] ra, int depth, int node) 
	{
	int flags = getFlags(node);
	if ( actualWord(flags) )
		{
		visitor.getWord(ra, depth,getWordType(flags),node);
		}
	KEnum kenum = newKEnum(node);
	while ( kenum.next() )
		{
		ra[depth] = decode(kenum.getCurrentChar());
		int kid = kenum.getCurrentNode();
		if ( kid > 0 )
			visit(visitor,ra,depth+1,kid);
		else if ( kid == 0 && actualWord(getFlags(kid)) )
			{
			int flg = getFlags(kid);
			visitor.getWord(ra, depth+1,
				getWordType(flg),kid);
			}
		}
	}

void dump(final Writer out)
  	{
	visit(new Visitor() {
		public void getWord(char[] cin, int wlength, int capType, int node)
			{
			try {
			for ( int i = 0 ; i < wlength ; ++i )
				out.write(applyCap(cin[i],capType,i));
			out.write('\n');
			} catch (IOException exc) 
				{ throw new RuntimeException(exc.getMessage()); }
			}
	});
  	}
  	
}
