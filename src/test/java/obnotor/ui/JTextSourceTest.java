/*
 * Tests what JTextSource returns when reading from the caret: nothing when the caret sits at the
 * document's end, and 5000 characters when a 6000-character run of letters starts at the caret.
 */
package obnotor.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.JTextArea;

import obnotor.engine.SpellChecker;

import org.junit.Test;

public class JTextSourceTest {
  @Test
  public void givesAnEmptyChunkAtTheEndOfTheText() throws Exception {
    SpellChecker checker = new SpellChecker((String)null);
    checker.setSelectedLanguage("en");
    JTextArea area = new JTextArea("a test.");
    // The document "a test." has length 7, so the caret at 7 leaves no characters after it.
    area.setCaretPosition(area.getDocument().getLength());
    assertEquals(0, new JTextSource(area).getText(checker.getCharChecker()).length());

    // a word longer than a chunk is handed over whole
    char[] word = new char[6000];
    Arrays.fill(word, 'x');
    area.setText(new String(word) + " end");
    area.setCaretPosition(0);
    assertEquals(5000, new JTextSource(area).getText(checker.getCharChecker()).length());
  }
}
