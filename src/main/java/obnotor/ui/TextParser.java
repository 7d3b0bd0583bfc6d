/*
 * A base for tokenizers that read a file or Reader one character ahead. open wraps the input in a
 * BufferedReader, resets the offset to 0 and loads the first character into curCh_. Subclasses
 * call get to advance, which increments the offset and stores the next character, or -1 at end.
 * getToken, which fills a buffer, is left to subclasses alongside the END, MARKUP and TEXT
 * constants.
 */
package obnotor.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class TextParser {
  public static final int END = 0;

  public static final int MARKUP = -1;

  public static final int TEXT = 1;

  public abstract int getToken(StringBuffer sb) throws IOException;

  public void close() throws IOException {
    reader_.close();
  }
  
  public void open(File file,String encoding) throws IOException {
    Reader r;
    if (encoding != null) {
      FileInputStream in = new FileInputStream(file);
      // If the reader cannot be created, for example because of an unsupported encoding, the
      // stream is closed before the exception is rethrown.
      try {
        r = new InputStreamReader(in,encoding);
      } catch (IOException e) {
        in.close();
        throw e;
      }
    } else
      r = new FileReader(file);
    open(r);
  }

  public void open(Reader input) throws IOException {
    reader_ = new BufferedReader(input);
    curOffset_ = 0;
    // The first character is read here with the offset still 0, so curOffset_ is the offset of
    // curCh_.
    curCh_ = reader_.read();
  }
  
  public int getOffset() {
    return curOffset_;
  }

  protected int get() throws IOException {
    curOffset_++;
    return curCh_ = reader_.read();
  }

  protected File input_;
  protected Reader reader_;
  protected int curCh_;
  private int curOffset_ = 0;
}
