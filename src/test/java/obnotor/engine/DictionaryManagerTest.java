/*
 * Tests how DictionaryManager finds and loads dictionaries: the English one of the class path, zip
 * archives found in an access folder, multilink files that combine compiled and text dictionaries,
 * and the errors for what it cannot load. Dictionaries are compiled with the builder test's
 * helpers into temporary folders.
 */
package obnotor.engine;

import static obnotor.engine.CompiledTLexBuilderTest.compile;
import static obnotor.engine.CompiledTLexBuilderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bindsTheEnglishDictionaryOfTheClassPath() throws Exception
	{
		// With a null path the checker still finds "en", from the dictionary on the class path.
		SpellChecker checker = new SpellChecker((String) null);
		checker.setSelectedLanguage("en");
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("people"));
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("because"));
		assertEquals(SpellChecker.ERR_UNKNOWN_WORD, checker.checkWord("peeple"));
	}

	@Test
	public void bindsTheArchivesOfTheDictionaryFolder() throws Exception
	{
		File dir = tmp.newFolder("dicts");
		File dict = compile(tmp.getRoot(), "gb", write(tmp.getRoot(), "gb.txt", "colour").getPath());
		// The archive entry is named language/dictionary, en-GB/default, and holds the compiled
		// bytes unchanged.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "gb.zip")));
		zip.putNextEntry(new ZipEntry("en-GB/default"));
		zip.write(Files.readAllBytes(dict.toPath()));
		zip.close();

		DictionaryManager manager = new DictionaryManager(tmp.newFolder().getPath());
		final List log = new ArrayList();
		// Messages go to a list so the test can see what setAccessPath bound.
		manager.setLogger(msg -> log.add(msg));
		manager.setAccessPath(dir.getPath());
		// The folder scan is expected to log the entry as bound automatically, through a jar:file:
		// URL into the zip.
		assertTrue(log.toString(), log.toString().contains("en-GB/default auto: jar:file:"));
		DictionaryManagerItem[] languages = manager.listLanguages();
		// The new language is expected to be last in the list.
		assertEquals("en-GB", languages[languages.length - 1].name);
		assertEquals("English (GB)", manager.getLanguageInfo("en-GB").english);

		SpellChecker checker = new SpellChecker(manager);
		checker.setSelectedLanguage("en-GB");
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("colour"));
		assertEquals(SpellChecker.ERR_UNKNOWN_WORD, checker.checkWord("color"));
	}

	@Test
	public void loadsMultilinkAndTextDictionaries() throws Exception
	{
		File dir = tmp.getRoot();
		// The rules add é as a word character, and -cs sets the charset the word list is read in.
		compile(dir, "main", "-cs", "ISO8859_1", "-rules", write(dir, "rules", "%chars \u00e9").getPath(),
			write(dir, "main.txt", "house", "boat").getPath());
		// the text dictionary is read in the language's encoding, ISO8859_1 for English
		write(dir, "extra.txt", "ship", "caf\u00e9");
		File multi = write(dir, "multi", "@multilink:", "##Copyright: Test words", "main.cdi",
			"extra.txt", "?missing.cdi");

		SpellChecker checker = CompiledTLexBuilderTest.checker(dir, multi);
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("boat"));
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("ship"));
		// café is found in the text dictionary only if it was read as ISO8859_1.
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("caf\u00e9"));
		assertEquals(SpellChecker.ERR_UNKNOWN_WORD, checker.checkWord("shop"));
		assertEquals("Test words", checker.getCopyright());
	}

	@Test
	public void refusesWhatItCannotLoad() throws Exception
	{
		File dir = tmp.getRoot();
		DictionaryManager manager = new DictionaryManager(dir.getPath());
		manager.defineDictionary("xx", write(dir, "words.txt", "ship").toURI().toURL());
		try {
			// A plain word list defined on its own is refused when no hints are given.
			manager.load("xx", null);
			fail("a text dictionary needs hints");
		} catch (SpellException e) {
			assertEquals("cannot load text dictionary without hints", e.getMessage());
		}
		try {
			manager.load("yy", null);
			fail("yy is not defined");
		} catch (SpellException e) {
			// A bare name is reported with /default appended.
			assertEquals("undefined dictionary name: yy/default", e.getMessage());
		}
		try {
			// Defining a name with a null URL must throw IOException.
			manager.defineDictionary("yy", null);
			fail("yy is no resource");
		} catch (IOException e) {
		}
	}
}
