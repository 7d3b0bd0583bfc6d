package obnotor.ui;

import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The spell-check panel of JSpellDialog: it steps through the errors of its TextSource with a
 * SpellControl, shows each failing word with its suggestions, and applies the user's answer.
 */
public class JSpellComponent extends JPanel implements ActionListener, ListSelectionListener {
  SpellControl checker_;
  TextSource source_;

  /**
   * Package access: JSpellDialogTest reads these three fields directly.
   */
  JLabel errorKind_;
  JTextField failingWord_;
  JTextField replacement_;
  JList suggestions_;
  JLabel status_;
  JButton[] answers_;

  /**
   * Labels of the check results, indexed by the error codes of SpellChecker; 0 ends the check.
   */
  static final String[] RESULTS = { "Check_complete", "Replace", "Unknown_word",
      "Wrong_capitals", "Repeated_word", "Punctuation" };

  public JSpellComponent(TextSource source, String dictPath) throws IOException {
    source_ = source;
    // Opening the dictionaries can fail here, before any part of the panel is built.
    checker_ = new SpellControl(dictPath);

    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // One constraint object is reused for every add, so each later add must reset what an earlier
    // one changed.
    c.insets = new Insets(3, 8, 3, 8);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    c.gridy = 0;

    errorKind_ = new JLabel(lmsg("Unknown_word"));
    add(errorKind_, c);
    c.gridy++;
    failingWord_ = new JTextField(20);
    failingWord_.setEditable(false);
    add(failingWord_, c);
    c.gridy++;
    add(new JLabel(lmsg("Replace_with")), c);
    c.gridy++;
    replacement_ = new JTextField(20);
    add(replacement_, c);
    c.gridy++;
    add(new JLabel(lmsg("Suggestions")), c);
    c.gridy++;

    suggestions_ = new JList();
    suggestions_.setVisibleRowCount(8);
    suggestions_.addListSelectionListener(this);
    // Only the list gets weight, so it alone takes the space the panel gains when resized.
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    add(new JScrollPane(suggestions_), c);
    c.gridy++;

    // The buttons form the right column, beside the rows above.
    JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
    // commands and labels match by index. The first five must stay the answers to an error, since
    // answers_ keeps only those.
    String[] commands = { "replace", "replace_always", "ignore", "ignore_all", "add",
        "options", "dictionaries", "done" };
    String[] labels = { "Replace", "Replace_always", "Ignore", "Ignore_all", "Add",
        "Options", "Dictionaries", "Done" };
    answers_ = new JButton[5];
    for (int b = 0; b < commands.length; b++) {
      JButton button = new JButton(lmsg(labels[b]));
      button.setActionCommand(commands[b]);
      button.addActionListener(this);
      buttons.add(button);
      // The first five answer an error and are enabled only while one is shown.
      if (b < answers_.length) answers_[b] = button;
    }
    // Reset because c is shared: without NONE and zero weights the button column would stretch
    // with the list.
    c.gridx = 1;
    c.gridy = 0;
    // Rows 0 to 5 hold the left column (label, word, label, replacement, label, list), so the
    // buttons span all six.
    c.gridheight = 6;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    c.weightx = 0;
    c.weighty = 0;
    add(buttons, c);

    // A space, not an empty string, so the row keeps its height before the first message.
    status_ = new JLabel(" ");
    c.gridx = 0;
    // Row 6 is the first below both columns; gridwidth 2 spans them.
    c.gridy = 6;
    c.gridheight = 1;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    add(status_, c);
  }

  public SpellControl getChecker() {
    return checker_;
  }

  public TextSource getSource() {
    return source_;
  }

  public void setSource(TextSource source) {
    source_ = source;
  }

  public void setPersonalDictionary(String path) {
    checker_.setPersonalDictionaryPath(path);
  }

  public void selectDictionary(String name) throws IOException, SpellException {
    checker_.selectDictionary(name);
  }

  /**
   * Keeps the current language; before any is selected, selects the one the preferences named.
   */
  public void selectDictionary() throws IOException, SpellException {
    if (checker_.getSelectedLanguage() == null && checker_.getPrefsLang_() != null)
      checker_.selectDictionary(checker_.getPrefsLang_());
  }

  /**
   * Reads the checker's options from the preferences file; without one, they stay as they are.
   */
  public void loadPrefs() {
    Properties prefs = new Properties();
    try {
      FileInputStream in = new FileInputStream(prefsFile());
      prefs.load(in);
      in.close();
    }
    catch (IOException e) {
      return;
    }
    // Reached only after the whole file was read, so a partly read file changes no option.
    checker_.loadOptions(prefs);
  }

  public void savePrefs() throws IOException {
    Properties prefs = new Properties();
    // The file is replaced, so it keeps only the keys saveOptions writes.
    checker_.saveOptions(prefs);
    FileOutputStream out = new FileOutputStream(prefsFile());
    prefs.store(out, "obnotor spell-checker options");
    out.close();
  }

  static File prefsFile() {
    // JSpellDialogTest deletes this file before it runs.
    return new File(System.getProperty("user.home"), ".obnotor.properties");
  }

  public void addActionListener(ActionListener listener) {
    // listenerList comes from JComponent; done() notifies what is added here.
    listenerList.add(ActionListener.class, listener);
  }

  /**
   * Saves the personal dictionaries and tells the listeners that the check is over.
   */
  public void done() {
    // Listeners hear of the end only after stop returns.
    checker_.stop();
    // "spell_done" is the command listeners can match on.
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "spell_done");
    ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
    for (int l = 0; l < listeners.length; l++)
      listeners[l].actionPerformed(e);
  }

  /**
   * Moves to the next error of the source and shows it with its suggestions.
   */
  public void check() throws SpellException {
    int err = checker_.check(source_);
    // Starts empty so the list is cleared when the check is complete.
    String[] suggestions = new String[0];
    replacement_.setText("");
    // err indexes RESULTS, so an error code without a label there throws here.
    errorKind_.setText(lmsg(RESULTS[err]));
    if (err == SpellChecker.ERR_NONE) {
      failingWord_.setText("");
    }
    else {
      failingWord_.setText(checker_.failingWord());
      suggestions = checker_.getSuggestions().toArray();
      // A repeated word keeps an empty replacement, so that Replace deletes it.
      if (err != SpellChecker.ERR_DUPLICATE && suggestions.length > 0)
        replacement_.setText(suggestions[0]);
    }
    suggestions_.setListData(suggestions);
    // After ERR_NONE only Options, Dictionaries and Done stay usable.
    for (int b = 0; b < answers_.length; b++)
      answers_[b].setEnabled(err != SpellChecker.ERR_NONE);
    status(" ");
  }

  public void status(String message) {
    status_.setText(message);
  }

  /**
   * This method will be called when a button is pushed
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    // Null when no JFrame encloses the panel.
    JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this);
    try {
      if (command.equals("options"))
        new JSpellOptions(frame, checker_).setVisible(true);
      else if (command.equals("dictionaries"))
        new JSpellDictEdit(frame, checker_).setVisible(true);
      else if (command.equals("done"))
        done();
      else {
        // Every other command ends by moving on; "ignore" has no branch, so it only moves on.
        if (command.equals("replace"))
          checker_.replace(replacement_.getText(), false);
        else if (command.equals("replace_always"))
          checker_.replace(replacement_.getText(), true);
        else if (command.equals("ignore_all"))
          checker_.ignoreAll(checker_.failingWord());
        else if (command.equals("add"))
          checker_.add(checker_.failingWord());
        check();
      }
    }
    catch (Exception ex) {
      // The shown error stays; only the status line reports the failure.
      status("** Error: " + ex);
    }
  }

  /**
   * Picking a suggestion makes it the replacement.
   */
  public void valueChanged(ListSelectionEvent e) {
    Object selected = suggestions_.getSelectedValue();
    // Skips the events of a selection still in progress, and the null after setListData clears the
    // list.
    if (!e.getValueIsAdjusting() && selected != null)
      replacement_.setText((String)selected);
  }

  private static ResourceBundle resources = null;

  static {
    try {
      // A missing bundle leaves resources null; lmsg then falls back to the key text.
      resources = ResourceBundle.getBundle("obnotor.ui.JSpellComponent");
    }
    catch (MissingResourceException ignored) {
    }
  }

  static String lmsg(String id) {
    try {
      return resources.getString(id);
    }
    catch (Exception e) {
      // Covers both a null bundle and a missing key: "Replace_always" becomes "Replace always",
      // the label the tests click.
      return id.replace('_', ' ');
    }
  }
}
