package obnotor.engine;

import obnotor.util.CharSequence;
import obnotor.util.DataReader;

/** A dictionary of characters handled by obnotor */
public class TLexRules implements CharChecker
{
/** word capitalization type */
public static final byte CAP_ANY = 0;

/** word capitalization type */
public static final byte CAP_PROPERNAME = 1;

/** word capitalization type */
public static final byte CAP_UP = 2;

/** word capitalization type */
public static final byte CAP_MIXED = 3;

public TLexRules() 
	{
	// Registered first so the terminator gets code 0.
	findChar(0,true);// word terminator
	CProps sp = findChar(' ',true);
	// the space can neither start, end nor belong to a word
	sp.flags = NON_INITIAL | NON_FINAL | SPACE;
	// The two highest table slots decode the ^ and $ rule markers, whose codes are -1 and -2.
	charTable_[0xFF] = new CProps('^',MRule.MATCH_START);
	charTable_[0xFE] = new CProps('$',MRule.MATCH_END);
	}

/** Used to have several languages share the same charset settings */
public void shareRules(TLexRules table) 
	{
	if ( table != null )
		{
		charHash_ = table.charHash_;
		charTable_ = table.charTable_;
		}
	else try 
		{
		// by default, words can be used with the letters from A->Z, a->z
		for ( char c = 'A' ; c <= 'Z' ; ++c ) defineWordChar(c);
		for ( char c = 'a' ; c <= 'z' ; ++c ) defineWordChar(c);
		defineWordChar('\ufffd');
		
		defineWordChar('-');
		defineWordChar('.');
		defineWordChar('\'');
		} catch ( SpellException exc )
			{ /* cannot happen */ }
	}

/** Returns the number of characters known */
public int getSize() { return charCount_; }

/** encodes a character, returns -1 if error */	
public byte encode(char c) 
	{
	CProps props = findChar(c,false);
	// -1 is also the code of MATCH_START, so callers cannot tell an unknown character from that
	// marker.
	return props == null ? -1 : props.code;
	}

/** encodes a string, returns null if error, supports $ and ^ if rule is true*/
public byte[] encode(String s, boolean rule) 
	{
	byte[] res = new byte[s.length()];
	// An unknown character makes the whole result null.
	for ( int c = res.length ; --c >= 0 ; )
		{
		char ch = s.charAt(c);
		if ( rule && ch == '$' ) res[c] = MRule.MATCH_END;
		else if ( rule && ch == '^' ) res[c] = MRule.MATCH_START;
		else
			{
			res[c] = encode(ch);
			if ( res[c] == -1 ) return null ;
			}
		}
	return res;
	}

/** decodes a character */	
public char decode(byte b)
	{
	return getChar(b).xvalue;
	}
	
/** decodes several characters into a string */
public String decode(byte[] b, int start, int length) 
	{
	char[] dec = new char[length];
	for ( int i = 0 ; i < length ; ++i )
		dec[i] = getChar(b[start+i]).xvalue;
	return new String(dec);
	}

/** Defines a character to be in words */
public CProps defineWordChar(char c) 
	throws SpellException
	{
	// Codes 254 and 255 are kept for the rule markers, so the count stops at 250.
	if ( charCount_ >= 250 ) throw new SpellException(
		"too many characters defined",charCount_);
	return findChar(c,true);
	}
	
 /** Defines another character an alias to the original */
public void defineRecoding(char c, int code)
	throws SpellException
	{
	// Creates the target if needed; later lookups of c return the target's properties.
	CProps pa = findChar(code,true);
	addAlias(pa,c);
	}

/**	Tells if a character belongs to a word */
public boolean isWordChar(char c)
	{
	CProps props = findChar(c,false);
	return props != null && (props.flags & SPACE) == 0;
	}

/** tells if a character can start a word */
public boolean isWordStart(char c)
	{
	CProps props = findChar(c,false);
	return props != null && (props.flags & (NON_INITIAL | SPACE)) == 0;
	}

/** tells if a character can end a word */
public boolean isWordEnd(char c)
	{
	CProps props = findChar(c,false);
	return props != null && (props.flags & (NON_FINAL | SPACE)) == 0;
	}

/** records a character tobe at the start of a word */
public void setInitial(byte code)
	{
	getChar(code).flags &= ~NON_INITIAL;
	}

/** records a character to be at the end of a word */
public void setFinal(byte code)
	{
	getChar(code).flags &= ~NON_FINAL;
	}

/** returns the capitalization type for a word */
public static byte capType(CharSequence str, int start, int len)
	{
	int upCnt = 0;
	// Non-letters are subtracted, so a word with no letters and no capitals gives CAP_UP.
	int letterCount = len;
	int capitalCnt = 0;
	boolean afterNonLetter = true;

	for ( int i = 0 ; i < len ; ++i )
		{
		char c = str.charAt(start+i);
		if ( Character.isUpperCase(c) )
			{
			++upCnt;
			// Counts capitals that begin a word part: "Jean-Paul" gives 2 capitals out of 2, so
			// CAP_PROPERNAME.
			if ( afterNonLetter ) ++capitalCnt;
			}
		afterNonLetter = ! Character.isLetter(c);
		if ( afterNonLetter ) --letterCount;
		}

	if ( upCnt == letterCount ) return CAP_UP;
	if ( upCnt != 0 ) return upCnt == capitalCnt ? CAP_PROPERNAME : CAP_MIXED;
	return CAP_ANY;
	}

/** add a new close character for this character */
public void addCloseCharacter(
		byte code,byte newFriend, byte dist) 
	{
	CProps props = getChar(code);
	// Pairs are stored as (character, distance); each addition copies the array and grows it by
	// two.
	int cfsize = props.closeFriends == null ? 0 : props.closeFriends.length;
		
	// create the map as needed
	byte[] ncf = new byte[cfsize+2];
	if ( cfsize > 0 ) System.arraycopy(props.closeFriends,0,ncf,0,cfsize);
		
	props.closeFriends = ncf;
	props.closeFriends[cfsize] = newFriend;
	props.closeFriends[cfsize+1] = dist;
	}

/** tells if two characters are close */
public int charCloseness(byte code1, byte code2, int defaultDist) 
	{
	CProps props = getChar(code1);
	if ( props == null ) return defaultDist;
	byte[] friends = props.closeFriends;
	if ( friends != null ) 
		for ( int i = friends.length-2 ; i >= 0 ; i -= 2 )
			if ( friends[i] == code2 ) return friends[i+1];
	return defaultDist;
	}
		
/** loads the character definitions and alterations rules */
public void load(DataReader reader) 
	throws SpellException
	{
	for ( int i = 0 ; i < MAX_CHARS_ ; ++i )
		{
		char c = (char)reader.getInt(2);
		// Only the first entry may be the terminator character 0; later zeros are empty slots.
		if ( c == '\0' && i > 0 ) continue;
		byte code = reader.getByte();
		CProps props;
		// Marker codes are stored straight into the table and do not use a character count.
		if ( code == MRule.MATCH_START || code == MRule.MATCH_END )
			charTable_[code & 0xFF] = props = new CProps(c,code);
		else props = defineWordChar(c);
		props.flags = reader.getByte();
		// reads close friend
		int nfr = reader.getInt(4);
		if ( nfr > 0 )
			props.closeFriends = reader.getBytes(nfr);
			
		// reads alteration rules
		int nconf = reader.getInt(2);
		MRule lastc = null;
		for ( int cf = 0 ; cf < nconf ; ++cf )
			{
			int ruleLength = reader.getInt(4);
			MRule nc = new MRule(null);
			nc.data = reader.getBytes(ruleLength);
			if ( lastc == null ) props.mistRules = nc;
			else lastc.next = nc;
			lastc = nc;
			}
		}
	}

protected static class CProps 
	{
	public char xvalue;
	public byte code;

	CProps(char v, byte code)
		{
		xvalue = v;
		this.code = code;
		}

	public byte flags = 0;
	
	// every other byte is a close character. every intermediate value is a
	// "closeness factor".
	public byte[] closeFriends;
	public MRule mistRules;
	
	public CProps next;
	public CProps alias;
	}

/** Stores one or more solutions to change one string into another with the same meaning */
protected static class MRule
	{
	public MRule(MRule next)
		{
		this.next = next;
		}
		
	/**
	 * Layout: count, length and characters of the left side, then repeated cost, length and
	 * characters of each alternative.
	 */
	public MRule(byte[] leftPart, MRule next)
		{
		this.next = next;
		data = new byte[leftPart.length+2];
		data[FIRST_ITEM] = 0;
		data[1] = (byte)leftPart.length;
		System.arraycopy(leftPart,0,data,2,leftPart.length);
		}

	byte[] data;
	public MRule next;

	static final int FIRST_ITEM = 0;
	static final byte MATCH_START = -1;
	static final byte MATCH_END = -2;

	final int itemCount() { return data[FIRST_ITEM]; }
	final int matchedChars()
		{
		int shifted = 0;
		for ( int p = itemSize(FIRST_ITEM) ; --p >= 0 ; )
			{
			if ( data[2+p] != MATCH_START && data[2+p] != MATCH_END ) ++shifted;
			}
		return shifted;
		}
	final int itemCost(int itemIndex) { return data[itemIndex]; }
	final int itemSize(int itemIndex) { return data[itemIndex+1]; }
	final int itemNext(int itemIndex) { return itemIndex+2+ data[itemIndex+1]; }
	final byte itemCode(int itemIndex, int rank) { return data[itemIndex+2+rank]; }
	final boolean itemEquals(int itemIndex, byte[] that)
		{
		if ( itemSize(itemIndex) != that.length ) return false;
		for ( int n = that.length ; --n >= 0 ; )
			if ( itemCode(itemIndex,n) != that[n] ) return false;
		return true;
		}

	void addItem(byte[] item, int cost)
		{
		// already there ??
		int cur = itemNext(FIRST_ITEM);
		int cnt = itemCount();
		while ( --cnt >= 0 )
			{
			if ( itemEquals(cur,item) ) return;
			cur = itemNext(cur);
			}
			
		// else : a new array
		byte[] ndata = new byte[data.length+item.length+2];
		int pw = 0;
		for ( int i = 0 ; i < data.length ; ++i ) ndata[pw++] = data[i];
		// The count byte is copied first and then incremented in the new array.
		++ndata[FIRST_ITEM];
		ndata[pw++] = (byte)cost;
		ndata[pw++] = (byte)item.length;
		for ( int ni = 0 ; ni < item.length ; ++ni )
			ndata[pw++] = item[ni];
		data = ndata;
		}
	
	boolean matches(byte[] word, int pos, int wlen)
		{
		int wpos = pos;
		for ( int end = 2 + data[FIRST_ITEM+1], p = 2 ; p < end ; ++p )
			{
			if ( data[p] == MATCH_START )
				{
				// pos, not wpos, so ^ holds only at the start of the word.
				if ( pos > 0 ) return false;
				}
			else if ( data[p] == MATCH_END )
				{
				if ( wpos < wlen ) return false;
				}
			else
				{
				if ( wpos >= wlen || data[p] != word[wpos] ) return false;
				++wpos;
				}
			}
		return true;
		}
	}

protected static final int MAX_CHARS_ = 256;
protected CProps[] charHash_ = new CProps[MAX_CHARS_];
protected CProps[] charTable_ = new CProps[MAX_CHARS_];
protected int charCount_ = 0;

static final byte NON_INITIAL = 1;
static final byte NON_FINAL = 2;
static final byte SPACE = 4;

protected CProps getChar(byte code)
	{
	return charTable_[code & 0xFF];
	}

protected CProps findChar(int c, boolean insert) 
	{
	// Characters sharing their low 8 bits share one chain.
	int hKey = c & 255;
	CProps p;
	for ( p = charHash_[hKey] ; p != null ; p = p.next )
		if ( p.xvalue == c ) return p.alias != null ? p.alias : p;
		
	if ( insert )
		{
		p = new CProps((char)c,(byte)charCount_++);
		p.next = charHash_[hKey];
		charHash_[hKey] = p;
		charTable_[p.code & 0xFF] = p;
		}
	return p;
	}

protected void addAlias(CProps props, int c) 
	{
	int hKey = c & 255;
	// Not put in charTable_: decoding the shared code yields the original character.
	CProps p = new CProps((char)c, props.code);
	p.alias = props;
	p.next = charHash_[hKey];
	charHash_[hKey] = p;
	}

}
