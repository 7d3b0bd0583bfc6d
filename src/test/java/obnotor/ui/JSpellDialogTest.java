/*
 * Tests the spell dialogs the way a program drives them, with the test thread waiting on the Swing
 * event thread. Each test either runs code on the event thread through onEdt, which passes an
 * exception back, or opens a modal dialog through invokeLater and finds its window by polling.
 * ended_ and failure_ carry the end and any exception of a modal call back to the test thread, and
 * done waits for them. The tests cover stepping through errors, underlining as you type, the
 * options and dictionary editors, and preferences kept from one dialog to the next.
 */
package obnotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import obnotor.engine.DictionaryManager;
import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellChecker;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialogs as a program uses them, on the English dictionary of the class path. The build runs
 * the tests in target/, with user.home there too.
 */
public class JSpellDialogTest {
  /**
   * Lets lambdas with checked exceptions run through onEdt.
   */
  interface Action {
    void run() throws Exception;
  }

  CountDownLatch ended_;
  Exception failure_;

  @BeforeClass
  public static void forgetEarlierRuns() {
    // The preferences file and en.tdi left by an earlier run would change the options and the
    // known words.
    JSpellComponent.prefsFile().delete();
    new File("en.tdi").delete();
  }

  static void onEdt(final Action action) throws Exception {
    final Exception[] failure = new Exception[1];
    // invokeAndWait rethrows nothing from the action itself, so the exception is kept and thrown
    // again on the test thread.
    SwingUtilities.invokeAndWait(() -> {
      try {
        action.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) throw failure[0];
  }

  static <T extends Window> T window(Class<T> type) throws InterruptedException {
    // Polls 200 times, 50 ms apart, so a window has about 10 seconds to appear.
    for (int wait = 0; wait < 200; wait++) {
      for (Window w : Window.getWindows())
        if (type.isInstance(w) && w.isShowing()) return type.cast(w);
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /**
   * Collects matching components at every depth of the container's tree.
   */
  static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      if (k instanceof Container) find((Container)k, type, found);
    }
    return found;
  }

  static AbstractButton button(Container c, String label) {
    for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>()))
      if (label.equals(b.getText())) return b;
    throw new AssertionError("no button " + label);
  }

  static void click(Container c, String label) throws Exception {
    onEdt(() -> button(c, label).doClick());
  }

  /** Clicks a button that opens a modal dialog, which blocks until it is closed. */
  static void clickLater(Container c, String label) {
    // A modal dialog opened by this click blocks the event thread's call, so the click is queued
    // rather than waited for.
    SwingUtilities.invokeLater(() -> button(c, label).doClick());
  }

  /** Starts the check of the area as a program's button does, and waits for the dialog. */
  JSpellDialog check(JTextArea area) throws InterruptedException {
    ended_ = new CountDownLatch(1);
    // JSpellDialog.check returns only once its modal dialog closes, so it runs queued and counts
    // down ended_ when it returns or fails.
    SwingUtilities.invokeLater(() -> {
      try {
        JSpellDialog.check(area, "en");
      } catch (Exception e) {
        failure_ = e;
      }
      ended_.countDown();
    });
    return window(JSpellDialog.class);
  }

  void done(JSpellDialog dialog) throws Exception {
    click(dialog, "Done");
    // The latch shows that the call opened by check has returned after Done.
    assertTrue(ended_.await(10, TimeUnit.SECONDS));
    if (failure_ != null) throw failure_;
  }

  static void assertShows(JSpellComponent panel, String kind, String word, String replacement) {
    assertEquals(kind, panel.errorKind_.getText());
    assertEquals(word, panel.failingWord_.getText());
    assertEquals(replacement, panel.replacement_.getText());
  }

  @Test
  public void checkDialogStepsThroughTheErrors() throws Exception {
    JTextArea area = new JTextArea(
        "a tset of the the program. it has qwzx and blorf, qwzx and zarg and tset.");
    // Replace always on tset also turns the last tset into test without stopping; the repeated the
    // keeps an empty replacement, so Replace deletes it; it becomes It; Ignore all skips the
    // second qwzx; Add keeps blorf; Ignore passes zarg.
    JSpellDialog dialog = check(area);
    JSpellComponent panel = dialog.getComponent();
    assertShows(panel, "Unknown word", "tset", "test");
    click(dialog, "Replace always");
    assertShows(panel, "Repeated word", "the", "");
    click(dialog, "Replace");
    assertShows(panel, "Wrong capitals", "it", "It");
    click(dialog, "Replace");
    assertEquals("qwzx", panel.failingWord_.getText());
    click(dialog, "Ignore all");
    assertEquals("blorf", panel.failingWord_.getText());
    click(dialog, "Add");
    assertEquals("zarg", panel.failingWord_.getText());
    click(dialog, "Ignore");
    assertEquals("Check complete", panel.errorKind_.getText());
    assertEquals("a test of the program. It has qwzx and blorf, qwzx and zarg and test.",
        area.getText());
    done(dialog);
    // The word added during the check reaches en.tdi once Done is pressed.
    assertEquals("blorf\t\n", new String(Files.readAllBytes(new File("en.tdi").toPath())));
  }

  static int underlines(JTextArea area) {
    int count = 0;
    // Only highlights painted by the spell underliner are counted, whatever other highlights the
    // area has.
    for (Highlighter.Highlight h : area.getHighlighter().getHighlights())
      if (h.getPainter() instanceof JTextAutoSpellCheck.SpellHiliter) count++;
    return count;
  }

  @Test
  public void checkAsYouTypeUnderlinesUnknownWords() throws Exception {
    JTextArea area = new JTextArea("a plain wrods here");
    onEdt(() -> JSpellDialog.enableAutoCheck(area, "en"));
    assertEquals(1, underlines(area));
    onEdt(() -> {
      area.setCaretPosition(area.getDocument().getLength());
      // Typing one character at a time makes the misspelled plian a second underlined word.
      for (char c : " plian ".toCharArray())
        area.replaceSelection(String.valueOf(c));
    });
    assertEquals(2, underlines(area));
    onEdt(() -> JSpellDialog.disableAutoCheck(area));
    assertEquals(0, underlines(area));
  }

  @Test
  public void optionsDialogWritesBackOnOkOnly() throws Exception {
    JSpellDialog dialog = check(new JTextArea("a blarg"));
    SpellControl checker = dialog.getChecker();
    boolean ignoreURL = checker.getIgnoreURL();
    // OK writes the flipped option back; Cancel then drops its own flip, so the option keeps the
    // value OK left and both rounds expect !ignoreURL.
    for (String close : new String[] { "OK", "Cancel" }) {
      clickLater(dialog, "Options");
      JSpellOptions options = window(JSpellOptions.class);
      onEdt(() -> {
        options.ignoreURL_.doClick();
        button(options, close).doClick();
      });
      assertEquals(!ignoreURL, checker.getIgnoreURL());
    }
    checker.setIgnoreURL(ignoreURL);
    done(dialog);
  }

  @Test
  public void dictionaryEditorRemovesAWord() throws Exception {
    JSpellDialog dialog = check(new JTextArea("a zorgle"));
    // Ignore all puts zorgle into the temporary dictionary, where the editor lists it as "zorgle
    // (word)".
    click(dialog, "Ignore all");
    clickLater(dialog, "Dictionaries");
    JSpellDictEdit editor = window(JSpellDictEdit.class);
    List<JList> lists = find(editor, JList.class, new ArrayList<JList>());
    // The first list holds the dictionaries and the second the words of the one selected.
    onEdt(() -> lists.get(0).setSelectedValue(SpellChecker.TEMPORARY_DICT, false));
    ListModel words = lists.get(1).getModel();
    int index = words.getSize();
    // Searches from the end; index ends at -1 when no row matches.
    while (--index >= 0 && !words.getElementAt(index).equals("zorgle (word)"))
      ;
    assertTrue(index >= 0);
    // with no dictionary selected, the blank row stands for no word
    int count = words.getSize();
    onEdt(() -> {
      lists.get(0).clearSelection();
      lists.get(1).setSelectedIndex(0);
      button(editor, "remove word").doClick();
      lists.get(0).setSelectedValue(SpellChecker.TEMPORARY_DICT, false);
    });
    // Removing the blank row changed nothing, so the word count is the same as before.
    assertEquals(count, lists.get(1).getModel().getSize());
    final int selected = index;
    onEdt(() -> {
      lists.get(1).setSelectedIndex(selected);
      button(editor, "remove word").doClick();
      button(editor, "OK").doClick();
    });
    assertEquals(SpellChecker.ERR_UNKNOWN_WORD, dialog.getChecker().checkWord("zorgle"));
    done(dialog);
  }

  @Test
  public void dictionaryEditorOpensWhenTheLanguagesCannotBeListed() throws Exception {
    SpellChecker checker = new SpellChecker(new DictionaryManager((String)null) {
      // Listing the languages fails, as if the dictionary folder could not be read.
      public DictionaryManagerItem[] listLanguages() throws IOException {
        throw new IOException("unreadable");
      }
    });
    ended_ = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try {
        // The editor is modal, so it is built through invokeLater; the test clicks OK in the first
        // JDialog shown and the editor must still open and close without an exception.
        new JSpellDictEdit(null, checker).dispose();
      } catch (Exception e) {
        failure_ = e;
      }
      ended_.countDown();
    });
    click(window(JDialog.class), "OK");
    assertTrue(ended_.await(10, TimeUnit.SECONDS));
    if (failure_ != null) throw failure_;
  }

  @Test
  public void optionsSavedByOneDialogAreLoadedByTheNext() throws Exception {
    JSpellDialog dialog = check(new JTextArea("a frobx"));
    // Done on this dialog stores the limit of 7; setting 15 afterwards is never stored.
    dialog.getChecker().setSuggestionLimit(7);
    done(dialog);
    dialog.getChecker().setSuggestionLimit(15);

    JSpellDialog[] next = new JSpellDialog[1];
    onEdt(() -> next[0] = new JSpellDialog(new JFrame(), new JTextArea(), null, null));
    // The new dialog reads the stored options, so it finds 7 and English, not 15.
    assertEquals(7, next[0].getChecker().getSuggestionLimit());
    assertEquals("en", next[0].getChecker().getSelectedLanguage());
  }
}
