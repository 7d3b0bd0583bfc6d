/*
 * Builds a spelling dictionary as a tree of encoded characters and writes it out as one compiled
 * binary file. main reads the options and creates the builder, which sets up default word
 * characters and case pairs. It then applies a rules file and adds or subtracts the words of each
 * input file, reading it as a compiled dictionary first and as plain text otherwise. Next it flags
 * frequent words and prefixes and can dump the word list. generate() then finds repeated subtrees
 * to share and writes the character table, the tree, the shared suffixes and a control block,
 * patching the header last. The word tree, the suffix map and the suffixEnabled_ switch are shared
 * between the sharing pass and the writer.
 */
package obnotor.engine;

import obnotor.util.CLOptions;
import obnotor.util.DataWriter;
import obnotor.util.QuickSort;
import obnotor.util.StringBufferCharSeq;
import obnotor.util.StringCharSeq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Relies on inherited members such as encode, defineWordChar, addCloseCharacter and charTable_ for
 * the character table that save() writes.
 */
public class CompiledTLexBuilder extends TLex
{
    /**
     * Root of the word tree: each path from it spells an encoded word, and a node whose type_ is
     * nonzero ends a stored word.
     */
    Node tree_;
    DataWriter dataOut_;
    DictionaryManager dman_;
    /**
     * The current rules line and its number are kept only so parseError can quote them.
     */
    String line_;
    int lineNum_;

    public CompiledTLexBuilder()
    {
	super("");
	try {
	    // Letters may start a word, and later lines add NON_INITIAL and NON_FINAL flags to the
	    // other characters. Flags accumulate, so a character listed twice keeps both sets.
	    defineWordChars("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 0);
	    defineWordChars("0123456789", NON_INITIAL);
	    defineWordChars("-.'", NON_INITIAL | NON_FINAL);
	    defineWordChars(":", NON_INITIAL | NON_FINAL);
	    defineWordChars("@\\", NON_FINAL);
	    defineWordChars("_/", 0);

	    // Each lower-case letter and its upper-case form are made close to each other at cost 7,
	    // in both directions.
	    final byte cost = 7;
	    for (char c = 'a'; c <= 'z'; c++) {
		char u = Character.toUpperCase(c);
		addCloseCharacter(encode(c), encode(u), cost);
		addCloseCharacter(encode(u), encode(c), cost);
	    }
	} catch(SpellException e){
	    e.printStackTrace();
	}

	tree_ = new Node((byte)0);
    }

    /**
     * The capitalisation type is computed over the whole word and then decides how the word is
     * stored.
     */
    boolean addWord(String word)
    {
	obnotor.util.CharSequence seq = new StringCharSeq(word);
	return addWord(seq, capType(seq, 0, seq.length()));
    }

    boolean addWord(StringBuffer word)
    {
	obnotor.util.CharSequence seq = new StringBufferCharSeq(word);
	return addWord(seq, capType(seq, 0, seq.length()));
    }

    /**
     * Encodes into the shared encodedWord_ buffer and gives up with false, adding nothing, if the
     * word is too long or any character encodes to -1; for example, "Paris" as a non-mixed type is
     * stored as "paris".
     */
    boolean addWord(obnotor.util.CharSequence word, byte type)
    {
	// Mixed-case words keep their case as written; every other type is stored lower-cased.
	boolean tolower = (type != CAP_MIXED);
	int L  = word.length();
	if (L > encodedWord_.length) return false;

	for (int i = 0; i < L; i++) {
	    char c = word.charAt(i);
	    byte b = encode(tolower ? Character.toLowerCase(c) : c);
	    if (b == -1) return false;
	    encodedWord_[i] = b;
	}
	return addWord(encodedWord_, L, type);
    }

 
    /**
     * Walks the tree and creates any missing nodes. The end node keeps the smallest word type
     * seen, so adding a word with type 2 and then type 1 leaves the flags of type 1. Always
     * returns true.
     */
    private boolean addWord(byte word[], int length, byte type)
    {
	Node r= tree_;
	for (int i = 0; i < length; i++) 
	    r=r.getChild(word[i], true);
	byte flags = wordFlags(type);
	if (r.type_ == 0 || getWordType(r.type_) > type)
	    r.type_ = flags;
	return true;
    }

    /**
     * Walks without creating nodes, so an unknown character or a missing path leaves the tree
     * unchanged. Clearing type_ unmarks only this word; nodes and longer words below it stay.
     */
    void subtractWord(obnotor.util.CharSequence word)
    {
	int L = word.length();
	boolean tolower = (capType(word, 0, L) != CAP_MIXED);

	Node r = tree_;
	for (int i = 0; i < L; i++) {
	    char c = word.charAt(i);
	    byte b = encode(tolower ? Character.toLowerCase(c) : c);
	    if (b == -1) return;
	    r = r.getChild(b, false);
	    if (r == null) return;
	}
	r.type_ = 0;
    }

    /**
     * Sets FREQUENT_FLAG on an existing path only, and returns false when any character is
     * unencodable or the path is absent.
     */
    boolean frequentWord(String word)
    {
	int L = word.length();
	boolean tolower = (capType(new StringCharSeq(word), 0, L) != CAP_MIXED);

	Node r= tree_;
	for (int i = 0; i < L; i++) {
	    char c = word.charAt(i);
	    byte b = encode(tolower ? Character.toLowerCase(c) : c);
	    if (b == -1) 
		return false;
	    r = r.getChild(b, false);
	    if (r == null) {
	    return false;
	    }
	}
	r.type_ |= FREQUENT_FLAG;
	return true;
    }

    /**
     * Always lower-cases and creates the path. An unencodable character returns false, even after
     * earlier nodes on the path were already created.
     */
    boolean prefixWord(String word)
    {
	int L = word.length();
	Node r = tree_;
	for (int i = 0; i < L; i++) {
	    char c = word.charAt(i);
	    byte b = encode(Character.toLowerCase(c));
	    if (b == -1) return false;
	    r = r.getChild(b, true);
	}
	r.type_ |= 0x11;
	return true;
    }


    /**
     * Reads until end of input, one directive per line; tokens are split on whitespace, and a
     * token starting with '#' drops itself and the rest of the line.
     */
    void parseRules(LineNumberReader input)
	throws IOException, SpellException
    {
	String tokens[] = new String[100];

	for (;;) {
	    line_ = input.readLine();
	    lineNum_ = input.getLineNumber();
	    if (line_ == null) return;
	    StringTokenizer tkn = new StringTokenizer(line_);
	    int ntoken = 0;
	    while (tkn.hasMoreTokens()) {
		tokens[ntoken] = tkn.nextToken();
		if (tokens[ntoken].charAt(0) == '#') break;
		ntoken++;
	    }

	    // Blank lines and lines holding only a comment are skipped.
	    if (ntoken == 0) continue; // empty line

	    if (tokens[0].equals("%chars")) {
		if (ntoken != 2) parseError("expecting one string");
		defineWordChars(tokens[1], 0);
		continue;
	    }
	    if (tokens[0].equals("%recode")) {
		if (ntoken != 3) parseError("expecting a character and an hexadecimal code");
		// Only the first character of the token is used, and the code is read in base 16, so "e9"
		// gives 233.
		defineRecoding(tokens[1].charAt(0),
		    Integer.parseInt(tokens[2], 16));
		continue;
	    }
	    if (tokens[0].equals("%noninitial")) {
		if (ntoken != 2) parseError("expecting one string");
		defineWordChars(tokens[1], NON_INITIAL);
		continue;
	    }
	    if (tokens[0].equals("%nonfinal")) {
		if (ntoken != 2) parseError("expecting one string");
		defineWordChars(tokens[1], NON_FINAL);
		continue;
	    }
	    // compoundMin_ is later copied into the file header by generate().
	    if (tokens[0].equals("%compoundmin")) {
		if (ntoken != 2) 
		    parseError("expecting one integer");
		else 
		    compoundMin_ = Integer.parseInt(tokens[1]);
		continue;
	    }
	    if (tokens[0].equals("%kbline")) {
		if (ntoken != 2) parseError("expecting one string");
		String kbline = tokens[1];
		// Each pair of neighbouring keys becomes close in both directions at the keyboard slip cost;
		// "qwe" gives q-w and w-e.
		for (int c = kbline.length(); --c > 0; ) {
		    byte b1 = encode(kbline.charAt(c-1));
		    byte b2 = encode(kbline.charAt(c));
		    if (b1 == -1 || b2 == -1) 
			parseError("illegal characters");

		    addCloseCharacter(b1, b2, (byte)COST_OF_KEYBOARD_SLIP);
		    addCloseCharacter(b2, b1, (byte)COST_OF_KEYBOARD_SLIP);
		}
		continue;
	    }
	    // The single argument is checked and otherwise ignored.
	    if (tokens[0].equals("%pattern")) {
		if (ntoken != 2) parseError("expecting string");
		continue;
	    }

	    // Trailing '+' and '-' signs on the keyword adjust the cost. Every ordered pair of
	    // arguments is stored, so three arguments make nine calls, of which the three self-pairs
	    // are skipped.
	    if (tokens[0].startsWith("%mistake")) {
		int cost = parseModifiedCost(tokens[0], COST_OF_MISTAKE, INCR_OF_MISTAKE);
		for (int t1 = 1; t1 < ntoken; t1++) {
		    for (int t2 = 1; t2 < ntoken; t2++) {
			storeMistake(tokens[t1], tokens[t2], cost);
		    }
		}
		continue;
	    }
	    parseError("illegal line");
	}
    }


    /**
     * Sharing must run before writing, because the written child codes depend on the suffix codes
     * it assigns.
     */
    void generate(String path) throws IOException
    {
	System.out.println(Node.tcount + " nodes");
	shareSuffixes();
	dataOut_ = new DataWriter(path);
	dataOut_.setLength(0);
	// The header bytes are reserved and filled after save(), once the control block offset is
	// known.
	dataOut_.write(new byte[CompiledTLex.HEADER_SIZE]);
	int mainRoot = save();
	dataOut_.seek(0);    
	dataOut_.write(CompiledTLex.MAGIC);
	dataOut_.write(CompiledTLex.MAJOR_VERSION);
	dataOut_.write(CompiledTLex.MINOR_VERSION);
	// mainRoot is the control block offset that save() returns, not the tree root itself.
	dataOut_.fixedInt(mainRoot, 4);
	dataOut_.fixedInt(compoundMin_, 4);
	dataOut_.close();
    }

    void dumpWords(Writer output)
    {
	dumpWords(tree_, output);
    }


    /**
     * Children form a singly linked sibling list kept sorted by ch_ as a signed byte; offset_ is
     * the file position set once the node is written.
     */
    protected static class Node 
    {
	Node next_;
	Node kids_;
	byte ch_;
	byte type_ = 0;
	int offset_ = 0;
	String shareKey;

	/**
	 * Counts nodes made by getChild, so the root is not included.
	 */
	static int tcount = 0;

	Node(byte ch) { ch_ = ch; }

	/**
	 * Stops at the first sibling with a larger code so the list stays sorted; with children b and
	 * d, inserting c links b to c to d.
	 */
	Node getChild(byte c, boolean create)
	{
	    Node kid = kids_;
	    Node last = null;
	    for (; kid != null; kid = kid.next_) {
		if (kid.ch_ == c) return kid;
		if (kid.ch_ > c) break;
		last = kid;
	    }
	    if (!create) return null;
	    tcount++;
	    Node nkid = new Node(c);
	    if (last == null)
		kids_ = nkid;
	    else
		last.next_ = nkid;

	    nkid.next_ = kid;
	    return nkid;
	}
    }


    /**
     * Flags are ORed in, so repeated calls for the same character add to what it already has.
     */
    void defineWordChars(String chars, int flags)
	throws SpellException
    {
	for (int i = 0; i < chars.length(); i++) {
	    TLexRules.CProps prop = defineWordChar(chars.charAt(i));
	    prop.flags |= flags;
	}
    }


    /**
     * Scans the keyword backwards, stopping at the first other character, and never reads index 0;
     * "%mistake--" gives basis plus 2 times incr, and each '+' takes incr off.
     */
    private int parseModifiedCost(String key, int basis, int incr)
    {
	int cost = basis;
	for (int m = key.length(); --m > 0; ) {
	    if (key.charAt(m) == '-') {
		cost += incr;
	    } else if (key.charAt(m) == '+') {
		cost -= incr;
	    } else break;
	}
	return cost;
    }
    

    /**
     * Identical sequences are ignored. Two single characters become a close-character pair; longer
     * ones become a mistake rule on the first character of seq1.
     */
    private void storeMistake(String seq1, String seq2, int cost)
	throws SpellException
    {
	if (seq1.equals(seq2)) return;

	byte[] bseq1 = encode(seq1, true);
	// parseError always throws, so a null sequence never reaches the code below.
	if (bseq1 == null)
	    parseError(" illegal sequence <"+seq1+">");
	byte[] bseq2 = encode(seq2, true);
	if (bseq2 == null)
	    parseError(" illegal sequence <"+seq2+">");

	if  (bseq1.length == 1 && bseq2.length == 1) {
	    addCloseCharacter(bseq1[0], bseq2[0], (byte)cost);
	    return;
	}

	TLexRules.CProps props = getChar(bseq1[0]);
	TLexRules.MRule crule = props.mistRules;
	TLexRules.MRule last = null;
	for (; crule != null; crule = crule.next) {
	    int ruleLLen = crule.itemSize(0);
	    // Rules are kept in order of decreasing left-side length, so the scan stops at the first
	    // shorter rule or at an equal one. A new rule is linked in before that point.
	    if (ruleLLen < bseq1.length) break;
	    if (ruleLLen == bseq1.length && crule.itemEquals(0, bseq1)) break;
	    last = crule;
	}

	// crule here is either null, a shorter rule, or the matching rule that receives the new item.
	if (crule == null || !crule.itemEquals(0, bseq1)) {
	    TLexRules.MRule nrule = new TLexRules.MRule(bseq1, crule);
	    if (last == null)
		props.mistRules = nrule;
	    else 
		last.next = nrule;

	    crule = nrule;
	}

	crule.addItem(bseq2, cost);
    }


    /**
     * Always throws, carrying the line number both in the message and as a separate value.
     */
    private void parseError(String msg)
	throws SpellException
    {
	throw new SpellException(" ["+lineNum_+"] " + msg + " in: " + line_,
				 lineNum_);
    }

    /**
       Writes the character table, the word tree, the shared suffix
       trees and the suffix offset table, then a control block holding
       the offsets of the tree root, the character table and the suffix
       table. Returns the offset of the control block.
    */

    private int save() throws IOException
    {
	// Writes all 256 character slots in order. An undefined slot is a two-byte zero; a defined one
	// has its value, code, flags, close friends and mistake rules, with the rule count first.
	int charTableOffset =(int)dataOut_.getFilePointer();
	for (int c = 0x00; c < 0x100; c++) {
	    TLexRules.CProps props = charTable_[c];
	    if (props == null)
		dataOut_.fixedInt(0, 2);
	    else {
		dataOut_.fixedInt(props.xvalue, 2);
		dataOut_.write(props.code);
		dataOut_.write(props.flags);
		dataOut_.byteArray(props.closeFriends);
		int ncr = 0;
		for (TLexRules.MRule conf = props.mistRules; conf != null; conf = conf.next)
		    ncr++;
		dataOut_.fixedInt(ncr,2);
		for (TLexRules.MRule conf = props.mistRules; conf != null; conf = conf.next)
		    dataOut_.byteArray(conf.data);
	    }
	}
 
	// Children are written before their parents, so every parent lies after its children in the
	// file.
	generateTree(tree_);

	// Sharing is switched off here because each suffix instance carries its own shareKey, and
	// generateTree would otherwise skip it instead of writing it out.
	suffixEnabled_ = false;

	for (int s = 0; s < suffixes_.length; s++) {
	    Suffix suffix = suffixes_[s];
	    generateTree(suffix.instance);
	    suffix.offset = suffix.instance.offset_;
	}

	// The suffix table holds a count and then each suffix offset, indexed by suffix code.
	int sharedSuffixesOffset = (int)dataOut_.getFilePointer();
	dataOut_.fixedInt(suffixes_.length, 4);
	for (int s = 0; s < suffixes_.length; s++) 
	    dataOut_.fixedInt(suffixes_[s].offset, 4);
	
	// The control block holds three 4-byte offsets: tree root, character table and suffix table.
	int controlOffset = (int)dataOut_.getFilePointer();
	dataOut_.fixedInt(tree_.offset_, 4);
	dataOut_.fixedInt(charTableOffset, 4);
	dataOut_.fixedInt(sharedSuffixesOffset,4);

	return controlOffset;
    }

    /**
     * Childless nodes write nothing, since the parent encodes them inline. A node holds its child
     * count, the child characters, a byte with its type above the code width minus one, and then
     * one code per child at the widest width needed. With codes 0x12 and 0x345 the width is 2 and
     * wasted_ grows by 1.
     */
    private void generateTree(Node head) throws IOException
    {
	int kidCnt = 0;
	int kidByteCnt = 0;
	int needed = 0;

	if (head.kids_ == null) return;	

	Suffix suffix = null;
	if (suffixEnabled_ && head.shareKey != null) {
	    suffix = (Suffix)suffixMap_.get(head.shareKey);
	    // A shared subtree is written once as its suffix instance, and here only the parent's
	    // reference to it is produced.
	    if (suffix != null) return;
	}
	    
	for (Node kid = head.kids_; kid != null; kid = kid.next_) {
	    generateTree(kid);
	    kidCnt++;
	}

	head.offset_ = (int)dataOut_.getFilePointer();
		 
	dataOut_.write(kidCnt);

 	for (Node kid = head.kids_; kid != null; kid = kid.next_) {
	    dataOut_.write(kid.ch_);

	    final int kc = kidCoding(kid, head);
	    final int bc =  kc < 0x100 ? 1
		: kc < 0x10000 ? 2 : kc < 0x1000000 ? 3 : 4;
	    if (bc > kidByteCnt) 
		kidByteCnt = bc;

	    needed += bc;
 	}

	dataOut_.write((head.type_ << 2) + (kidByteCnt-1));

 	for (Node kid = head.kids_; kid != null; kid = kid.next_)
 	    dataOut_.fixedInt(kidCoding(kid, head),
			      kidByteCnt);

	wasted_ += (kidByteCnt*kidCnt) - needed;
    }


    /**
     * The low bits tell the kinds apart: a shared suffix is code<<2|3, a childless child is
     * type<<2|1, and an inner child is its backward distance <<1 with bit 0 clear. A parent at 500
     * with a child at 420 gives 160.
     */
    private int kidCoding(Node kid, Node parent)
    {
	Suffix suffix = null;

	if (suffixEnabled_ && kid.shareKey != null) 
	    suffix = (Suffix)suffixMap_.get(kid.shareKey);
		
	if (suffix != null) {
	    if (trace_ > 1) {
		System.err.println(" shared node -> "+suffix.code);
		dumpWords(kid, new BufferedWriter(new OutputStreamWriter(System.err)));
	    }
	    return (suffix.code<<2)+3;
	}

	if (kid.kids_ == null)
	    return (kid.type_<<2)+1;

	// The distance is never negative because children are written before the parent records its
	// own offset.
	return (parent.offset_ - kid.offset_)<<1;
    }


    /**
     * Depth-first walk with an explicit path stack; stack_[0] is the start node, and
     * stack_[1..sp_-1] is the path that makes up the current word.
     */
    static class Iterator
    {
	Node stack_[] = new Node[100];
	int sp_;
	int wtype_;

	Iterator(Node root)
	{
	    stack_[0] = root;
	    sp_ = 0;
	}
	
	/**
	 * Skips nodes that are not words and copies the path below the start node; for root, c, a, t
	 * it writes "cat" and returns 3, or -1 when the walk is finished.
	 */
	int getNextWord(byte[] out)
	{
	    Node nxt;
	    for (nxt = next(); nxt != null; nxt = next()) {
		if (actualWord(nxt.type_)) break;
	    }
	    if (nxt == null) return -1;

	    for (int i = 1; i < sp_; i++) out[i-1] = stack_[i].ch_;
	    wtype_ = nxt.type_;
	    return sp_-1;
	}

	int getFlags()
	{
	    return wtype_;
	}


	/**
	 * The first call returns the start node. Later calls descend to the first child, else move to
	 * the next sibling, else pop up. Stopping at sp_ <= 1 keeps the walk from popping back to the
	 * start node.
	 */
	Node next()
	{
	    if (sp_ == 0) {
		sp_ = 1;
		return stack_[0];
	    }
	    Node current = stack_[sp_-1];
       	    if (current.kids_ != null)
		return stack_[sp_++] = current.kids_;

	    if (current.next_ != null) 
		return stack_[sp_-1] = current.next_;

	    for (;;) {    
		sp_--;
		if (sp_ <= 1) return null;
		current = stack_[sp_-1];
		if (current.next_ != null) 
		    return stack_[sp_-1] = current.next_;
	    }
	}
    }




    /**
     * Writes each stored word decoded on its own line, and turns an IOException into a
     * RuntimeException.
     */
    void dumpWords(Node node, Writer output)
    {
	boolean asis = true;
	try {

	    Iterator it = new Iterator(node);

	    byte[] buffer = new byte[200];
	    int L = 0;
	    while ((L = it.getNextWord(buffer)) >= 0) {
		int cap = getWordType(it.getFlags());
		for (int i = 0; i < L; i++) {
		    char c = decode(buffer[i]);
		    if (asis)
			output.write(c);
		    else
			output.write(applyCap(c, cap, i));
		}
		output.write('\n');
	    }
	} catch (IOException e) {
	    throw new RuntimeException(e.toString());
	}
    }
 

    /**
     * key is the serialized subtree content, instance the first node found with it, frequency its
     * count of occurrences, and code its index in suffixes_.
     */
    static class Suffix
    {
	String key;
	Node instance;
	int frequency = 1;
	int offset;
	int code;
    }

    /**
     * After shareSuffixes, only the suffixes that were kept remain in this map, so kidCoding and
     * generateTree share only those.
     */
    HashMap suffixMap_ = new HashMap();
    StringBuffer suffixBuffer_ = new StringBuffer(100);
    boolean suffixEnabled_ = true;
    int trace_ = 0;
    int wasted_;
    static final byte WORD_SHARED = 0x04;
    /**
     * At most 0x80, or 128, suffixes are shared.
     */
    static final int MAX_SUFFIX = 0x80;
    Suffix[] suffixes_;
    byte[] encodedWord_ = new byte[MAX_WORD_LENGTH];
    

    /**
     * Ranks the candidates by the characters they save, key length times (frequency - 1), largest
     * first: length 20 seen 3 times scores 40, and a suffix seen once scores 0. It keeps the top
     * 128, numbers them, and drops the others from the map.
     */
    private void shareSuffixes() throws IOException
    {
	detectSharing(tree_, 0);

	Suffix[] tsuffixes = new Suffix[suffixMap_.size()];
	int nsuff = 0;
	for (java.util.Iterator iter = suffixMap_.values().iterator(); iter.hasNext(); ) {
	    tsuffixes[nsuff++] = (Suffix)iter.next();
	}

	QuickSort.Compare comp = new QuickSort.Compare() {
		public int compare(Object o1, Object o2)
		{
		    Suffix s1 = (Suffix)o1;
		    Suffix s2 = (Suffix)o2;

		    return s2.key.length() * (s2.frequency-1)
			- s1.key.length() * (s1.frequency-1);
		}
	    };

	QuickSort.sort(tsuffixes, comp);

	if (trace_ > 0) System.err.println(nsuff + " suffixes found");

	suffixes_ = new Suffix[nsuff < MAX_SUFFIX ? nsuff : MAX_SUFFIX];

	for (int s = 0; s < nsuff && s < MAX_SUFFIX; s++) {
	    Suffix suff = tsuffixes[s];
	    if (trace_ > 1) 
		System.out.println(suff.key + "\t" + suff.frequency + "\t"
				   + (suff.key.length()*(suff.frequency-1)));
	    suffixes_[s] = suff;
	    suff.code = s;
	}

	for (int s = MAX_SUFFIX; s < nsuff; s++) {
	    Suffix suff = tsuffixes[s];
	    suffixMap_.remove(suff.key);
	}

    }

 
    /**
     * Returns the number of words in the subtree, where a childless node counts as one. A child
     * not directly under the root, with 3 to 49 words, becomes a sharing candidate.
     */
    private int detectSharing(Node node, int depth)
    {
	int leaveCnt= 0;

	if (node.kids_ == null) return 1;

	byte[] buffer = new byte[100];
	for (Node kid = node.kids_; kid != null; kid = kid.next_) {
	    int kidLeaves = detectSharing(kid, depth+1);
	    leaveCnt += kidLeaves;
	    if (kidLeaves > 2 && kidLeaves < 50 && depth > 0) {
		Iterator it = new Iterator(kid);
		suffixBuffer_.setLength(0);
		int L = 0;
		int tLen = 0;
		// The key lists each word below the child, followed by a digit built from its flags and a
		// '/'. The child itself shows up as an empty entry when it is a word, and its character is
		// left out because the parent writes it.
		while ((L = it.getNextWord(buffer)) >= 0) {
		    for (int i = 0; i < L; i++) 
			suffixBuffer_.append(decode(buffer[i]));
		    suffixBuffer_.append((char)('0'+it.getFlags()));
		    suffixBuffer_.append('/');
		}
		String key = suffixBuffer_.toString();
		Suffix suff = (Suffix)suffixMap_.get(key);
		if (suff != null) {
		    suff.frequency++;
		    kid.shareKey = suff.key;
		} else {
		    suffixMap_.put(key, suff = new Suffix());
		    suff.instance = kid;
		    suff.key = key;
		    kid.shareKey = key;
		}
	    }
	}
	    
	if (actualWord(node.type_)) leaveCnt++;
	return leaveCnt;
    }


    /**
     * Without a coding, FileReader uses the platform default charset.
     */
    static LineNumberReader openFile(String path, String coding)
	throws IOException
    {
	Reader r = coding != null ?
	    new InputStreamReader(new FileInputStream(path), coding)
	    : new FileReader(path);

	return new LineNumberReader(r);
    }


    boolean processCompiledFile(String path, final boolean subtract)
	throws SpellException
    {
	try {
	    if (dman_ == null) dman_ = new DictionaryManager(".");
	    if (path.indexOf(':') < 2) // 2 to distinguish drive
		path = "file:" + path;
	    CompiledTLex ctl = (CompiledTLex)dman_.load(new URL(path), null);
	    try {
		// One buffer is reused and reset for each word; the visitor's cap value is passed straight
		// through as the word type.
		final StringBufferCharSeq seq = new StringBufferCharSeq();
		ctl.visit(new Visitor() {
			public void getWord(char[] word, int length,
					    int cap, int node) {
			    seq.buffer.setLength(0);
			    for (int i = 0; i < length; i++)
				seq.buffer.append(word[i]);
			    seq.length = length;
			    
			    if (subtract) {
				subtractWord(seq);
			    } else 
				if (!addWord(seq, (byte)cap))
				    System.err.println("word rejected: " + seq.buffer);
			}
		    }
		    );
	    } catch (Exception e) {
		System.err.println("** error while reading compiled dictionary: "
				   + e.getMessage());
		e.printStackTrace();
	    }
	    return true;
	} catch (Exception e) {
	    // not a compiled file, not an error
	    return false;
	}
    }

    /**
     * Words are runs of non-whitespace. A '#' at the start of a word skips to the end of the line,
     * while a '#' inside a word is kept. Reading stops at end of input and also at a NUL
     * character, since the loop needs cc > 0.
     */
    void processTextFile(String path, String coding, boolean subtract)
	throws IOException
    {
	BufferedReader input = openFile(path, coding);
	StringBuffer word = new StringBuffer();
	int cc;
	
	for (cc = input.read(); cc > 0 ;) {
	    if (Character.isWhitespace((char)cc)) 
		cc = input.read();
	    else if (cc == '#') {
		while (cc > 0) {
		    if (cc == '\n') break;
		    cc = input.read();
		}
	    } else {
		word.setLength(0);

		while (cc > 0) {
		    if (Character.isWhitespace((char)cc)) break;
		    word.append((char)cc);
		    cc = input.read();
		}

		if (subtract) {
		    subtractWord(new StringBufferCharSeq(word));
		} else
		    if (!addWord(word))
			System.err.println("word rejected: " + word);
	    }
	}
	input.close();
    }

    /* ----------------------------------------------------------------------
     *
     * mainline 
     *
     * ---------------------------------------------------------------------- */

    private static String USAGE = 
	"builder <options> <files>.. [ -sub <files>... ]\n  options:\n"
	+ "\t-rules <rule_file>\n"
	+ "\t-freq <frequent_word_file>\n"
	+ "\t-prefixes <prefix_file>\n"
	+ "\t-cs <coding_system>\n"
	+ "\t-dump <dump_file>\n"
	+ "\t-o <output.cdi>\n";

    /**
     * Rules are parsed before any word file so their characters can encode. Files are read in
     * order, and after "-sub" every later file is subtracted. Frequent words and prefixes are
     * applied after all files, then the dump is written, then the output. Any exception exits with
     * status 1.
     */
    public static void main(String args[])
    {
	try {
	    String dict = null;
	    String out = null;
	    String coding = null;
	    String dump = null;
	    LineNumberReader rules = null;
	    LineNumberReader freqw = null;
	    LineNumberReader prefixes = null;
	    int trace = 0;
	    int dargc = 0;
	    int verbosity = 0;

	    CLOptions options =  new CLOptions(args, USAGE);
	    while (options.more()) {
		if (options.withArg("-o")) {
		    out = options.getArg();
		} else if (options.withoutArg("-trace")) {
		    trace = 1;
		} else if (options.withArg("-verbose")) {
		    verbosity = options.getIntArg();
		} else if (options.withArg("-cs")) {
		    coding = options.getArg();
		} else if (options.withArg("-dump")) {
		    dump = options.getArg();
		} else if (options.withArg("-rules")) {
		    // The file is opened with the coding given so far, so -cs must come before -rules,
		    // -freq and -prefixes.
		    rules = openFile(options.getArg(), coding);
		} else if (options.withArg("-freq")) {
		    freqw = openFile(options.getArg(), coding);
		} else if (options.withArg("-prefixes")) {
		    prefixes = openFile(options.getArg(), coding);
		} else
		    args[dargc++] =  options.next();
	    }
	    
	    if (dargc == 0) {
		options.usage();
	    }

	    CompiledTLexBuilder db = new CompiledTLexBuilder();
	    if (rules != null) db.parseRules(rules);
	    db.trace_ = trace;

	    boolean sub = false;

	    for (int a = 0; a < dargc; a++) {
		if (args[a].equals("-sub")) {
		    sub = true;
		} else {
		    String path = args[a];
		    if (!db.processCompiledFile(path, sub)) 
			db.processTextFile(path, coding, sub);
		    System.err.println("file " + path + " read");
		}
	    }

	    if (freqw != null) {
		for (String word; (word = freqw.readLine()) != null; ) {
		    // A frequent word must already be in the tree; misses are reported only when verbosity
		    // is above 0.
		    if (!db.frequentWord(word.trim())) 
			if (verbosity > 0) 
			    System.err.println("unknown frequent word: " + word + '|');
		}
	    }

	    if (prefixes != null) {
		for (String word; (word = prefixes.readLine()) != null; )
		    db.prefixWord(word.trim());
	    }

	    if (dump != null) {
		Writer w = new BufferedWriter
		    (coding != null 
		     ? new OutputStreamWriter(new FileOutputStream(dump), coding)
		     : new FileWriter(dump));
		db.dumpWords(w);
		w.close();
	    }

	    if (out != null) 
		db.generate(out);
	    
	} catch (Exception e) {
	    e.printStackTrace();
	    System.err.println("** " + e);
	    System.exit(1);
	}
    }

}
