/*
 * Tests SpellChecker on a small dictionary compiled before each test, with compounds of at least
 * three letters and the prefix re. The tests step through running text and check the error code,
 * word and position of each error, then check single words under each option. They also cover
 * suggestions, learned words in the temporary and personal dictionaries, editable text
 * dictionaries, saved and copied options, switching dictionaries, and the errors for an unselected
 * language or a foreign character.
 */
package obnotor.engine;

import static obnotor.engine.CompiledTLexBuilderTest.compile;
import static obnotor.engine.CompiledTLexBuilderTest.read;
import static obnotor.engine.CompiledTLexBuilderTest.write;
import static obnotor.engine.SpellChecker.ERR_DUPLICATE;
import static obnotor.engine.SpellChecker.ERR_NONE;
import static obnotor.engine.SpellChecker.ERR_PUNCTUATION;
import static obnotor.engine.SpellChecker.ERR_REPLACE;
import static obnotor.engine.SpellChecker.ERR_UNKNOWN_WORD;
import static obnotor.engine.SpellChecker.ERR_WRONG_CAP;
import static obnotor.engine.SpellChecker.PERSONAL_DICT;
import static obnotor.engine.SpellChecker.TEMPORARY_DICT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpellCheckerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	File dict;
	SpellChecker checker;

	@Before
	public void setUp() throws Exception
	{
		dir = tmp.getRoot();
		File words = write(dir, "words.txt", "a is this test the word house boat cat cot London",
			"NASA iPod it has and of");
		// The two rule files are compiled together with the word list into test.cdi, and a fresh
		// checker is bound to it as "en".
		dict = compile(dir, "test", "-rules", write(dir, "rules", "%compoundmin 3").getPath(),
			"-prefixes", write(dir, "prefixes", "re").getPath(), words.getPath());
		checker = CompiledTLexBuilderTest.checker(dir, dict);
	}

	/**
	 * The word doubles as the assertion message, so a failure names the error it expected.
	 */
	void assertNext(int error, String word, int position) throws SpellException
	{
		assertEquals(word, error, checker.checkNext());
		assertEquals(word, checker.getWord());
		assertEquals(position, checker.getPosition());
	}

	@Test
	public void checksRunningText() throws Exception
	{
		// Positions count from 0: tset starts at 10; the starts at 16 after ". " and is a
		// lowercase sentence start; the second word is at 25; the word after the comma is not
		// reported; NASA matches the list and Nasa at 48 does not.
		checker.setInput("This is a tset. the word word, word of NASA and Nasa.");
		assertNext(ERR_UNKNOWN_WORD, "tset", 10);
		assertNext(ERR_WRONG_CAP, "the", 16);
		assertNext(ERR_DUPLICATE, "word", 25);
		assertNext(ERR_WRONG_CAP, "Nasa", 48);
		assertEquals(ERR_NONE, checker.checkNext());

		checker.setCheckPunctuation(true);
		checker.learnAutoReplacement("teh", "the", TEMPORARY_DICT);
		checker.setInput("a word , teh house");
		// In "a word , teh house" the space at 6 before the comma is the punctuation error, so the
		// reported text is " ,"; teh at 9 gives ERR_REPLACE from the replacement learned just
		// above.
		assertNext(ERR_PUNCTUATION, " ,", 6);
		assertNext(ERR_REPLACE, "teh", 9);
		assertEquals(ERR_NONE, checker.checkNext());
	}

	@Test
	public void checksWordsUnderTheOptions() throws Exception
	{
		// words, before and after pair up by index; before holds the results under the default
		// options.
		String[] words = {"london", "tHe", "abc123", "host.org/page", "notes.txt", "house-boat",
			"houseboat", "rehouse", "housecat"};
		// By default london has the wrong capitals, mixed-case tHe and the URL are unknown, and
		// digits, file extensions, hyphenated words, compounds and the re prefix are accepted.
		int[] before = {ERR_WRONG_CAP, ERR_UNKNOWN_WORD, ERR_NONE, ERR_UNKNOWN_WORD, ERR_NONE,
			ERR_NONE, ERR_NONE, ERR_NONE, ERR_NONE};
		for (int w = 0; w < words.length; ++w)
			assertEquals(words[w], before[w], checker.checkWord(words[w]));
		// iPod passes as the list spells it, despite its mixed case.
		assertEquals(ERR_NONE, checker.checkWord("iPod"));

		// Each setter below reverses one default, so every result in after differs from before.
		checker.setIgnoreCase(true);
		checker.setIgnoreMixedCase(true);
		checker.setIgnoreDigits(false);
		checker.setIgnoreURL(true);
		checker.setAllowFileExtensions(false);
		checker.setAllowCompound(false);
		checker.setAllowPrefixes(false);
		int[] after = {ERR_NONE, ERR_NONE, ERR_UNKNOWN_WORD, ERR_NONE, ERR_UNKNOWN_WORD,
			ERR_UNKNOWN_WORD, ERR_UNKNOWN_WORD, ERR_UNKNOWN_WORD, ERR_UNKNOWN_WORD};
		for (int w = 0; w < words.length; ++w)
			assertEquals(words[w], after[w], checker.checkWord(words[w]));
	}

	@Test
	public void suggestsCorrections() throws Exception
	{
		checker.setInput("a tset");
		assertEquals(ERR_UNKNOWN_WORD, checker.checkNext());
		assertEquals("test", checker.getSuggestions().toArray()[0]);
		assertEquals("house", checker.getSuggestions("huose").toArray()[0]);
		// A 300-character word is expected to get an empty suggestion array.
		char[] longWord = new char[300];
		Arrays.fill(longWord, 'x');
		assertEquals(0, checker.getSuggestions(new String(longWord)).toArray().length);

		checker.learnSuggestion("ship", "boat", TEMPORARY_DICT);
		assertTrue(checker.getSuggestions("ship").contain("boat", -1));

		checker.setCheckPunctuation(true);
		checker.setInput("a test ,");
		assertEquals(ERR_PUNCTUATION, checker.checkNext());
		// The only suggestion for " ," is the comma alone.
		assertArrayEquals(new String[] {","}, checker.getSuggestions().toArray());
	}

	@Test
	public void learnsWordsSuggestionsBannedWordsAndReplacements() throws Exception
	{
		checker.learnWord("zork", TEMPORARY_DICT);
		checker.learnSuggestion("ship", "boat", TEMPORARY_DICT);
		checker.learnBannedWord("cot", TEMPORARY_DICT);
		checker.learnAutoReplacement("teh", "the", TEMPORARY_DICT);
		assertEquals(ERR_NONE, checker.checkWord("zork"));
		assertEquals("the", checker.getReplacement("teh"));
		assertNull(checker.getReplacement("zork"));

		checker.manageEditableDictionary(TEMPORARY_DICT, SpellChecker.SELECT);
		EditableWord[] learned = checker.getEditableWords();
		// Each entry is written as word, type code and value; the expected string shows the words
		// in sorted order with type 0 for a plain word, 1 for a replacement, 2 for a suggestion
		// and 3 for a banned word.
		String list = "";
		for (int w = 0; w < learned.length; ++w)
			list += learned[w].word + learned[w].type + learned[w].value + " ";
		assertEquals("cot3null ship2boat teh1the zork0null ", list);
		try {
			// Learning into the personal dictionary fails while no personal path is set.
			checker.learnWord("zork", PERSONAL_DICT);
			fail("no personal dictionary without a path");
		} catch (SpellException e) {
			assertEquals("no such dictionary: <personal>", e.getMessage());
		}
	}

	@Test
	public void keepsPersonalDictionaries() throws Exception
	{
		// %L% in the path becomes the language, so the file is en.tdi.
		String path = new File(dir, "%L%.tdi").getPath();
		checker = new SpellChecker(checker.getDictionaryManager());
		checker.setPersonalDictionaryPath(path);
		checker.setSelectedLanguage("en");
		// other reads en.tdi now, while zork is not yet in it.
		SpellChecker other = new SpellChecker(checker.getDictionaryManager());
		other.setPersonalDictionaryPath(path);
		other.setSelectedLanguage("en");
		checker.learnWord("zork", PERSONAL_DICT);
		checker.savePersonalDictionaries();
		// Each saved word takes one line: the word, a tab and its empty value.
		assertEquals("zork\t\n", read(new File(dir, "en.tdi")));

		SpellChecker next = new SpellChecker(checker.getDictionaryManager());
		next.setPersonalDictionaryPath(path);
		next.setSelectedLanguage("en");
		assertEquals(ERR_NONE, next.checkWord("zork"));

		// other read the file before zork was saved: it keeps zork, but not a word it removed
		other.learnWord("quux", PERSONAL_DICT);
		other.savePersonalDictionaries();
		assertEquals("quux\t\nzork\t\n", read(new File(dir, "en.tdi")));
		other.manageEditableDictionary(PERSONAL_DICT, SpellChecker.SELECT);
		// Index 1 is zork, after quux in sorted order.
		EditableWord zork = other.getEditableWords()[1];
		zork.type = SpellChecker.REMOVE;
		other.changeWord(zork);
		other.savePersonalDictionaries();
		assertEquals("quux\t\n", read(new File(dir, "en.tdi")));

		next.setPersonalDictionaryPath(null);
		next.clearLanguageDictionaries();
	}

	@Test
	public void managesEditableDictionaries() throws Exception
	{
		// The text dictionary uses the same line format; the !the value makes the an automatic
		// replacement for teh, as checked below.
		String path = write(dir, "extra.txt", "zork", "teh\t!the", "ship\t?boat").getPath();
		assertTrue(checker.manageEditableDictionary(path, SpellChecker.ADD));
		// The temporary dictionary is listed first and the added file after it.
		assertEquals(Arrays.asList(TEMPORARY_DICT, path),
			Arrays.asList(checker.listEditableDictionaries()));
		assertEquals(ERR_NONE, checker.checkWord("zork"));
		assertEquals("the", checker.getReplacement("teh"));

		EditableWord[] words = checker.getEditableWords();
		// Sorted, the file's words are ship, teh and zork, so zork is at 2.
		assertEquals("zork", words[2].word);
		words[2].type = SpellChecker.REMOVE;
		checker.changeWord(words[2]);
		assertEquals(ERR_UNKNOWN_WORD, checker.checkWord("zork"));
		assertTrue(checker.manageEditableDictionary(path, SpellChecker.SAVE));
		// The save writes the words still in the dictionary, sorted, without zork.
		assertEquals("ship\t?boat\nteh\t!the\n", read(new File(path)));

		assertTrue(checker.manageEditableDictionary(path, SpellChecker.REMOVE));
		assertNull(checker.getReplacement("teh"));
		// After REMOVE the path cannot be selected, and the selection it had is gone.
		assertFalse(checker.manageEditableDictionary(path, SpellChecker.SELECT));
		try {
			checker.getEditableWords();
			fail("the selected dictionary was removed");
		} catch (SpellException e) {
			assertEquals("no dictionary selected", e.getMessage());
		}
	}

	@Test
	public void savesLoadsAndCopiesOptions() throws Exception
	{
		checker.setIgnoreCase(true);
		checker.setCheckPunctuation(true);
		checker.setSuggestionForce(SpellChecker.FORCE_MAX);
		checker.setSuggestionLimit(4);
		Properties options = new Properties();
		checker.saveOptions(options);

		SpellChecker loaded = new SpellChecker(checker.getDictionaryManager());
		loaded.loadOptions(options);
		// The copy constructor must carry the same options and language as loading them does.
		SpellChecker copy = new SpellChecker(checker);
		for (SpellChecker other : new SpellChecker[] {loaded, copy}) {
			assertTrue(other.getIgnoreCase());
			assertTrue(other.getCheckPunctuation());
			// Duplicates stay checked, the default, since that option was never set.
			assertFalse(other.getIgnoreDuplicates());
			assertEquals(SpellChecker.FORCE_MAX, other.getSuggestionForce());
			assertEquals(4, other.getSuggestionLimit());
			assertEquals("en", other.getSelectedLanguage());
		}
	}

	@Test
	public void switchesLanguagesAndDictionaries() throws Exception
	{
		// The name en/ships adds a second dictionary for English, compiled from one word.
		checker.getDictionaryManager().defineDictionary("en/ships",
			compile(dir, "ships", write(dir, "ships.txt", "ship").getPath()).toURI().toURL());
		assertEquals("English", checker.getSelectedLanguageInfo().english);
		checker.learnWord("zork", TEMPORARY_DICT);

		// Selecting it keeps the language en and the temporary dictionary, but replaces the main
		// dictionary, so house becomes unknown.
		checker.selectDictionary("en/ships");
		assertEquals("en", checker.getSelectedLanguage());
		assertEquals(ERR_NONE, checker.checkWord("ship"));
		assertEquals(ERR_NONE, checker.checkWord("zork"));
		assertEquals(ERR_UNKNOWN_WORD, checker.checkWord("house"));

		// Clearing leaves no dictionary for ship; selecting en again loads the default one, and
		// the temporary zork is gone.
		checker.clearLanguageDictionaries();
		assertEquals(ERR_UNKNOWN_WORD, checker.checkWord("ship"));
		checker.setSelectedLanguage("en");
		assertEquals(ERR_NONE, checker.checkWord("house"));
		assertEquals(ERR_UNKNOWN_WORD, checker.checkWord("zork"));
		assertEquals("", checker.getCopyright());
	}

	@Test
	public void refusesToCheckWithoutLanguageOrWithUnknownCharacters() throws Exception
	{
		try {
			// A checker without a selected language refuses any word.
			new SpellChecker(checker.getDictionaryManager()).checkWord("house");
			fail("no language selected");
		} catch (SpellException e) {
			assertEquals("no language selected", e.getMessage());
		}
		try {
			// é is not a word character of this dictionary, which has no %chars rule for it; the
			// exception's detail is expected to be 3.
			checker.checkWord("caf\u00e9s");
			fail("\u00e9 is no character of the dictionary");
		} catch (SpellException e) {
			assertEquals(3, e.detail);
		}
	}
}
