/*
 * A modal dialog that shows a SpellChecker's options as checkboxes and a suggestion-strength combo
 * box, each set from the checker's current getter value. The constructor lays the controls out in
 * a GridBagLayout: five ignore options in column 0, five check/allow options in column 1, a label
 * and combo box on the first row below both columns, and the OK/Cancel panel beneath that.
 * actionPerformed routes the two button commands. ok writes every control back to the checker
 * before hiding, while cancel only hides, so the checker changes only on OK. Labels come from a
 * resource bundle, with the key itself as fallback.
 */
package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.SpellChecker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JSpellOptions extends JDialog implements ActionListener {
  SpellChecker checker_;
  DictionaryManagerItem[] languages_;

  JCheckBox ignoreCase_;
  JCheckBox ignoreMixedCase_;
  JCheckBox ignoreDigits_;
  JCheckBox ignoreDuplicates_;
  JCheckBox ignoreURL_;
  JCheckBox checkPunctuation_;
  JCheckBox autoReplace_;
  JCheckBox allowCompound_;
  JCheckBox allowPrefixes_;
  JCheckBox allowFileExtensions_;
  JComboBox suggestForce_;
  JComboBox language_;

  JSpellOptions(JFrame parent, SpellChecker checker) {
    // The second argument makes the dialog modal, so the owner frame takes no input while it is
    // shown.
    super(parent, true);
    setTitle(lmsg("option_dialog"));

    checker_ = checker;

    Container work = getContentPane();
    work.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // These insets apply to every checkbox and the combo box; the button panel gets its own insets
    // further down.
    c.insets = new Insets(3, 8, 3, 8);
    c.anchor = GridBagConstraints.WEST;

    c.gridy = 0;

    c.gridx = 0;
    ignoreCase_ = new JCheckBox(lmsg("Ignore_case"), checker.getIgnoreCase());
    work.add(ignoreCase_, c);

    c.gridy++;
    ignoreMixedCase_ = new JCheckBox(lmsg("Ignore_mixed_case_words"), checker
        .getIgnoreMixedCase());
    work.add(ignoreMixedCase_, c);
    c.gridy++;
    ignoreDigits_ = new JCheckBox(lmsg("Ignore_words_with_digits"), checker
        .getIgnoreDigits());
    work.add(ignoreDigits_, c);
    c.gridy++;
    ignoreDuplicates_ = new JCheckBox(lmsg("Ignore_duplicates"), checker
        .getIgnoreDuplicates());
    work.add(ignoreDuplicates_, c);
    c.gridy++;
    ignoreURL_ = new JCheckBox(lmsg("Ignore_URL"), checker.getIgnoreURL());
    work.add(ignoreURL_, c);

    c.gridy++;
    // lowestRow now holds the first free row under the left column, which is 5 after its five
    // checkboxes.
    int lowestRow = c.gridy;

    c.gridx++;
    c.gridy = 0;

    checkPunctuation_ = new JCheckBox(lmsg("Check_punctuation"), checker
        .getCheckPunctuation());
    work.add(checkPunctuation_, c);
    c.gridy++;
    autoReplace_ = new JCheckBox(lmsg("Enable_auto_replace"), checker
        .getAutoReplace());
    work.add(autoReplace_, c);
    c.gridy++;
    allowCompound_ = new JCheckBox(lmsg("Allow_compound_words"), checker
        .getAllowCompound());
    work.add(allowCompound_, c);
    c.gridy++;
    allowPrefixes_ = new JCheckBox(lmsg("Allow_general_prefixes"), checker
        .getAllowPrefixes());
    work.add(allowPrefixes_, c);
    c.gridy++;
    allowFileExtensions_ = new JCheckBox(lmsg("Allow_file_extensions"), checker
        .getAllowFileExtensions());
    work.add(allowFileExtensions_, c);
    c.gridy++;
    // Both columns have five rows, so lowestRow stays 5; taking the maximum keeps the combo row
    // below whichever column is taller if one grows.
    lowestRow = Math.max(c.gridy, lowestRow);

    JLabel forceLabel = new JLabel(lmsg("suggestion_force"));
    c.gridx = 0;
    // The post-increment puts the label on row 5 and leaves lowestRow at 6 for the button panel.
    c.gridy = lowestRow++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    work.add(forceLabel, c);

    suggestForce_ = new JComboBox(new String[] {
        lmsg("Less_suggestions"), lmsg("Normal_suggestions"),
        lmsg("More_suggestions") });
    // The combo index is the force value minus FORCE_FASTER, so FORCE_FASTER selects the first
    // entry and FORCE_FASTER + 2 the third; ok applies the inverse mapping.
    suggestForce_.setSelectedIndex(checker.getSuggestionForce() - SpellChecker.FORCE_FASTER);
    c.anchor = GridBagConstraints.WEST;
    c.gridx++;
    work.add(suggestForce_, c);

    JPanel buttons = new JPanel(new GridLayout(1, 2, 16, 0));
    // The button panel spans both columns and is anchored right, so OK/Cancel sit under the right
    // edge of the option grid.
    c.gridwidth = 2;
    c.gridy = lowestRow;
    c.insets = new Insets(15, 0, 8, 8);
    c.anchor = GridBagConstraints.EAST;
    work.add(buttons, c);

    JButton button = new JButton(lmsg("OK"));
    button.setActionCommand("ok");
    button.addActionListener(this);
    buttons.add(button);
    // Making OK the default button lets Enter accept the dialog.
    getRootPane().setDefaultButton(button);

    button = new JButton(lmsg("Cancel"));
    button.setActionCommand("cancel");
    button.addActionListener(this);
    buttons.add(button);

    pack();
  }

  /**
   * This method will be called when a button is pushed
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    // Commands other than "ok" and "cancel" are ignored.
    if (command.equals("ok"))
      ok();
    else if (command.equals("cancel")) cancel();
  }

  void ok() {
    checker_.setIgnoreCase(ignoreCase_.isSelected());
    checker_.setIgnoreMixedCase(ignoreMixedCase_.isSelected());
    checker_.setIgnoreDigits(ignoreDigits_.isSelected());
    checker_.setIgnoreDuplicates(ignoreDuplicates_.isSelected());
    checker_.setIgnoreURL(ignoreURL_.isSelected());
    checker_.setCheckPunctuation(checkPunctuation_.isSelected());
    checker_.setAutoReplace(autoReplace_.isSelected());
    checker_.setAllowCompound(allowCompound_.isSelected());
    checker_.setAllowPrefixes(allowPrefixes_.isSelected());
    checker_.setAllowFileExtensions(allowFileExtensions_.isSelected());
    int force = suggestForce_.getSelectedIndex();
    checker_.setSuggestionForce(force + SpellChecker.FORCE_FASTER);
    setVisible(false);
  }

  void cancel() {
    setVisible(false);
  }

  /**
   * The bundle is loaded once per class; if it is missing, resources stays null and lmsg falls
   * back on every call.
   */
  private static ResourceBundle resources = null;

  static {
    try {
      resources = ResourceBundle.getBundle("obnotor.ui.JSpellOptions");
    }
    catch (MissingResourceException ignored) {
    }
  }

  /**
   * Any failure, whether a null bundle or a missing key, returns the id with underscores turned
   * into spaces, so "Ignore_case" shows as "Ignore case".
   */
  private static String lmsg(String id) {
    try {
      return resources.getString(id);
    }
    catch (Exception e) {
      return id.replace('_', ' ');
    }
  }

}
