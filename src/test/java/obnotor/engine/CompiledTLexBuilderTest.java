/*
 * Tests the dictionary builder through its command line: word lists, rules, frequent words,
 * prefixes and subtracted words are written to temporary text files, compiled into a .cdi file,
 * and the result is checked both through a dump of its words and through a SpellChecker bound to
 * it. The static helpers write, read, compile and checker are shared with the other engine tests.
 */
package obnotor.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompiledTLexBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File dir, String name, String... lines) throws IOException
	{
		File file = new File(dir, name);
		// Each argument becomes one line, in ISO-8859-1, the same charset read uses.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return file;
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Runs the builder's command line with the arguments, writing name.cdi in dir. */
	static File compile(File dir, String name, String... args)
	{
		File out = new File(dir, name + ".cdi");
		// copyOf pads the two-element option array with nulls up to the full length, and arraycopy
		// fills those slots; for args {"a", "b"} the line is {"-o", out, "a", "b"}.
		String[] line = Arrays.copyOf(new String[] {"-o", out.getPath()}, args.length + 2);
		System.arraycopy(args, 0, line, 2, args.length);
		CompiledTLexBuilder.main(line);
		return out;
	}

	/** A checker on the dictionary at url, bound to the name "en". */
	static SpellChecker checker(File dir, File dict) throws Exception
	{
		DictionaryManager manager = new DictionaryManager(dir.getPath());
		manager.defineDictionary("en", dict.toURI().toURL());
		SpellChecker checker = new SpellChecker(manager);
		checker.setSelectedLanguage("en");
		return checker;
	}

	@Test
	public void compilesWordsWithRulesFrequentWordsAndPrefixes() throws Exception
	{
		File dir = tmp.getRoot();
		File words = write(dir, "words.txt", "# test words", "cat cot house", "boat c++ London");
		File rules = write(dir, "rules.txt", "%chars +", "%compoundmin 3");
		File freq = write(dir, "freq.txt", "cot");
		File prefixes = write(dir, "prefixes.txt", "re");
		File dump = new File(dir, "dump.txt");
		File dict = compile(dir, "test", "-rules", rules.getPath(), "-freq", freq.getPath(),
			"-prefixes", prefixes.getPath(), "-dump", dump.getPath(), words.getPath());

		// The dump holds London lowercased and includes the prefix re; the line starting with #
		// adds no words.
		assertEquals("boat\ncat\ncot\nc++\nhouse\nlondon\nre\n", read(dump));
		SpellChecker checker = checker(dir, dict);
		// c++ is accepted as one word, as the %chars + rule lets '+' count as a word character.
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("c++"));
		assertEquals(SpellChecker.ERR_WRONG_CAP, checker.checkWord("london"));
		// houseboat is not in the list and passes only as a compound of house and boat, under
		// %compoundmin 3.
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("houseboat"));
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("rehouse"));
		// cat and cot are as close to cut; the frequent one comes first
		assertEquals("cot", checker.getSuggestions("cut").toArray()[0]);
	}

	@Test
	public void subtractedWordsStayRemovedWhenRecompiled() throws Exception
	{
		File dir = tmp.getRoot();
		File words = write(dir, "words.txt", "phone", "fone", "book");
		File sub = write(dir, "sub.txt", "fone");
		File small = compile(dir, "small", words.getPath(), "-sub", sub.getPath());
		// fone stays unknown because the -sub list removed it from the compiled words.
		assertEquals(SpellChecker.ERR_UNKNOWN_WORD, checker(dir, small).checkWord("fone"));

		File dump = new File(dir, "d.txt");
		// The compiled small.cdi is itself the input here; the dump shows fone did not come back.
		File small2 = compile(dir, "small2", "-dump", dump.getPath(), small.getPath());
		assertEquals("book\nphone\n", read(dump));
		SpellChecker checker = checker(dir, small2);
		assertEquals(SpellChecker.ERR_UNKNOWN_WORD, checker.checkWord("fone"));
		assertEquals(SpellChecker.ERR_NONE, checker.checkWord("phone"));
	}
}
