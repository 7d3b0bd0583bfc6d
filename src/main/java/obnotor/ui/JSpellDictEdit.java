package obnotor.ui;

import obnotor.engine.DictionaryManagerItem;
import obnotor.engine.EditableWord;
import obnotor.engine.SpellChecker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
This class is a popup dialog for dictionary editing.
*/
public class JSpellDictEdit extends JDialog implements ActionListener, ListSelectionListener {

	/**
	 * The {@link SpellChecker} for the dialog
	 */
	SpellChecker		checker_;

	/**
	 * The list of available languages, provided by checker_
	 */
	DictionaryManagerItem[]	languages_;

	/**
	 * Combo Box to hold the {@link #languages_} so that an editable dictionary may be selected.
	 */
	private JComboBox	languageBox_;

	/**
	 * List of dictionaries for the selected language that are editable
	 */
	private JList			dictList_;

	/**
	 * List of words in the selected word list with edited status.
	 */
	private JList			wordList_;

	/**
	 * Viewport of word list so it can be resized.
	 */
	private JViewport		wordPort_;

	/**
	 * Array of editing words supplied whenever dictList_'s selection changes.
	 * Co-ordinated with wordList_.
	 */
	private EditableWord[]	ewords_;

	/**
	 * Resources for displays.
	 */
	private static ResourceBundle	resources = null;
	static {
		try {
			// A missing bundle leaves resources null; both lmsg methods then fall back to the key
			// text.
			resources = ResourceBundle.getBundle("obnotor.ui.JSpellDictEdit");
		} catch (MissingResourceException ex) {}
	}

	/**
	Hidden constructor.
	@param checker Pre-initialized {@link SpellChecker} to be used.
	*/
	JSpellDictEdit(JFrame parent, SpellChecker checker) {
		super(parent, true);
		setTitle(lmsg("Dictionary_management"));
		checker_ = checker;

		// Append in a grid containing grouped left and right subpanels, with left at preferred size and right focal.
		Container work = getContentPane();
		work.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3,8,3,8);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;


		// Container of word lists
		JLabel dictsLabel = new JLabel(lmsg("dictionaries"));
		work.add(dictsLabel, c);
		c.gridy++;

		// Placeholder rows set the list's preferred size; the long row fixes its width.
		String[] data = new String[]{" ", " ", " ", " ", " ", "mmmmmmmmmmmmmm"};	// Provide a preferred size but minimal visibility.
		dictList_ = new JList<>(data);
		dictList_.addListSelectionListener(this);
		dictList_.setBorder(BorderFactory.createLoweredBevelBorder());
		// The placeholder size becomes the minimum so real data cannot shrink the list below it.
		dictList_.setMinimumSize(dictList_.getPreferredSize());
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		work.add(dictList_ ,c);
		c.gridy++;

		// Selection of language for dictList_
		c.fill = GridBagConstraints.NONE;
		String curLang = checker_.getSelectedLanguage();
		JLabel curLangLabel = new JLabel(lmsg("current_language"));
		work.add(curLangLabel, c);
		c.gridy++;
		try {
			// If listing fails, no language is offered.
			languages_ = checker_.listLanguages();
		} catch (IOException ioex) {
			languages_ = new DictionaryManagerItem[0];
			JOptionPane.showMessageDialog(this, "Error on dictionary lookup: " + ioex.getMessage());
		}
		String[] langNames = new String[languages_.length];
		// Stays -1 when the current language is not in the list, leaving nothing selected.
		int index = -1;
		for (int l = 0; l < languages_.length; l++) {
			DictionaryManagerItem lgItem = languages_[l];
			langNames[l] = lgItem.local;
			if (lgItem.name.equals(curLang))
				index = l;
		}
		languageBox_ = new JComboBox<>(langNames);
		languageBox_.setEditable(false);
		languageBox_.setActionCommand("select_language");
		languageBox_.addActionListener(this);
		c.fill = GridBagConstraints.HORIZONTAL;
		work.add(languageBox_, c);
		c.gridy++;

		// Remembered so the button row sits below the taller of the two columns.
		int lowestRow = c.gridy;
		c.gridx++;
		c.gridy = 0;

		JLabel wordsLabel = new JLabel(lmsg("words"));
		work.add(wordsLabel, c);
		c.gridy++;
		data = new String[]{" ", " ", " ", " ", " ", " ", "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm"};	// Provide a preferred size but minimal visibility.
		wordList_ = new JList<>(data);
		wordList_.addListSelectionListener(this);
		wordList_.setBorder(BorderFactory.createLoweredBevelBorder());
		wordList_.setMinimumSize(wordList_.getPreferredSize());	// Keep the data from influencing the initial size
		
		JScrollPane wordPane = new JScrollPane(wordList_);
		wordPort_ = wordPane.getViewport();
		// Set once now and again after pack.
		wordPane.setMinimumSize(wordPane.getPreferredSize());
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		work.add(wordPane ,c);
		c.gridy++;

		c.fill = GridBagConstraints.NONE;
		JButton removeWord = new JButton(lmsg("remove_word"));
		removeWord.setActionCommand("remove_word");
		removeWord.addActionListener(this);
		work.add(removeWord, c);
		c.gridy++;

		JPanel buttons = new JPanel(new GridLayout(1, 2, 16, 0));
		c.insets.top = 20;
		c.anchor = GridBagConstraints.EAST;
		c.gridy = Math.max(lowestRow, c.gridy);
		work.add(buttons, c);

		JButton button = new JButton(lmsg("OK"));
		button.setActionCommand("ok");
		button.addActionListener(this);
		buttons.add(button);
		getRootPane().setDefaultButton(button);

		button = new JButton(lmsg("Cancel"));
		button.setActionCommand("cancel");
		button.addActionListener(this);
		buttons.add(button);

		pack();
		// Taken after pack so the minimum reflects the laid-out size before real words load.
		wordPane.setMinimumSize(wordPane.getPreferredSize());	// Keep the data from influencing the initial size
		// Runs after pack so loading the word list does not change the initial window size.
		setLanguage(index);
	}

	/**
	Handles selection changes in the dictionary and word lists.
	@param e The received selection event.
	*/
	public void valueChanged(ListSelectionEvent e) {
		// Only the final selection change reloads words.
		if (e.getValueIsAdjusting())
			return;	// Ignore intermediate changes.
		if (e.getSource() == dictList_)
			getWords();
		else if (e.getSource() == wordList_) {
			// Asociate w/ some action
		}
	}

	/**
	The main dialog handler of actions.
	This method captures the button actions and language selection.
	@param e The received action event.
	*/
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			if (command.equals("ok"))
				ok();
			else if (command.equals("cancel"))
				cancel();
			else if (command.equals("select_language"))
				setLanguage(languageBox_.getSelectedIndex());
			else if (command.equals("remove_word")) {
				int index = wordList_.getSelectedIndex();
				if (index >= 0) {
					// ewords_ is in the same order as wordList_, so the list index addresses the
					// matching word.
					EditableWord word = ewords_[index];
					// The word is sent back with type -1 and the list is reloaded to show the
					// change.
					word.type = -1;	// Marks the word for removal
					checker_.changeWord(word);
					getWords();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	The "Done" equivalent.
	*/
	void ok() {
		setVisible(false);
	}
	
	/**
	The "Cancel" equivalent.
	*/
	void cancel() {
		/* Get rid of the dialog. */
		setVisible(false);
	}
	
	/**
	Sets the language for the editor and the languageBox_ selection.
	*/
	void setLanguage(int index) {
		// A programmatic selection fires "select_language" again, which calls this method a second
		// time.
		languageBox_.setSelectedIndex(index);
		if (index >= 0) {
			try {
				// Errors while switching languages are dropped and the lists keep their old
				// contents.
				checker_.setSelectedLanguage(languages_[index].name);
				String[] editables = checker_.listEditableDictionaries();
				dictList_.setListData(editables);
				getWords();
			} catch (Exception e) {
			}
		}
	}

	/**
	Interact with checker_ to get a new set of words for the selected dictionary.
	*/
	void getWords() {
		try {
			// A null selection is passed through; a false result shows a single blank row.
			if (checker_.manageEditableDictionary((String)(dictList_.getSelectedValue()), SpellChecker.SELECT)) {
				ewords_ = checker_.getEditableWords();
				String[] words = new String[ewords_.length];
				for (int w = 0; w < ewords_.length; w++)
					words[w] = ewords_[w].word + " " + lmsg("ewtype" + ewords_[w].type, ewords_[w].value);
				wordList_.setListData(words);
			} else {
				ewords_ = new EditableWord[0];
				wordList_.setListData(new String[]{" "});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	Get a resource string without parameters.
	*/
	private static String lmsg(String id) {
		try {
			return resources.getString(id);
		} catch (Exception e) {
			// Fallback turns the key into text, e.g. "remove_word" becomes "remove word".
			return id.replace('_', ' ');
		}
	}

	/**
	Get a resource string with parameters.
	*/
	public static String lmsg(String id, Object arg0) {
		String message = null;
		try {
			message = resources.getString(id);
		} catch (MissingResourceException e) {
			// Unlike the one-argument form, a missing key returns the raw id with underscores kept
			// and the argument dropped.
			return id;
		}
		return MessageFormat.format(message, arg0);
	}
}
