package obnotor.engine;

import obnotor.util.CharSequence;
import obnotor.util.Logger;
import obnotor.util.StringCharSeq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Contains all data needed for efficient spell-checking
 * Also contains some methods (save/loadOptions) to ease control of options.
 * 
 */
public class SpellChecker
{
    // errors returned by checkNext
    public static final int
	ERR_NONE=0,		// no error found
	ERR_REPLACE=1,		// a word should be replaced
	ERR_UNKNOWN_WORD=2,	// unknown word
	ERR_WRONG_CAP=3,	// mis-capitalization error
	ERR_DUPLICATE=4,	// duplicated word
	ERR_PUNCTUATION=5	// punctuation error (if turned on in options)
    ;
    
    // names of the built-in editable dictionaries
    public static final String
	TEMPORARY_DICT="<temporary>",
	PERSONAL_DICT="<personal>"
    ;

    // actions for manageEditableDictionary
    public static final int
	SELECT=0,
	ADD=1,
	REMOVE=-1,
	SAVE=2
    ;

    // valid values of the suggestion force:
    public static final int FORCE_DEFAULT=3;
    public static final int FORCE_MAX=5;
    public static final int FORCE_FASTER=2;

    private boolean ignoreCase_=false;
    private boolean ignoreMixedCase_=false;
    private boolean ignoreDigits_=true;
    private boolean ignoreURL_=false;
    private boolean ignoreDuplicates_=false;
    private boolean checkPunctuation_=false;
    private boolean allowCompound_=true;
    private boolean allowPrefixes_=true;
    private boolean allowFileExt_=true;
    private boolean autoReplace_=true;	// should automatic replacements be done?
    private int suggestionForce_=FORCE_DEFAULT; //needed here for easy saving/loading of options
    private int suggestionLimit_=15; // how many suggestions should we offer?


    // inputSeq_ is kept as a field because checkNext always walks through it front-to-back.
    // call setInput again before each new pass over a text.
    protected CharSequence inputSeq_;	// the input sequence of words
    /**
     * Cached by setInput, so the sequence must not change length during a pass.
     */
    protected int inputSeqLen_;		// inputSeqLen_=inputSeq_.length()
    // cursor is completely internal here.
    // working buffer cursor:
    protected int wCursor_;		// position of next word in inputSeq_
    protected int wLength_=-1;	// length of next word in inputSeq_ -- -1: invalid (need find)
    private boolean boSentence_=false;	// did we just finish a sentence? needed for capitalization stuff
    private int prevWordLength_;	// to see if there were 2 same consecutive words
    /**
     * Sized to the 256-character word limit in checkNext; longer words are skipped before they are
     * copied here.
     */
    private char prevWord_[]=new char[TLex.MAX_WORD_LENGTH]; // previous word (when we're checking for duplicates)

    // currently active languages
    protected DictionaryManager dictManager_;
    protected DictionaryManagerItem []languages_=null;

    // All simultaneously open languages (it's cheaper to keep on open then open/close.)
    protected Vector langPool_=new Vector();

    // Currently selected language (for checking)
    // At this time, the current language is just a reference into langPool_
    protected Lang curLang_;

    protected String prefsLang_=null;

    // placeholder for the language name in personalPath_
    private static final String LANG_MARK="%L%";

    // path for personal dictionaries
    protected String personalPath_=null; // null means no personal dictionaries
    // dictionary of known file extensions
    protected EditableTLex fileExtensions_=new EditableTLex("ext",null);

    /**
     * Used for debugging. logger captures debugging messages.
     */
    protected Logger logger;


    // most common file extensions
    private static final String[] CommonExtensions={
        "asp", "au", "avi", "bat", "bin", "bmp",
        "c", "cab", "cc", "class", "com", "cpp", "css",
        "dat", "deb", "dll", "doc", "dtd", "dvi", "eps", "exe",
        "frm", "gif", "gz",
        "h", "hlp", "hh", "hpp", "htm", "html",
	"ini",
        "jar", "java", "jpe", "jpeg", "jpg", "js", "jsp",
        "latex",
        "mid", "mif", "mov", "mp2", "mp3", "mpe", "mpeg", "mpg",
        "pdf", "php", "png", "ppm", "ppt", "ps",
        "qt", "ra", "rf", "rgb", "rtf",
        "sgm", "sgml", "sh", "sys",
        "tar", "tcl", "tex", "tgz", "tif", "tiff", "txt",
        "wav", "xls", "xml", "xhtml", "vb", "vba",
        "z", "zip"
    };


    /**
     * Creates a SpellChecker to work with the provided DictionaryManager.
     * @param manager
     */
    public SpellChecker(DictionaryManager manager)
    {
	dictManager_=manager;
        init(); 
    } // new SpellChecker(dictionaryManager)

    /**
     * Creates a SpellChecker sharing the DictionaryManager of src.
     * The options of src are copied.
     * @param src
     */
    public SpellChecker(SpellChecker src)
    {
	dictManager_=src.getDictionaryManager();
        init();
	// Options travel through Properties, so src's language is selected here too; any failure there
	// is swallowed by loadOptions.
	Properties op=new Properties();
	src.saveOptions(op);
	loadOptions(op);
    } // new SpellChecker(SpellChecker)

    /**
     * Creates a SpellChecker to search (locate/load) dictionaries at dictPath.
     * @param dictPath
     * @throws IOException
     */
    public SpellChecker(String dictPath) throws IOException
    {
	dictManager_=new DictionaryManager(dictPath);
        init();
    } // new SpellChecker(String)

    public SpellChecker()
    {
	dictManager_=null;
        init();
    } // new SpellChecker

    private void init()
    {
        // Every constructor runs this, so each checker starts with its own copy of the common
        // extensions in fileExtensions_.
        for(int x=CommonExtensions.length;--x>=0;)
            addFileExtension(CommonExtensions[x]);
    } //init

    public void setInput(CharSequence input)
    {
	inputSeq_=input;
	inputSeqLen_=inputSeq_.length();
	wCursor_=wLength_=0; // next checkNext should start from beginning
	prevWordLength_=0; // deny duplication to the first word in input
	boSentence_=false; // must not assume sentence end yet.
    } //setInput(CharSequence)

    public void setInput(String input)
    {
	setInput(new StringCharSeq(input));
    } //setInput(String)

    public CharSequence getInput()
    {
	return inputSeq_;
    }

    public int checkNext() throws SpellException
    {
	int evt;
	// Resumes right after the last reported word or punctuation pair. setInput sets wLength_ to 0,
	// so the first call starts at offset 0.
	wCursor_+=wLength_;
	int punctStart=wCursor_;

	CharChecker rules=getCharChecker();

	// locate next region that would make for a word
	for(; wCursor_<inputSeqLen_; wCursor_++)
	{
	    char cc=inputSeq_.charAt(wCursor_);
	    if(rules.isWordStart(cc)) // word start
	    {
		// no word can start unless all previous punctuation is OK:
		if(!punctuationOK(punctStart,wCursor_))
		    return SpellChecker.ERR_PUNCTUATION;

		// the end of this word can't be farther than where next delimiter is
		int endcur=wCursor_+1;
		// The word first extends over all word characters, then shrinks back to the last character
		// the CharChecker accepts as a word end. If none qualifies, wLength_ becomes 0 and the
		// position is skipped.
		for(; endcur < inputSeqLen_; endcur++)
		    if(!rules.isWordChar(inputSeq_.charAt(endcur)))
			break;
		for(; endcur>wCursor_; endcur--)
		    if(rules.isWordEnd(inputSeq_.charAt(endcur-1)))
			break;
		wLength_=endcur-wCursor_;
		if(wLength_<=0)
		    continue;
		// don't check if there are too many characters: skip the whole word
		if(wLength_>TLex.MAX_WORD_LENGTH) {
		    wCursor_=endcur-1;
		    continue;
		}

		// check if this word checks out; a rejected word is no previous word for the next one
		if((evt=checkWord(inputSeq_, wCursor_, wLength_)) != SpellChecker.ERR_NONE) {
		    prevWordLength_=0;
		    return evt;
		}

		// compare with previous word if duplication detection is ON
		// the comparison is character by character, case-sensitive
		if(!ignoreDuplicates_) {
		    // ld starts at wLength_, so with unequal lengths it stays non-negative and no
		    // duplicate is reported. Only when every character matches does it fall below 0.
		    int ld=wLength_;
		    if(prevWordLength_==wLength_) {
			while(--ld>=0)
			    if(inputSeq_.charAt(wCursor_+ld)!=prevWord_[ld])
				break;
		    }
		    // prevWord_ is updated before ERR_DUPLICATE is returned, so "the the the" reports both
		    // the second and the third word. Words rejected by checkWord return earlier and clear
		    // the previous word.
		    for(int i=0; i<wLength_; i++)
			prevWord_[i]=inputSeq_.charAt(wCursor_+i);
		    prevWordLength_=wLength_;
		    if(ld<0)
			return ERR_DUPLICATE;
		}
		boSentence_=false; // sentence has not ended yet.
		punctStart=endcur;
		wCursor_=endcur-1; // 1 less cause of ++ in the for statement
	    }
	    else
	    {
		// Any non-space character between words breaks the chain, so "the, the" is not a
		// duplicate.
		if(!Character.isWhitespace(cc)) // forget the previous word when we aren't looking at whitespace
		    prevWordLength_=0; // because we aren't just looking at whitespace
	    }
	}

	// now do punctuation check for the end of input sequence
	if(!punctuationOK(punctStart,wCursor_))
	    return SpellChecker.ERR_PUNCTUATION;

	return ERR_NONE; // all good till the end of sequence
    } //checkNext

    public int getPosition()
    {
	return wCursor_;
    }

    public String getWord()
    {
	char word[]=new char[wLength_];
        for(int i=0;i<wLength_;i++)
	    word[i]=inputSeq_.charAt(wCursor_+i);
	return new String(word);
    } //getWord

    public int checkWord(String word) throws SpellException
    {
	StringCharSeq seq=new StringCharSeq(word);
        // Replaces the current input with this word, which also clears boSentence_ so no capital
        // is demanded. Setting wLength_ makes getWord and getSuggestions() refer to it.
        setInput(seq);
	wLength_=word.length();
	return checkWord(seq,0,wLength_);
    } //checkWord(String)

    public int checkWord(CharSequence text, int wordStart, int wordLength) throws SpellException
    {
	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	// One-character words pass before any option or dictionary is consulted, but a language must
	// still be selected.
	if(wordLength<=1) // 1-letter words are OK
            return ERR_NONE;

	// cap is compared with the word type stored in the dictionary. A lower value than the
	// dictionary requires is a capitalization error, and so is cap 0 right after a sentence end.
	// ignoreCase_ only disables that test, not the lookup.
	int cap=TLex.capType(text,wordStart,wordLength);
	if((cap==TLex.CAP_MIXED) && ignoreMixedCase_)
	    return ERR_NONE; // mixedcase OK

	if(ignoreDigits_)
	{
	    // Scans backward; i stays at or above wordStart only if a digit was found.
	    int i=wordStart+wordLength;
	    while(--i>=wordStart) // find if any digits are there
	    	if(Character.isDigit(text.charAt(i)))
		    break;
	    if(i>=wordStart) // found a digit!!!
		return ERR_NONE; // all is well
	}
	if(ignoreURL_ && looksLikeURL(text,wordStart,wordLength))
	    return ERR_NONE;

        if(allowFileExt_) { // ignore all words that look like file extensions
            // Locates the last dot. For "notes.txt" (9 chars) the dot is at 5, dot becomes 6 and
            // "txt" (3 chars) is looked up. Without a dot, dot ends at -1, ++dot gives 0 and
            // nothing is looked up.
            int dot=wordLength; // find where a potential extension starts
            while(--dot>=0)
                if(text.charAt(wordStart+dot)=='.')
                    break;
	    try {
		if(++dot>0) // there was a dot! let's see what's in fileExtensions dict!
		    if(fileExtensions_.lookup(text,wordStart+dot,wordLength-dot)!=null)
			return ERR_NONE; // a valid extension
	    } catch(SpellException e) {} // ignore any errors from this
        }

	// Auto-replacement is tested before the dictionary lookup, so a word with an E_REPLACE entry in an
	// editable dictionary reports ERR_REPLACE even when it is spelled correctly.
	if(autoReplace_ && (curLang_.getReplacement(text,wordStart,wordLength)!=null) )
	    return ERR_REPLACE;

	// word flags from the dictionary; negative if the word isn't there
	int tWordLoc=curLang_.simpleSearch(text,wordStart,wordLength);
	// was the word in there?
	if(tWordLoc<0) {
	    if(curLang_.compoundSearch(text,wordStart,wordLength,allowCompound_,allowPrefixes_))
		return ERR_NONE;
	    return ERR_UNKNOWN_WORD;
	} else if((!ignoreCase_) && ( (cap<TLex.getWordType(tWordLoc))||(boSentence_&&(cap==TLex.CAP_ANY)) ))
	    return ERR_WRONG_CAP;
	return ERR_NONE;
    } //checkWord(CharSequence)

    public Suggestions getSuggestions() throws SpellException
    {
	return getSuggestions(inputSeq_,wCursor_, wLength_);
    } // getSuggestions

    public Suggestions getSuggestions(String word) throws SpellException
    {
	return getSuggestions(new StringCharSeq(word),0,word.length());
    } // getSuggestions(String)

    public Suggestions getSuggestions(CharSequence text, int wordStart,int wordLength) throws SpellException
    {
	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	SuggestionBox box=new SuggestionBox();
	box.setWord(text,wordStart,wordLength);
	// boSentence_ comes from the last checkNext, so suggestions for a word that starts a sentence
	// are capitalized.
	if(boSentence_)
	    box.mustCapitalize();
	// A two-character word ending in a mark is the pair reported by punctuationOK. The fixes
	// offered are the first character alone, dropping the mark, unless it is a space, and the mark
	// alone.
	if((wordLength==2) && isPunct(text.charAt(wordStart+1))) // punctuation gets suggestions for deletion+swapping
	{
	    if(text.charAt(wordStart)!=' ') // the first gets a deletion
		box.add(new String(new char[] {text.charAt(wordStart)}),1);
	    box.add(new String(new char[] {text.charAt(wordStart+1)}),1);	    
	}
  	else 
	    curLang_.approximateSearch(text,wordStart,wordLength,box,suggestionForce_);
	box.selectBestSuggestions(suggestionLimit_);
	return box;
    } // getSuggestions(CharSequence,int,int)

    public void learnWord(String word, String dictionary) throws SpellException
    {
    	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	curLang_.learnWord(word,dictionary);
    } // learnWord

    public void learnSuggestion(String word, String replacement, String dictionary) throws SpellException
    {
    	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	curLang_.learnSuggestion(word,replacement,dictionary);
    } // learnSuggestion

    public void learnBannedWord(String word, String dictionary) throws SpellException
    {
	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	curLang_.learnBannedWord(word,dictionary);
    } // learnBannedWord

    public void learnAutoReplacement(String word, String replacement, String dictionary) throws SpellException
    {
	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	curLang_.autoReplacement(word,replacement,dictionary);
    } // learnAutoReplacement

    public String getReplacement(String word) throws SpellException
    {
    	if(curLang_==null)
	    throw new SpellException(NO_LANGUAGE);
	return curLang_.getReplacement(new StringCharSeq(word),0,word.length());
    } //getReplacement

    public void setDictionaryPath(String path) throws IOException
    {
	dictManager_.setAccessPath(path);
    } // setDictionaryPath

    public void addDictionaryPaths(String path) throws IOException
    {
       dictManager_.addAccessPaths(path);
    } // addDictionaryPaths

    public DictionaryManager getDictionaryManager()
    {
	return dictManager_;
    }

    public void setDictionaryManager(DictionaryManager man)
    {
	dictManager_=man;
    }

    public DictionaryManagerItem[] listLanguages() throws IOException
    {
	return dictManager_.listLanguages();
    } // listLanguages

    /**
     * Select a current language for spell checking.
     * This method will find an existing Lang matching <i>name</i>, or
     * create one. If the Lang has no dictionaries yet, it will load
     * the dictionary <i>name</i> into it, otherwise it reopens it.
     * @param name
     * @throws IOException
     */
    public void setSelectedLanguage(String name) throws IOException, SpellException
    {
	// If we are already loaded for the selected language (the dicts are still open)
	// then there's nothing to do
	if((curLang_!=null)&&(curLang_.name.equals(name))&&(curLang_.members_.size()>0))
	    return;
        // locate language and switch.
	if(curLang_!=null)
	    curLang_.close();
	// Dictionaries of one language share one pooled Lang. A Lang with no members was never loaded
	// or was cleared with all set.
	curLang_=findLanguage(DictionaryManager.getLanguage(name),true);
	if(curLang_.members_.size()==0) // if no members -- never loaded.
	    curLang_.loadDictionary(name);
	else // otherwise already loaded once and closed -- now need to open.
	    curLang_.open();
    } // setSelectedLanguage

    public String getPrefsLang_() {
	return prefsLang_;
    }

    public String getSelectedLanguage()
    {
	if(curLang_==null)
	    return null;
	return curLang_.name;
    } // getSelectedLanguage

    public DictionaryManagerItem getSelectedLanguageInfo() throws IOException
    {
	if(curLang_==null)
	    return null;
	return dictManager_.getLanguageInfo(curLang_.name);
    } // getSelectedLanguageInfo

    public String getCopyright()
    {
	TLex dict=(curLang_==null) ? null : curLang_.getMember(0);
	return (dict==null) ? null : dict.getCopyright();
    }

    public void clearLanguageDictionaries() throws IOException, SpellException
    {
	if(curLang_!=null)
	    curLang_.clear(true);
    } //clearLanguageDictionaries

    /**
     * Switches to the language of dictName, drops its other dictionaries
     * (keeping the editable ones) and loads dictName.
     * @param dictName
     * @throws IOException
     */
    public void selectDictionary(String dictName) throws IOException, SpellException
    {
	if(curLang_!=null) {
	    if(dictName.equals(curLang_.name))
		return;		// already selected
	    curLang_.close();
	}
	curLang_=findLanguage(DictionaryManager.getLanguage(dictName),true);
	// Saves the personal dictionary, releases the loaded dictionaries and keeps only the editable
	// ones as members before dictName is loaded.
	curLang_.clear(false);
	curLang_.loadDictionary(dictName);
    } //selectDictionary

    /**
     * Sets the path of the personal dictionaries; %L% is replaced by the language name.
     * NULL means personal dictionaries are not used
     * @param path
     */
    public void setPersonalDictionaryPath(String path)
    {
	personalPath_=path;
    } //setPersonalDictionaryPath

    /**
     * Save the personal dictionary on the specified path
     */
    public void savePersonalDictionaries() throws IOException
    {
	if(personalPath_==null)
	    return; // nothing to do, won't save anyway.
	// save all (even if not currently active) personal dictionaries
	int d=langPool_.size();
	// Saves the personal dictionary of every pooled Lang, not only the selected one; each re-reads
	// its file before writing.
	while(--d>=0)
	    ((Lang)langPool_.elementAt(d)).savePDict(true);
    } //savePersonalDictionaries

    public String[] listEditableDictionaries() throws SpellException
    {
	if((curLang_==null)||(curLang_.members_.size()==0))
	    throw new SpellException(NO_LANGUAGE);
	String[] list=new String[curLang_.eDicts_.size()];
	for(int d=0; d<curLang_.eDicts_.size(); d++)
	    list[d]=((EditableTLex)curLang_.eDicts_.get(d)).getLocation().toString();
	return list;
    } // listEditableDictionaries

    public boolean manageEditableDictionary(String id, int action) throws SpellException
    {
	if((curLang_==null)||(curLang_.members_.size()==0))
	    throw new SpellException(NO_LANGUAGE);
	return curLang_.manageEditableDictionary(id,action);
    } // manageEditableDictionary

    public EditableWord[] getEditableWords() throws SpellException
    {
	if((curLang_==null)||(curLang_.members_.size()==0))
	    throw new SpellException(NO_LANGUAGE);
	return curLang_.getEditableWords();
    } // getEditableWords

    public void changeWord(EditableWord word) throws SpellException
    {
	if((curLang_==null)||(curLang_.members_.size()==0))
	    throw new SpellException(NO_LANGUAGE);
	curLang_.changeWord(word);
    } // changeWord


    /**
     * Returns the CharChecker of the main dictionary of the selected language.
     * @return returns the active CharChecker
     */
    public CharChecker getCharChecker() throws SpellException
    {
        // Word boundaries in checkNext follow the first member of the selected language.
        if((curLang_==null)||(curLang_.members_.size()==0))
	    throw new SpellException(NO_LANGUAGE);
	return (curLang_.getMember(0));
    } // getCharChecker

    /**********************************************************************************************************************************/
    /****************************  CONFIGURATION OF CHECKING OPTIONS ***********************************/
    /**********************************************************************************************************************************/
    // getters and setters for various configurable options

    public boolean getIgnoreCase()
    {
	return ignoreCase_;
    } //getIgnoreCase;

    public void setIgnoreCase(boolean ignore)
    {
	ignoreCase_=ignore;
    } //setIgnoreCase

    public boolean getIgnoreMixedCase()
    {
	return ignoreMixedCase_;
    } //getIgnoreMixedCase

    public void setIgnoreMixedCase(boolean ignore)
    {
	ignoreMixedCase_=ignore;
    } //setIgnoreMixedCase

    public boolean getIgnoreDigits()
    {
	return ignoreDigits_;
    } //getIgnoreDigits

    public void setIgnoreDigits(boolean ignore)
    {
	ignoreDigits_=ignore;
    } //setIgnoreDigits

    public boolean getIgnoreURL()
    {
	return ignoreURL_;
    } //getIgnoreURL

    public void setIgnoreURL(boolean ignore)
    {
	ignoreURL_=ignore;
    } //setIgnoreURL

    public boolean getIgnoreDuplicates()
    {
	return ignoreDuplicates_;
    } //getIgnoreDuplicates

    public void setIgnoreDuplicates(boolean ignore)
    {
	ignoreDuplicates_=ignore;
    } //setIgnoreDuplicates

    public boolean getCheckPunctuation()
    {
	return checkPunctuation_;
    } //getCheckPunctuation

    public void setCheckPunctuation(boolean check)
    {
	checkPunctuation_=check;
    } //setCheckPunctuation

    public boolean getAutoReplace()
    {
	return autoReplace_;
    } //getAutoReplace

    public void setAutoReplace(boolean set)
    {
	autoReplace_=set;
    } //setAutoReplace

    public int getSuggestionForce()
    {
	return suggestionForce_;
    } //getSuggestionForce

    public void setSuggestionForce(int force)
    {
	// Force must be 0 to FORCE_MAX; 0 also skips the stored suggestions in Lang.approximateSearch.
	if((force<0)||(force>FORCE_MAX))
	    throw new IllegalArgumentException();
	suggestionForce_=force;
    } //setSuggestionForce

    public int getSuggestionLimit()
    {
	return suggestionLimit_;
    } //getSuggestionLimit

    public void setSuggestionLimit(int limit)
    {
	suggestionLimit_=limit;
    } //setSuggestionLimit

    public boolean getAllowCompound()
    {
	return allowCompound_;
    } // getAllowCompound

    public void setAllowCompound(boolean allow)
    {
	allowCompound_=allow;
    } // setAllowCompound

     public boolean getAllowPrefixes()
    {
	return allowPrefixes_;
    } // getAllowPrefixes

    public void setAllowPrefixes(boolean allow)
    {
	allowPrefixes_=allow;
    } // setAllowPrefixes

    public boolean getAllowFileExtensions()
    {
	return allowFileExt_;
    } // getAllowFileExtensions

    public void setAllowFileExtensions(boolean allow)
    {
	allowFileExt_=allow;
    } // setAllowFileExtensions

    /**
      * Adds a new file extension to the list of known extensions.
      * @param extension
      */
    public void addFileExtension(String extension)
    {
        // A leading dot is stripped, so ".txt" and "txt" are the same. An empty string throws
        // StringIndexOutOfBoundsException from charAt.
        if(extension.charAt(0)=='.')
            extension=extension.substring(1);
        try { fileExtensions_.addWord(extension,(byte)1,null); } catch (SpellException e) {}
    }

    public void loadOptions(Properties options)
    {
	Enumeration names=options.propertyNames();
	// Properties gives no order, so the language may be selected before or after the other
	// options. A value that fails to parse or to select leaves that option unchanged, and booleans
	// are true only for exactly "true".
	while(names.hasMoreElements())
	{
	    String prop=(String)names.nextElement();
	    String value=options.getProperty(prop);
	    try
	    {
		if(prop.equals("obnotor.IgnoreCase"))
		    ignoreCase_=value.equals("true");
		else if(prop.equals("obnotor.IgnoreMixedCase"))
		    ignoreMixedCase_=value.equals("true");
		else if(prop.equals("obnotor.IgnoreDigits"))
		    ignoreDigits_=value.equals("true");
		else if(prop.equals("obnotor.IgnoreURL"))
		    ignoreURL_=value.equals("true");
		else if(prop.equals("obnotor.IgnoreDuplicates"))
		    ignoreDuplicates_=value.equals("true");
		else if(prop.equals("obnotor.CheckPunctuation"))
		    checkPunctuation_=value.equals("true");
		else if(prop.equals("obnotor.AllowCompound"))
		    allowCompound_=value.equals("true");
		else if(prop.equals("obnotor.AllowPrefixes"))
		    allowPrefixes_=value.equals("true");
		else if(prop.equals("obnotor.AllowFileExtensions"))
		    allowFileExt_=value.equals("true");
		else if(prop.equals("obnotor.AutoReplace"))
		    autoReplace_=value.equals("true");
		else if(prop.equals("obnotor.SuggestionForce"))
		    suggestionForce_=Integer.parseInt(value);
		else if(prop.equals("obnotor.SuggestionLimit"))
		    suggestionLimit_=Integer.parseInt(value);
		else if(prop.equals("obnotor.Language"))
		{
		    setSelectedLanguage(value); // not reversible - can call other stuff
		    // prefsLang_ is set only if the selection did not throw.
		    prefsLang_=value;
		}
	    }
	    catch(Exception x)
	    {
		// nothing - just don't do anything since couldn't do ANYTHING with that crazy data.
	    }
	} //while exists property
    } // loadOptions

    public void saveOptions(Properties options)
    {
	options.setProperty("obnotor.IgnoreCase", (ignoreCase_) ? "true":"false");
	options.setProperty("obnotor.IgnoreMixedCase", (ignoreMixedCase_) ? "true":"false");
	options.setProperty("obnotor.IgnoreDigits", (ignoreDigits_) ? "true":"false");
	options.setProperty("obnotor.IgnoreURL", (ignoreURL_) ? "true":"false");
	options.setProperty("obnotor.IgnoreDuplicates", (ignoreDuplicates_) ? "true":"false");
	options.setProperty("obnotor.CheckPunctuation", (checkPunctuation_) ? "true":"false");
	options.setProperty("obnotor.AllowCompound", (allowCompound_) ? "true":"false");
	options.setProperty("obnotor.AllowPrefixes", (allowPrefixes_) ? "true":"false");
	options.setProperty("obnotor.AllowFileExtensions", (allowFileExt_) ? "true":"false");
	options.setProperty("obnotor.AutoReplace", (autoReplace_) ? "true":"false");
	options.setProperty("obnotor.SuggestionForce", ""+suggestionForce_);
	options.setProperty("obnotor.SuggestionLimit", ""+suggestionLimit_);
	options.setProperty("obnotor.Language", (curLang_==null) ? "" : curLang_.name);
    } // saveOptions

    /**********************************************************************************************************************************/
    /***********************************  LANGUAGE HANDLING INTERNALS ***********************************/
    /**********************************************************************************************************************************/

    private static final String NO_LANGUAGE="no language selected";
    /**
     * findLanguage will find the pooled Lang for langName.
     * It will create one if it doesn't exist and create is set.
     * Names not known to the dictionary manager map to "unknown".
     * @param langName
     * @param create
     * @return the Lang, or null if none was found or created
     */
    Lang findLanguage(String langName, boolean create) throws IOException
    {
	// poll, for the info can (theoretically) change
	languages_=dictManager_.listLanguages();
	// search for the language information
	int lng=languages_.length;
	while(--lng>=0)
	    if(DictionaryManager.getLanguage(languages_[lng].name).equals(langName))
		break;
	// All names unknown to the manager share one pooled Lang called "unknown".
	if(lng<0) // unknown langauge
	    langName="unknown";
	Lang lang=null;
	// search for previously stored language
	int i=langPool_.size();
	while(--i>=0)
	{
	    lang=(Lang)langPool_.get(i);
	    if(lang.name.equals(langName))
		return lang;
	}
	if(create)
	{
	    lang=new Lang(this, langName);
            langPool_.addElement(lang);
	    // The manager's encoding is used only for a known language that names one. Otherwise the
	    // Lang keeps "UTF8", which governs reading and writing its editable dictionaries.
	    if((lng>=0)&&(languages_[lng].encoding!=null))
		lang.encoding=languages_[lng].encoding;
	}
	return lang;
    } //findLanguage

    static class Lang extends CompositeTLex
    {
	String name;	// should correspond to dictManagerItem.name
	String encoding;
	Vector eDicts_;	// always a subset of members_
	/**
	 * Index into eDicts_ of the dictionary used by getEditableWords and changeWord; -1 when none
	 * is selected.
	 */
	int currentEdit_;
	private final SpellChecker checker;

	Lang(SpellChecker checker, String name)
	{
	    super(name);
	    this.checker=checker;
	    encoding="UTF8";
	    eDicts_=new Vector();
	    currentEdit_=-1;
	    this.name=name;
	} // new Lang


	// also offers the suggestions stored in the editable dictionaries
	void approximateSearch(CharSequence text, int wordStart, int wordLength, SuggestionBox box, int force)
		throws SpellException
	{
	    super.approximateSearch(text,wordStart,wordLength,box,force);
	    // Force 0 yields only the composite search. For any positive force, stored suggestions are
	    // added too: E_SUGGESTIONS entries holding the tab-separated list written by learnSuggestion.
	    if(force<=0)
		return;
	    for(int d=0; d<eDicts_.size(); d++) {
		EditableTLex.Entry e=((EditableTLex)eDicts_.get(d)).lookup(text,wordStart,wordLength);
		if((e!=null)&&(e.type==EditableTLex.E_SUGGESTIONS)) {
		   StringTokenizer tok=new StringTokenizer(e.value,"\t");
		   while(tok.hasMoreTokens())
		       box.add(tok.nextToken(),0);
		}
	    }
	} //approximateSearch


	// a method that can learn words from the outside
        void learnWord(String word, String dictionary) throws SpellException
	{
	    EditableTLex dict=getEditableDict(dictionary);
	    if(dict==null)
		throw new SpellException("no such dictionary: "+dictionary);
	    dict.addWord(word,EditableTLex.E_PLAIN,null);
	}

	// a method that can learn suggestions from the outside
	void learnSuggestion(String word, String replacement, String dictionary) throws SpellException
	{
	    EditableTLex dict=getEditableDict(dictionary);
	    if(dict==null)
		throw new SpellException("no such dictionary: "+dictionary);
	    dict.addWord(word,EditableTLex.E_SUGGESTIONS,replacement);
	}

	void learnBannedWord(String word, String dictionary) throws SpellException
	{
	    EditableTLex dict=getEditableDict(dictionary);
	    if(dict==null)
		throw new SpellException("no such dictionary: "+dictionary);
	    dict.addWord(word,EditableTLex.E_BANNED,null);
	}

	void autoReplacement(String word, String replacement, String dictionary) throws SpellException
	{
	    EditableTLex dict=getEditableDict(dictionary);
	    if(dict==null)
		throw new SpellException("no such dictionary: "+dictionary);
	    dict.addWord(word,EditableTLex.E_REPLACE,replacement);
	}


	String getReplacement(CharSequence text, int wordStart, int wordLength)
	{
	    // replacements are only stored in the editable dictionaries
	    for(int d=0; d<eDicts_.size(); d++) {
		try {
		    EditableTLex.Entry e=((EditableTLex)eDicts_.get(d)).lookup(text,wordStart,wordLength);
		    if((e!=null)&&(e.type==EditableTLex.E_REPLACE))
			return e.value;
		} catch(SpellException e) {
		    return null; // whoops.
		}
	    } // search all the eDicts for a match
	    return null;
	} //getReplacement


	/**
	 * Loads the dictionary dictName and adds it as a member.
	 * Also creates the temporary dictionary and, if a personal path is set, the personal one.
	 * @param dictName to load
	 * @return the opened TLex structure of that dictionary
	 * @throws IOException
	 * @throws SpellException
	 */
	TLex loadDictionary(String dictName) throws IOException, SpellException {
	    TLex dict=checker.dictManager_.load(dictName,getMember(0));
	    if(dict instanceof EditableTLex)
		eDicts_.add(dict);
	    addMember(dict);
	    // The temporary and personal dictionaries are created only once per Lang. After
	    // clear(false) they are still in eDicts_, so selecting another dictionary keeps their
	    // words.
	    if(getEditableDict(SpellChecker.TEMPORARY_DICT)==null) {
		EditableTLex ed=new EditableTLex(SpellChecker.TEMPORARY_DICT,dict);
		addMember(ed);
		eDicts_.add(ed);
	    }
	    // only create personal dictionary if it doesn't already exist and if personal is in use.
	    if((checker.personalPath_!=null)&&(getEditableDict(SpellChecker.PERSONAL_DICT)==null)) {
		EditableTLex ed=new EditableTLex(SpellChecker.PERSONAL_DICT,dict);
		eDicts_.add(ed);
		addMember(ed); // personal is added after the others
		// A missing or unreadable file leaves the new personal dictionary empty without any error.
		readEditableDict(ed,instantiatePDPath(),true); // read in the personal dict
	    }

	    return dict;
	} // loadDictionary

	/**
	 * Closes the CompositeTLex
	 */
	void close()
	{
	    // release the compiled members and detach their readers
	    for(int i=0; i<members_.size(); i++)
	    {
	        TLex lex=(TLex)members_.get(i);
		if(lex instanceof CompiledTLex)
		{
		    // Only compiled members are released and detached; editable dictionaries stay in
		    // memory, and open() reloads only the compiled ones. A failure to detach one reader is
		    // printed and the other members are still released.
		    checker.dictManager_.releaseCompiledDictionary(lex.getLocation());
		    try {
			((CompiledTLex)lex).setReader(null);
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	} // close

	/**
	 * Reopens a closed CompositeTLex
	 */
	void open() throws SpellException,IOException
	{
	    for(int i=0; i<members_.size(); i++)
	    {
		TLex dict=(TLex)members_.get(i);
		if(dict instanceof CompiledTLex)
		    checker.dictManager_.reloadCompiledDictionary((CompiledTLex)dict);
	    }
	} // open
	/**
	 * Saves the personal dictionary, closes and removes all members.
	 * If all is set, eDicts_ are dropped too, otherwise they are kept as members.
	 * @throws IOException
	 */
	void clear(boolean all) throws IOException {
	    // Personal words are saved before the members are dropped. With all set, the temporary and
	    // personal dictionaries go too, and the next loadDictionary recreates them and re-reads
	    // the personal file.
	    savePDict(true);
	    close();
	    if(all) {
		eDicts_.setSize(0);
		currentEdit_=-1;
	    }
	    members_.removeAllElements();
	    if(!all)
		for(int e=0; e<eDicts_.size(); e++)
		    members_.add(eDicts_.get(e));
	} // clear

	EditableTLex getEditableDict(String name)
	{
	    for(int d=0; d<eDicts_.size(); d++) {
		EditableTLex ed=(EditableTLex)eDicts_.get(d);
		if(name.equals(ed.getLocation()))
		    return ed;
	    }
	    return null;
	}

	boolean manageEditableDictionary(String id, int action)
	{
	    if(id==null)
	        return false;
	    int dict=eDicts_.size();
	    // Searched from the end, so with two dictionaries at the same location the later one is
	    // used; dict is -1 when none matches.
	    while(--dict>=0)
		if(id.equals(((EditableTLex)eDicts_.get(dict)).getLocation()))
		    break;
	    switch(action)
	    {
	    case SpellChecker.REMOVE: {
	    	if(dict<0) return false;
	        Object edict=eDicts_.remove(dict);
		members_.remove(edict);
		// Removing shifts the indices in eDicts_, so the selection is cleared rather than left
		// pointing at another dictionary.
		currentEdit_=-1;
		break;
	    }
	    case SpellChecker.SELECT:
		if(dict<0) return false;
	    	currentEdit_=dict;
		break;
	    case SpellChecker.ADD:
		try {
		    // id is taken as a file path. The location is then set to id so later SELECT, SAVE and
		    // REMOVE calls find it by the same string, and the new dictionary becomes the selected
		    // one.
		    TLex edict=checker.dictManager_.load(new URL("file:"+id),getMember(0),encoding);
		    if(!(edict instanceof EditableTLex))
			return false;
		    edict.setLocation(id);
		    currentEdit_=eDicts_.size();
		    eDicts_.add(edict);
		    addMember(edict);
		} catch (Exception e) { return false; }
		break;
	    case SpellChecker.SAVE:
		// The temporary dictionary is never saved, and an unknown id returns false.
		if((dict<0)||id.equals(SpellChecker.TEMPORARY_DICT))
		    return false;
		try {
		    if(id.equals(SpellChecker.PERSONAL_DICT))
			savePDict(false); // don't reparse from file or we'll lose changes!!!
		    else {
			EditableTLex ed=(EditableTLex)eDicts_.get(dict);
			saveEditableDict(ed,ed.getLocation().toString());
		    }
		} catch(IOException ex) { return false; }
		break;
	    default: throw new IllegalArgumentException("action");
	    }
	    return true;
	} // manageEditableDictionary

	EditableWord[] getEditableWords() throws SpellException
	{
	    if(currentEdit_<0)
		throw new SpellException("no dictionary selected");
	    EditableTLex edict=(EditableTLex)eDicts_.get(currentEdit_);
	    return edict.getEditableWords();
	} // getEditableWords

	void changeWord(EditableWord word) throws SpellException
	{
	    if(currentEdit_<0)
		throw new SpellException("no dictionary selected");
	    EditableTLex edict=(EditableTLex)eDicts_.get(currentEdit_);
	    // A type of -1, the REMOVE value, deletes the word; any other type is added with that
	    // type.
	    if(word.type==-1)
		edict.removeWord(word.word);
	    else
		edict.addWord(word.word,(byte)word.type,word.value,true);
	}


	void savePDict(boolean reload) throws IOException {
	    EditableTLex ed=getEditableDict(SpellChecker.PERSONAL_DICT);
	    if((ed==null)||(checker.personalPath_==null))
		return; // no personal dict, or no longer in use
	    String path=instantiatePDPath();
	    // With reload set, the file is first read back into the dictionary without override and
	    // then written. The SAVE action passes false to write the in-memory words as they are.
	    if(reload)
		readEditableDict(ed,path,false);
	    saveEditableDict(ed,path);
	}

	void saveEditableDict(EditableTLex edict,String path) throws IOException
	{
	    BufferedWriter out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),encoding));
	    try { edict.save(out); }
	    finally { out.close(); }
	} // saveEditableDict

	// reads the dictionary file at path into dict; unreadable files are ignored
	void readEditableDict(EditableTLex dict,String path,boolean override)
	{
	    try {
		BufferedReader in=new BufferedReader(new InputStreamReader(new FileInputStream(path),encoding));
		try { dict.load(in,override); }
		catch(SpellException e) {/* no warnings */ }
		finally { in.close(); }
	    } catch(IOException e) {
		// don't complain about not being able to read personal dicts - it might just not exist yet.
	    }
	} // readEditableDict


	String instantiatePDPath()
	{
	    // instantiate path to personal dictionary
	    int p=checker.personalPath_.indexOf(SpellChecker.LANG_MARK);
	    // "dicts/%L%.dic" with language "en" gives "dicts/en.dic"; "dicts/personal" without the
	    // mark gives "dicts/personal.en". Only the first mark is replaced, and personalPath_ must
	    // be non-null.
	    return (p<0) ? checker.personalPath_+"."+name :
		checker.personalPath_.substring(0,p)
		+name+checker.personalPath_.substring(p+SpellChecker.LANG_MARK.length());
	}

    } // SpellChecker.Lang class


    /**********************************************************************************************************************************/
    /*********************************** PUNCTUATION CHECKING ****************************************/
    /**********************************************************************************************************************************/
    private static String urlChars1=".?:~", urlChars2="/\\@_#"; // questionable characters are divided between 2 rules
    boolean looksLikeURL(CharSequence text, int wordStart, int wordLength)
    {
	int urlc1Cnt=0, urlc2Cnt=0;
	for(int i=0; i<wordLength; i++)
	{
	    char c=text.charAt(wordStart+i);
	    if(urlChars1.indexOf(c)>=0)
		urlc1Cnt++;
	    else if(urlChars2.indexOf(c)>=0)
		urlc2Cnt++;
	}
	// a word is likely a URL if there are 2 or more chars from list1 (heavy) or just 1 char from list2 (specialized)
	return (urlc1Cnt>1) || (urlc2Cnt>0);
    } //looksLikeURL


    private static String puncts=".,:;!?";
    private static String sentenceFinal=".!?";
    private boolean isPunct(char c)
    {
	return puncts.indexOf(c)>=0;	
    }

    // checks the punctuation between start and end and tracks whether a sentence has just ended.
    // on error, wCursor_/wLength_ mark the offending pair of characters.
    boolean punctuationOK(int start, int end)
    {
	// boSentence_ is recomputed for every gap even with punctuation checking off. It is true only
	// when the last non-whitespace character before the next word is one of ".!?". For "end. the"
	// it stays set and checkWord demands a capital; for "end.) the" the ')' clears it.
	boSentence_=false;
	// prevChar starts at NUL, so the first character of the gap is never compared with the word
	// before it. "word," passes, but "word ," fails; only a plain space counts as the preceding
	// blank, not a tab.
	char prevChar='\0';
	for(int p=start; p<end; p++) {
	    char c=inputSeq_.charAt(p);
	    boolean white=Character.isWhitespace(c);
	    if(sentenceFinal.indexOf(c)>=0)
		boSentence_=true;
	    else if(!white)
		boSentence_=false; // we aren't on the length of a sentence-end
	    if(checkPunctuation_ && !white && isPunct(c))
	    {
		if(prevChar==' ') {
		    // On error the pair of previous character and mark becomes the current word. For "word
		    // ," that is " " plus ",", with wLength_ 2. getWord and getSuggestions then use this
		    // pair, and the next checkNext resumes after the mark.
		    wCursor_=p-1; wLength_=2; // give the incorrectly placed punctuation marker
		    return false;
		}
		else if(isPunct(prevChar)) { // exception
		    // A second mark right after another is an error unless it is the second dot of "...".
		    // The third dot is then skipped, so "...." still reports its fourth dot.
		    if((prevChar!='.') || (c!='.') || !((p+1<end)&&(inputSeq_.charAt(p+1)=='.')) ) {
			wCursor_=p-1; wLength_=2; // give the first punctuation marker -- BUT the second may be wrong instead
			return false;
		    }
		    else // triple-dot; skip its third dot
			p++;
		}
	    }
	    prevChar=c;
	}
	return true;
    } //punctuationOK


    /**********************************************************************************************************************************/
    /***********************************   LOGGING STUFF
    /**********************************************************************************************************************************/
    /**
     * Set the logger to use for debugging messages
     * @param logger
     */
    public void setLogger(Logger logger) {
	this.logger=logger;
	// The manager receives the logger only if one is already set.
	if(dictManager_!=null)
	    dictManager_.logger=logger;
    } // setLogger

    private void log(String msg) {
	if(logger!=null)
	    logger.log(msg);
    }

} //SpellChecker
