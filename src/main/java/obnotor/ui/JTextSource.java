/*
 * Feeds text from a Swing text component to a spell checker in chunks and maps the checker's
 * positions back to the document. getText starts at the selection end, backs up to the start of
 * the current word, and returns up to 5000 characters of the checkable element found there. It
 * records the chunk's document offset in currentStart_, which highlight and replace add to the
 * checker's positions. checkableElement finds the nearest element without a "mark-up" attribute.
 * busy_ is raised around a replacement so that listening subclasses can ignore the edit it causes.
 */
package obnotor.ui;

import obnotor.engine.CharChecker;
import obnotor.util.StringCharSeq;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

public class JTextSource implements TextSource {

  public JTextSource(JTextComponent source) {
    source_ = source;
  }

  public obnotor.util.CharSequence getText(CharChecker checker) {
    if (checker == null)
      throw new IllegalArgumentException("no spell-checker");
    try {
      int pos = source_.getSelectionEnd();
      AbstractDocument doc = (AbstractDocument) source_.getDocument();
      int docMax = doc.getLength();

      Element element = checkableElement(pos, true);
      if (element == null) return null;
      int min = element.getStartOffset();
      int max = element.getEndOffset();

      // Elements can end one past the document length, so max is clamped.
      if (max > docMax) max = docMax;

      int start = pos;
      // The backward search for a word start looks at most 30 characters back; for example, pos
      // 100 and min 0 give stop 70 and a prelude covering [70, 101).
      int stop = pos - 30;
      if (stop < min) stop = min;

      if (stop < pos) {
        String prelude = source_.getText(stop, pos + 1 - stop);

        // back up to the beginning of the current word
        if (checker.isWordEnd(prelude.charAt(start - stop))
            || !checker.isWordEnd(prelude.charAt(start - 1 - stop))) {
          while (start >= stop
              && checker.isWordChar(prelude.charAt(start - stop)))
            start--;
          // The loop stops on the first non-word character, so step forward onto the word, but
          // never past the caret.
          start = Math.min(start + 1, pos);
        }
      }
      if (start < min) start = min;

      // A chunk holds at most 5000 characters and never goes past the element end.
      int end = start + 5000;
      if (end > max) end = max;

      // currentStart_ is the document offset of the chunk; highlight adds it to positions inside
      // the chunk.
      currentStart_ = start;

      String text = source_.getText(start, end - start);
      int length = text.length();
      // When the chunk was cut short, the trailing partial word is trimmed so the next call picks
      // it up whole; a chunk that is all one word is handed over whole.
      if (end < max) {
        while (length > 0 && checker.isWordChar(text.charAt(length - 1)))
          length--;
        if (length == 0) length = text.length();
      }
      return new StringCharSeq(text, length);
    }
    catch (BadLocationException e) {
      e.printStackTrace();
      return null;
    }
  }

  protected boolean spellCheckable(Element element) {
    // Elements carrying a "mark-up" attribute are skipped by checkableElement. The cast requires
    // AbstractDocument elements.
    Object mu = ((AbstractDocument.AbstractElement)element).getAttribute("mark-up");
    return mu == null;
  }

  public void highlight(int position, int length) {
    // A negative position selects length characters starting one before the current selection end,
    // clamped at 0.
    if (position < 0) {
      int cursel = Math.max(0, source_.getSelectionEnd() - 1);
      source_.select(cursel, cursel + length);
    }
    else {
      int start = currentStart_ + position;
      int docEnd = source_.getDocument().getLength();
      // start is clamped to the document length so the selection stays inside the document.
      start = Math.min(docEnd, start);

      source_.select(start, start + length);
    }
    Caret caret = source_.getCaret();
    caret.setVisible(true);
    caret.setSelectionVisible(true);
  }

  public void replace(int position, int length, String replacement) {
    highlight(position, length);
    // busy_ is true during the edit, so document listeners that test it ignore the change.
    busy_ = true;
    source_.replaceSelection(replacement);
    busy_ = false;
  }

  Element checkableElement(int pos, boolean forward) {
    AbstractDocument doc = (AbstractDocument) source_.getDocument();
    int max = doc.getLength();
    Element element = null;
    pos = Math.min(pos, max);

    while (true) {
      try {
        // A StyledDocument gives the run of characters sharing attributes. Any other document
        // fails the cast and falls back to the paragraph element.
        element = ((StyledDocument) doc).getCharacterElement(pos);
      }
      catch (Exception e) {
        try {
          element = doc.getParagraphElement(pos);
        }
        catch (Exception e2) {
          // this should never happen
          e2.printStackTrace();
        }
      }
      if (element.getStartOffset() >= max)
        return null; // end of document
      
      if (spellCheckable(element))
        return element;
          
      if (forward) {
        // Moving forward jumps to the next element's start. Moving backward goes to the character
        // before this element; for example, a skipped element [10,20) leads to pos 20 going
        // forward and pos 9 going backward.
        pos = element.getEndOffset();
        if (pos >= max)
          return null; // end of document
      }
      else {
        pos = element.getStartOffset() - 1;
        // A backward search that reaches offset 0 gives up, so an element starting at 0 is never
        // returned from a backward step.
        if (pos <= 0)
          return null; // start of document
      }
    }
  }

  protected JTextComponent source_;
  protected int currentStart_;
  protected boolean busy_ = false;
}
