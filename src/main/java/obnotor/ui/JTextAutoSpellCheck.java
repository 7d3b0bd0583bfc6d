/*
 * Underlines misspelled words in a text component while the user types. The constructor registers
 * the object as a listener on the document and stores it under a client property, so stopChecking
 * can later find it, detach it and erase its marks. Edits lead to checkAround for the elements at
 * the caret, or to checkAll after a newline. checkElement clears the highlights inside an element,
 * runs the SpellControl over its text and adds a red underline for each unknown or wrongly
 * capitalised word. Every highlight is kept in hilights so it can be removed later, and busy_ from
 * JTextSource suppresses rechecks while the source replaces text itself.
 */
package obnotor.ui;

import obnotor.engine.CharChecker;
import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;
import obnotor.util.StringCharSeq;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class JTextAutoSpellCheck extends JTextSource implements
    DocumentListener {

  public JTextAutoSpellCheck(JTextComponent textComponent,
      SpellControl checker, String dictionary, boolean checkAllImmediately)
      throws IOException, SpellException {
    super(textComponent);
    checker_ = checker;
    dictionary_ = dictionary;
    textComponent.getDocument().addDocumentListener(this);
    // Storing this object on the component is what lets the static stopChecking find it from the
    // component alone.
    textComponent.putClientProperty(PKEY, this);
    if (checkAllImmediately) {
      checkAll();
    }
  }

  public static void stopChecking(JTextComponent textComponent) {
    // The cast relies on the constructor being the only code shown that stores a value under PKEY.
    JTextAutoSpellCheck autosc = (JTextAutoSpellCheck) textComponent
        .getClientProperty(PKEY);
    if (autosc != null) {
      textComponent.getDocument().removeDocumentListener(autosc);

      autosc.eraseHighlights();
    }
  }

  public void checkAll() throws IOException, SpellException {
    AbstractDocument doc = (AbstractDocument) source_.getDocument();
    int min = 0;
    int max = doc.getLength();

    try {
      int pos = min;
      // Each pass asks for the next checkable element at or after pos and then moves past its end.
      // The loop ends when no element is left or pos exceeds the document length.
      while (pos <= max) {
        Element el = checkableElement(pos, true);
        if (el == null) return;

        checkElement(el);
        pos = el.getEndOffset() + 1;
      }
    }
    catch (BadLocationException e) {
      // this will _NOT_ happen
      e.printStackTrace();
    }
  }

  public void eraseHighlights() {
    // The loop walks backward, so removing an entry does not shift the entries still to be
    // visited.
    for (int h = hilights.size(); --h >= 0;) {
      Highlighter.Highlight hi = (Highlighter.Highlight) hilights.get(h);
      source_.getHighlighter().removeHighlight(hi);
      hilights.remove(hi);
    }
  }

  public void insertUpdate(DocumentEvent e) {
    if (busy_) return;

    long now = System.currentTimeMillis();
    // timesUp is true when more than 500 ms have passed since the previous insertion.
    boolean timesUp = now - last > 500;
    int length = e.getLength();
    boolean isWhiteSpace = false;
    boolean isReturn = false;
    // Only single-character insertions are classified; longer insertions such as pastes are
    // checked only when the timer has run out.
    if (length == 1) {
      Document document = e.getDocument();
      int offset = e.getOffset();
      String text = "";
      try {
        text = document.getText(offset, 1);
      }
      catch (BadLocationException e1) {
        e1.printStackTrace();
      }
      // Space and these punctuation marks count as word boundaries, so a word is checked as soon
      // as it is finished.
      isWhiteSpace = text.equals(" ") || text.equals(",") || text.equals(".") || text.equals(";") || text.equals(":");
      isReturn = text.equals("\n") || text.equals("\r");
    }
    if (timesUp || isWhiteSpace) {
      checkAround();
    }
    // A newline triggers a recheck of the whole document, not just the region at the caret.
    if (isReturn) {
      try {
        checkAll();
      }
      catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    // last is updated on every insertion, so the 500 ms measures the pause between insertions, not
    // the time since the last check.
    last = now;
  }

  public void removeUpdate(DocumentEvent e) {
    if (busy_) return;

    // Every deletion rechecks around the caret, without any timer.
    checkAround();
  }

  public void changedUpdate(DocumentEvent e) {
    if (busy_) return;
  }

  void checkAround() {
    try {
      CharChecker charChecker = checker_.getCharChecker();
      int selStart = source_.getSelectionStart();

      Element startElem = checkableElement(selStart, true);
      // Both lookups start at selStart, searching backward and forward from the same point.
      Element endElem = checkableElement(selStart, false);

      if (startElem != null) checkElement(startElem);
      // When both lookups return the same element, it is checked only once.
      if (endElem != null && endElem != startElem) checkElement(endElem);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void checkElement(Element elem) throws IOException, BadLocationException,
      SpellException {
    int start = elem.getStartOffset();
    int end = elem.getEndOffset();
    // Highlights lying wholly inside the element are removed first, so words that are now correct
    // lose their underline.
    for (int h = hilights.size(); --h >= 0;) {
      Highlighter.Highlight hi = (Highlighter.Highlight) hilights.get(h);
      if (hi.getStartOffset() >= start && hi.getEndOffset() <= end) {
        source_.getHighlighter().removeHighlight(hi);
        hilights.remove(hi);
      }
    }
    int size = ((AbstractDocument) source_.getDocument()).getLength();
    // An element's end offset can exceed the document length, so it is clamped before reading the
    // text.
    end = Math.min(end, size);
    if (start >= end) return;

    String text = source_.getText(start, end - start);
    // The checker's language is switched to this checker's dictionary only for this element. The
    // finally block restores the previous language even when checking throws.
    String currentDic = checker_.getSelectedLanguage();
    try {
      if (dictionary_ != null) checker_.setSelectedLanguage(dictionary_);
      checker_.setInput(new StringCharSeq(text));
      while (true) {
        int err = checker_.checkNext();
        if (err == SpellChecker.ERR_NONE) break;
        // Only unknown and wrongly capitalised words are underlined; other errors are skipped and
        // the loop continues.
        if (err == SpellChecker.ERR_UNKNOWN_WORD || err == SpellChecker.ERR_WRONG_CAP) {
          // getPosition is relative to the element's text, so the element start is added to get a
          // document offset.
          int epos = start + checker_.getPosition();
          String eword = checker_.getWord();
          Highlighter highlighter = source_.getHighlighter();
          hilights.add(highlighter.addHighlight(epos, epos + eword.length(), hiPainter));
        }
      }
    }
    finally {
      checker_.setSelectedLanguage(currentDic);
    }
  }

  /**
   * This painter draws a red bar along the bottom of the text range instead of filling it.
   */
  static class SpellHiliter extends DefaultHighlighter.DefaultHighlightPainter {
    SpellHiliter() {
      super(Color.red);
    }

    public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds,
        JTextComponent c, View view) {
      g.setColor(getColor());
      try {
        Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1,
            Position.Bias.Backward, bounds);
        // Get the bounding box of the rectangle to be painted.
        Rectangle r;
        if (shape instanceof Rectangle)
          r = (Rectangle) shape;
        else
          r = shape.getBounds();
        // The bar fills the last two pixel rows of the box; for example, y=10 and height=16 paint
        // rows 24 and 25.
        g.fillRect(r.x, r.y + r.height - 2, r.width, 2);
        return r;
      }
      catch (BadLocationException e) {
        // Can't render
      }
      // null is returned when the offsets cannot be mapped to view coordinates.
      return null;
    }
  }

  long last = System.currentTimeMillis();
  SpellControl checker_;
  String dictionary_;
  DefaultHighlighter.DefaultHighlightPainter hiPainter = new SpellHiliter();
  Object hiliTag_;
  Vector hilights = new Vector();
  private static final String PKEY = "=auto=spell=checker=";

}
