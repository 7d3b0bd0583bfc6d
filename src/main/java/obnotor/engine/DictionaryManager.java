package obnotor.engine;

import obnotor.util.CoreReader;
import obnotor.util.Logger;
import obnotor.util.QuickSort;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A manager for loading dictionaries stored in jar files or as
 * plain text URL's.
 * <p>
 * Applications use this class to load and provide access to dictionaries.
 */
public class DictionaryManager
{
	/**
	 * Creates a DictionaryManager that registers dictionaries found in the
	 * archives of the specified directory.
	 * If the path is null, a "dicts" directory beside the class path entries is used;
	 * if none is found, only the default dictionaries are registered.
	 */
	public DictionaryManager(String dictPath) throws IOException
	{
		// A null path falls back to a dicts directory beside the class path; when none exists only
		// resources are bound.
		if (dictPath == null)
			dictPath = dictsDir();
		if (dictPath != null)
			setAccessPath(dictPath);
		else
			defaultDictionaries();
	}

	/**
	 * Creates a DictionaryManager that looks for dictionaries on a default dictionary location
	 * as if it were passed to the {@link #DictionaryManager(String) DictionaryManager(String)}
	 * constructor.
	 */
	public DictionaryManager() throws IOException
	{
		this(null);
	}

	/**
	 * Defines a mapping between a dictionary name and a URL. The specified name can
	 * be of the form [LanguageCode/]DictionaryName or simply LanguageCode. In the
	 * latter case, the dictionary named by DictionaryManager.DEFAULT_DICT is used.
	 *
	 * If the specified URL is null, then getResource is called on "/" followed by
	 * the name to determine the URL. If getResource fails, then an exception is thrown.
	 *
	 * @param name
	 *            Simple dictionary name or language code relative to default
	 *            location specified in setAccessPath
	 * @param location
	 *            Specific URL for dictionary source.
	 */
	public void defineDictionary(String name, URL location) throws IOException
	{
		log("defineDictionary " + name + " as " + location);
		// A name with no slash is a language code and gets the default dictionary suffix.
		if (name.indexOf('/') < 0)
			name += DEFAULT_DICT;
		if (location == null)
		{
			URL url = getClass().getResource("/" + name);
			if (url == null)
			{
				throw new IOException("dictionary name '" + name
						+ "' not locatable as a resource");
			}
			location = url;
		}
		DictionaryManagerItem bound = new DictionaryManagerItem(name);
		bound.location = location;
		dictBindings.put(name, bound);

		// See if language info has been loaded for this dictionary's
		// language. If so, copy it into this item.

		DictionaryManagerItem info = (DictionaryManagerItem) langInfo
				.get(getLanguage(name));
		if (info != null)
		{
			bound.english = info.english;
			bound.local = info.local;
			bound.encoding = info.encoding;
		}
	}

	/**
	 * Sets the default dictionary path used for loading compressed dictionaries
	 * that are given simple names.
	 *
	 * If failures occur while scanning the file system, zero manageable items may
	 * be defined, as determined when listLanguages is called.
	 *
	 * The dictPath argument must be a File directory path.
	 */
	public synchronized void setAccessPath(String dictPath) throws IOException
	{
		log("setAccessPath " + dictPath);
		if (dictPath == null)
			throw new IllegalArgumentException("dictPath argument must not be null");
		this.dictPath = dictPath;
		// First, scan every file in the directory as an archive
		try
		{
			File dirAccess = new File(dictPath);
			if (dirAccess.isDirectory())
			{
				// Cached data is dropped only when the path is a directory; failures while
				// scanning are logged and ignored, and defaults are still registered.
				unloadDictionaries();
				File[] dars = dirAccess.listFiles();
				for (int d = 0; d < dars.length; ++d)
					scanArchive(dars[d]);
			}
		}
		catch (Exception e)
		{
			log("setAccessPath: Security!");
		}
		defaultDictionaries();
	}

	/**
	 * Registers the known languages and binds those whose default dictionary is found
	 * as a java resource or in a scanned archive.
	 */
	public void defaultDictionaries()
	{
		defLocate("en", "English", "English", "ISO8859_1");
		defLocate("en-CA", "English (CA)", "English (CA)", "ISO8859_1");
		defLocate("en-GB", "English (GB)", "English (GB)", "ISO8859_1");
		defLocate("en-US", "English (US)", "English (US)", "ISO8859_1");
		defLocate("fr", "French", "Français", "ISO8859_1");
		defLocate("fr-BE", "French (BE)", "Français (BE)", "ISO8859_1");
		defLocate("fr-CA", "French (CA)", "Français (CA)", "ISO8859_1");
		defLocate("fr-CH", "French (CH)", "Français (CH)", "ISO8859_1");
		defLocate("de", "German", "Deutsch", "ISO8859_1");
		defLocate("es", "Spanish", "Español", "ISO8859_1");
		defLocate("it", "Italian", "Italiano", "ISO8859_1");
		defLocate("pt", "Portuguese", "Português", "ISO8859_1");
		defLocate("nl", "Dutch", "Nederlands", "ISO8859_1");
		defLocate("da", "Danish", "Dansk", "ISO8859_1");
		defLocate("fi", "Finnish", "Suomi", "ISO8859_1");
		defLocate("no", "Norwegian", "Norsk", "ISO8859_1");
		defLocate("sv", "Swedish", "svensk", "ISO8859_1");
		defLocate("cs", "Czech", "Cesko", "ISO8859_2");
		defLocate("pl", "Polish", "Polski", "ISO8859_2");
		defLocate("ru", "Russian", "\u0440\u0443\u0441\u0441\u040a\u0408\u0409", "KOI8_R");
	}

	private String dictsDir()
	{
		try
		{
			String dictPath = System.getProperty("java.class.path");
			// Walks class path entries split on the path separator; empty entries are skipped and
			// a file entry uses its parent directory.
			for (int start = 0; start < dictPath.length();)
			{
				int end = dictPath.indexOf(File.pathSeparatorChar, start);
				if (end < 0)
					end = dictPath.length();
				if (end != start)
				{
					File dir = new File(dictPath.substring(start, end));
					if (!dir.isDirectory())
						dir = dir.getParentFile();
					File dicts = new File(dir, "dicts");
					if (dicts.isDirectory())
						return dicts.getCanonicalPath();
				}
				start = end + 1;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	protected void scanArchive(File archive)
	{
		try
		{
			ZipFile zip = new ZipFile(archive);
			Enumeration iter = zip.entries();
			URL base = new URL("jar:file:" + archive.getCanonicalPath() + "!/");

			while (iter.hasMoreElements())
			{
				ZipEntry zentry = (ZipEntry) iter.nextElement();
				String entName = zentry.getName();
				// Only data entries are indexed: language files, directories, compiled .cdi
				// entries and META entries are skipped.
				if (!(entName.endsWith("/" + LANGUAGE_FILE) || entName
						.endsWith("/") || entName.endsWith(COMPILED_DICT_EXT) || entName
						.startsWith("META")))
				{
					autoLocated.put(entName, new URL(base, entName));
				}
			}
			zip.close();
		}
		catch (IOException e)
		{
		}
	}

	private void defLocate(String name, String ename, String lname,
			String encoding)
	{
		DictionaryManagerItem info = new DictionaryManagerItem(name);
		info.english = ename;
		info.local = lname;
		info.encoding = encoding;
		langInfo.put(name, info);

		String fullName = name + DEFAULT_DICT;
		URL url = getClass().getResource("/" + fullName);
		if (url == null)
		{
			// A resource on the class path wins over an archive entry; a name found in neither is
			// registered in langInfo but not bound.
			info.location = autoLocated.get(fullName);
			if (info.location == null)
			{
				if (logger != null)
					log(fullName + " not located! ");
				return;
			}
			else
			{
				if (logger != null)
					log(fullName + " auto: " + info.location);
			}
		}
		else
		{
			info.location = url;
			if (logger != null)
				log(fullName + " as resource: " + url);
		}
		dictBindings.put(fullName, info);
	}

	/**
	 * Deprecated.
	 */
	public synchronized void addAccessPaths(String dictPath) throws IOException
	{
		int sep = dictPath.indexOf(File.pathSeparatorChar);
		// A second path entry after the first character is rejected rather than scanned.
		if (sep > 1)
			throw new IllegalArgumentException("deprecated method");
		setAccessPath(dictPath);
	}

	public String getAccessPath()
	{
		return dictPath;
	}

	/**
	 * Returns an array of all DictionaryManagerItems available in this manager.
	 */
	public synchronized DictionaryManagerItem[] listLanguages()
			throws IOException
	{
		DictionaryManagerItem[] items = new DictionaryManagerItem[dictBindings
				.size()];
		Enumeration e = dictBindings.elements();
		int i = 0;
		while (e.hasMoreElements())
			items[i++] = (DictionaryManagerItem) e.nextElement();
		QuickSort.sort(items, new QuickSort.Compare()
		{
			public int compare(Object o1, Object o2)
			{
				DictionaryManagerItem i1 = (DictionaryManagerItem) o1;
				DictionaryManagerItem i2 = (DictionaryManagerItem) o2;
				// Sorted by native language name.
				return i1.local.compareTo(i2.local);
			}
		});
		return items;
	}

	/**
	 * Gets a DictionaryManagerItem for a particular language identified by name.
	 * Returns null if the item is not found.
	 */
	public DictionaryManagerItem getLanguageInfo(String name)
	{
		return (DictionaryManagerItem) langInfo.get(name);
	}

	/**
	 * Forgets about (and allows recycling of) all dictionaries that
	 * have had to be loaded internally by this DictionaryManager.
	 */
	public synchronized void unloadDictionaries()
	{
		cdiCache = new Hashtable();
	}

	/**
	 * Clears all cached dictionaries, dictionary bindings and the access path.
	 */
	public synchronized void clear()
	{
		unloadDictionaries();
		dictBindings = new Hashtable();
		dictPath = null;
	}

	/**
	 * Loads a dictionary whose name has been registered with the manager via the
	 * {@link #defineDictionary(String, URL) defineDictionary} method, using a TLex
	 * to provide hints if the dictionary is a text dictionary.
	 * If a name of the form Name is given, it is taken as "Name/default".
	 */
	public synchronized TLex load(String dictName, TLex hints)
			throws IOException, SpellException
	{
		if (dictName.indexOf('/') < 0)
			dictName += DEFAULT_DICT;
		DictionaryManagerItem info = (DictionaryManagerItem) dictBindings
				.get(dictName);
		if (info == null)
			throw new SpellException("undefined dictionary name: " + dictName);
		return load((URL) info.location, hints, info.encoding);
	}

	/**
	 * Loads a dictionary given its physical URL and a hint TLex.
	 */
	public synchronized TLex load(URL dictURL, TLex hints)
			throws IOException, SpellException
	{
		return load(dictURL, hints, null);
	}

	/**
	 * Loads a dictionary given its physical URL and a hint TLex; text is read in the encoding
	 * given, or in the platform's when it is null.
	 */
	public synchronized TLex load(URL dictURL, TLex hints, String encoding)
			throws IOException, SpellException
	{
		if (encoding == null)
			encoding = Charset.defaultCharset().name();
		// A cached compiled dictionary is reused without reopening its URL.
		byte data[] = getDataFromCache(dictURL);
		if (data != null)
		{
			CompiledTLex cd = new CompiledTLex(dictURL);
			cd.setReader(new CoreReader(data));
			return cd;
		}
		InputStream source = dictURL.openStream();
		if (source == null)
			throw new IOException("empty or unreachable dictionary: " + dictURL);
		try
		{
			data = readDataBlock(0, source);
		}
		finally
		{
			source.close();
		}

		// Only the first two magic bytes pick the compiled format; setReader checks the rest.
		if (data.length > 2 && (data[0] == CompiledTLex.MAGIC[0])
				&& (data[1] == CompiledTLex.MAGIC[1]))
		{
			CompiledTLex cd = new CompiledTLex(dictURL);
			cd.setReader(new CoreReader(data));
			Entry e = new Entry();
			e.softref = new SoftReference(data);
			// The first load counts as one reference and keeps a strong copy until every reference
			// is released.
			e.refs++;
			e.data = data;
			cdiCache.put(dictURL, e);
			return cd;
		}
		else if (data.length > 1 && data[0] == MULTILINK_MAGIC[0]
				&& data[1] == MULTILINK_MAGIC[1])
		{
			CompositeTLex comp = new CompositeTLex(dictURL);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(data), encoding));
			if (dictURL == null)
				throw new IllegalArgumentException(
						"base URL needed for loading composite dictionaries");
			// The first line holds the multilink magic and is skipped; each later line is a URL
			// relative to this one, and a leading ? lets it fail silently.
			String line = br.readLine();
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.length() != 0 && line.charAt(0) != '#')
				{
					boolean forgiving = false;
					if (line.charAt(0) == '?')
					{
						forgiving = true;
						line = line.substring(1);
					}
					TLex sub = null;
					if (!forgiving)
						sub = load(new URL(dictURL, line), hints, encoding);
					else
					{
						try
						{
							sub = load(new URL(dictURL, line), hints, encoding);
						}
						catch (Exception e)
						{
						}
					}
					if (sub != null)
					{
						comp.addMember(sub);
						if (hints == null)
							hints = sub;
					}
				}
				else if (line.startsWith("##Copyright: "))
					comp.setCopyright(line.substring(13));
			}
			return comp;
		}
		else
		{
			// Text dictionaries need hints from another dictionary and cannot be loaded alone.
			if (hints == null)
				throw new SpellException(
						"cannot load text dictionary without hints");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(data), encoding));
			EditableTLex ed = new EditableTLex(dictURL == null ? "?" : dictURL
					.toString(), hints);
			ed.load(br, true);
			return ed;
		}
	}

	protected synchronized void reloadCompiledDictionary(CompiledTLex cd)
			throws IOException, SpellException
	{
		cd.setReader(new CoreReader(getDataFromCache((URL) cd.getLocation())));
		return;
	}

	byte[] getDataFromCache(URL dictURL) throws IOException
	{
		Entry e = (Entry) cdiCache.get(dictURL);
		if (e == null)
			return null;
		e.refs++;
		byte[] data = e.data;
		// After release only the soft reference holds the data; if it was cleared the URL is read
		// again.
		if (data == null)
			data = e.softref == null ? null : (byte[]) e.softref.get();
		if (data != null)
			return data;
		InputStream stream = dictURL.openStream();
		try
		{
			data = readDataBlock(0, stream);
		}
		finally
		{
			stream.close();
		}
		e.softref = new SoftReference(data);
		e.data = data;
		return data;
	}

	synchronized boolean releaseCompiledDictionary(Object location)
	{
		Entry e = (Entry) cdiCache.get(location);
		if (e == null || e.refs == 0)
			return false;
		if (--e.refs == 0)
		{
			// At zero references the strong copy is dropped so the data can be reclaimed through
			// the soft reference.
			e.data = null;
		}
		return true;
	}

	byte[] readDataBlock(int reserve, InputStream source) throws IOException
	{
		Vector blocks = new Vector();
		if (reserve > 0)
			blocks.add(new byte[reserve]);
		int size = reserve;
		int ptr = 0;
		while (true)
		{
			// Reads 64 KB blocks; a block is only partly filled at end of stream, and an empty
			// read ends the loop.
			byte[] block = new byte[64 << 10];
			int bpt = 0;
			for (int bsize = source.read(block, bpt, block.length); bsize > 0; bsize = source
					.read(block, bpt, block.length - bpt))
			{
				bpt += bsize;
				if (bpt >= block.length)
					break;
			}
			if (bpt <= 0)
				break;
			size += bpt;
			blocks.add(block);
		}
		byte[] data = new byte[size];
		for (int b = 0; b < blocks.size(); ++b)
		{
			byte[] block = (byte[]) blocks.get(b);
			// size counts down the bytes left, so the last block copies only its filled part, for
			// example 70000 bytes gives 65536 and then 4464.
			System.arraycopy(block, 0, data, ptr, Math.min(size, block.length));
			size -= block.length;
			ptr += block.length;
		}
		return data;
	}

	protected Hashtable dictBindings = new Hashtable();

	protected String dictPath;
	protected Hashtable autoLocated = new Hashtable();
	protected Hashtable langInfo = new Hashtable();
	protected Hashtable cdiCache = new Hashtable();
	Logger logger;

	static final String DEFAULT_DICT = "/default";
	static final String LANGUAGE_FILE = "language";
	static final String DICT_ARCHIVE_EXT = ".dar";
	static final String COMPILED_DICT_EXT = ".cdi";

	private static class Entry
	{
		SoftReference softref;
		byte[] data;
		int refs;
	}

	protected boolean checkMagic(byte[] magic, byte[] data)
	{
		for (int m = 0; m < magic.length; ++m)
		{
			if (data[m] != magic[m])
				return false;
		}
		return true;
	}

	static String getLanguage(String path)
	{
		int p = path.indexOf('/');
		return p < 0 ? path : path.substring(0, p);
	}

	private void log(String msg)
	{
		if (logger != null)
			logger.log(msg);
	}

	/**
	 * Can be set to record activity.
	 */
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	static final byte[] MULTILINK_MAGIC =
	{ '@', 'm', 'u', 'l', 't', 'i', 'l', 'i', 'n', 'k', ':' };
}
