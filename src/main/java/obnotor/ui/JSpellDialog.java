package obnotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
This class is a popup dialog for use with the {@link JSpellComponent} class.
*/
public class JSpellDialog extends JDialog implements ActionListener {

	/**
	 * The {@link JSpellComponent} that does the work of the dialog.
	 */
	JSpellComponent	component_;

	/** The static dialog and spellcheck component that is always available to the user. */
	static JSpellDialog	StaticDialog = null;

	/**
	Constant for specifying the vertical position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int TOP_OUT = -2;

	/**
	Constant for specifying the vertical position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int TOP_IN = -1;

	/**
	Constant for specifying the position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int CENTER = 0;

	/**
	Constant for specifying the vertical position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int BOTTOM_IN = 1;

	/**
	Constant for specifying the vertical position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int BOTTOM_OUT = 2;

	/**
	Constant for specifying the horizontal position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int LEFTS_OUT = -2;

	/**
	Constant for specifying the horizontal position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int LEFTS_IN = -1;

	/**
	Constant for specifying the horizontal position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int RIGHTS_IN = 1;

	/**
	Constant for specifying the horizontal position of the popup dialog relative to its owner window.
	See {@link #place}.
	*/
	public static final int RIGHTS_OUT = 2;

	/**
	Create a spell check popup dialog.
	@param owner The containing component.
	@param source The text being checked.
	@param dictPath The path to use for dictionary file access.
	@param defaultDictionary Name of the default pre-installed dictionary to load before checking.
	@exception Exception
	*/
	public JSpellDialog(JFrame owner, JTextComponent source, String dictPath, String defaultDictionary) throws Exception {
		// Wraps the text component in a JTextSource and always opens the dialog as modal.
		this(owner, new JTextSource(source), dictPath, defaultDictionary, true);
	}

	/**
	Create a spell check popup dialog with a generic source.
	@param owner The containing component.
	@param source The text being checked.
	@param dictPath The path to use for dictionary file access.
	@param defaultDictionary Name of the default pre-installed dictionary to load before checking.
	@param modal True if this dialog is modal.
	@exception Exception
	*/
	public JSpellDialog(JFrame owner, TextSource source, String dictPath, String defaultDictionary, boolean modal) throws Exception {
		// The title comes from JSpellComponent.lmsg, so it follows that class's resources.
		super(owner, JSpellComponent.lmsg("Spell-Checker"), modal);

		// The component must be installed by setComponent before prefs load, since prefs and
		// dictionary selection act on component_.
		JSpellComponent ui = new JSpellComponent(source, dictPath);
		setComponent(ui);
		// Personal dictionary pattern is set before loadPrefs so that loaded preferences can
		// override it.
		ui.setPersonalDictionary("%L%.tdi");
		ui.loadPrefs();
		// A null default dictionary leaves whatever loadPrefs selected.
		if (defaultDictionary != null)
			ui.selectDictionary(defaultDictionary);
	}

	/**
	Create a spell check popup dialog with a generic source.
	@param owner The containing component.
	@param source The text being checked.
	@param dictPath The path to use for dictionary file access.
	@param defaultDictionary Name of the default pre-installed dictionary to load before checking.
	@param modal True if this dialog is modal.
	@exception Exception
	*/
	public JSpellDialog(JDialog owner, TextSource source, String dictPath, String defaultDictionary, boolean modal) throws Exception {
		// Same setup as the JFrame constructor, but owned by a dialog so it stacks above that
		// dialog.
		super(owner, JSpellComponent.lmsg("Spell-Checker"), modal);

		JSpellComponent ui = new JSpellComponent(source, dictPath);
		setComponent(ui);
		ui.setPersonalDictionary("%L%.tdi");
		ui.loadPrefs();
		if (defaultDictionary != null)
			ui.selectDictionary(defaultDictionary);
	}

	/**
	Checks a block of text using the shared instance of the JSpellDialog.
	@param textComponent The text component to be checked and where replacements will be performed.
	@param dictionary The name of the dictionary to use.
	*/
	static public void check(JTextComponent textComponent, String dictionary) throws Exception {
		// Creates the shared dialog on first call; later calls only reselect the dictionary.
		initStaticChecker(textComponent, dictionary);
		// The selection is saved here because moving the caret to 0 clears it; it is restored
		// after the check.
		int selStart = textComponent.getSelectionStart();
		int selEnd = textComponent.getSelectionEnd();
		textComponent.setCaretPosition(0);
		// A new JTextSource is made on every call, so the shared dialog can serve different text
		// components in turn.
		StaticDialog.setSource(new JTextSource(textComponent));

		// Popup
		if (StaticDialog.getSize().width == 0)
			place(StaticDialog, textComponent, BOTTOM_OUT, TOP_IN);
		// Modal, so this blocks until the user finishes; the cleanup below runs only after the
		// dialog closes.
		StaticDialog.popup(true);

		// Clean up the checked block of text.
		textComponent.select(selStart, selEnd);
		// Personal words added during the check are written out each time the check ends.
		SpellControl checker = StaticDialog.getChecker();
		checker.savePersonalDictionaries();

		// Save preferences
		JSpellComponent component = StaticDialog.getComponent();
		// Preferences are saved after every check, so option changes made during it persist.
		component.savePrefs();
	}

	/**
	Turns on automatic spell checking for a component, using the shared spell checker.
	@param textComponent The text component to be checked and where replacements will be performed.
	*/
	static public JTextAutoSpellCheck enableAutoCheck(JTextComponent textComponent, String dictionary) throws Exception {
		// Any earlier auto-check on this component is stopped first so two listeners never run on
		// it at once.
		initStaticChecker(textComponent, dictionary);
		JTextAutoSpellCheck.stopChecking(textComponent);
		return new JTextAutoSpellCheck(textComponent, StaticDialog.getChecker(), dictionary, true);
	}

	/**
	Turns off automatic spell checking for a component.
	@param textComponent The text component that was being checked.
	*/
	static public void disableAutoCheck(JTextComponent textComponent) {
		try {
			// Passing null keeps the current dictionary but still creates the shared dialog if it
			// does not yet exist.
			initStaticChecker(textComponent, null);
			JTextAutoSpellCheck.stopChecking(textComponent);
		} catch (Exception ex) {
			// StaticDialog may still be null here if creation failed; the message then has no
			// owner window.
			JOptionPane.showMessageDialog(StaticDialog, "** Error: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	Returns the shared spell check dialog being used for checking components.
	*/
	static public JSpellDialog getStaticDialog() {
		return StaticDialog;
	}

	/**
	Returns the shared spell check component being used for checking components.
	*/
	static public JSpellComponent getStaticComponent() {
		// Null until one of the static check methods has run once.
		if (StaticDialog != null)
			return StaticDialog.getComponent();
		return null;
	}

	/**
	Returns the SpellControl for the shared spell check component being used for checking components.
	*/
	static public SpellControl getStaticChecker() {
		if (StaticDialog != null)
			return StaticDialog.getComponent().getChecker();
		return null;
	}

	/**
	Loads general preferences.
	*/
	static void loadPreferences() {
		// Does nothing before the shared dialog exists.
		if (StaticDialog != null) {
			JSpellComponent component = StaticDialog.getComponent();
			component.loadPrefs();
		}
	}

	/**
	Create the static spell checker dialog.
	*/
	static void initStaticChecker(JTextComponent textComponent, String dictionary) throws Exception {
		// A null component is rejected because the owner window is found from it.
		if (textComponent == null)
			throw new IllegalArgumentException("null Text Component");
		if (StaticDialog == null) {
			// The owner is the nearest JFrame ancestor, else the nearest JDialog, else a fresh
			// unshown JFrame.
			JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, textComponent);
			// Falls back to "en" only when first building the dialog; later the null case keeps
			// the current selection.
			String dict = (dictionary == null)?"en":dictionary;
			if (frame != null)
				StaticDialog = new JSpellDialog(frame, null, null, dict, true);
			else {
				// A modal dialog opened from inside another dialog is owned by that dialog so it
				// stays in front of it.
				JDialog dialog = (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, textComponent);
				if (dialog != null)
					StaticDialog = new JSpellDialog(dialog, null, null, dict, true);
				else
					StaticDialog = new JSpellDialog(new JFrame(), null, null, dict, true);
			}
		}
		// Runs every call, so the dictionary argument takes effect even when the dialog already
		// exists.
		if (dictionary == null)
			StaticDialog.getComponent().selectDictionary();
		else
			StaticDialog.getComponent().selectDictionary(dictionary);
	}

	/**
	Returns the source being operated on.
	*/
	public TextSource getSource() {
		return getComponent().getSource();
	}

	/**
	Sets the text source to be operated on.
	*/
	public void setSource(TextSource source) {
		getComponent().setSource(source);
	}

	/**
	Sets the text source to be operated on.
	*/
	public void setSource(JTextComponent source) {
		getComponent().setSource(new JTextSource(source));
	}

	/**
	Returns the component contained in this dialog.
	*/
	public JSpellComponent getComponent() {
		return component_;
	}

	/**
	Returns the SpellControl for the spell check component of this dialog.
	*/
	public SpellControl getChecker() {
		return getComponent().getChecker();
	}

	/**
	Initialize this component.
	*/
	void setComponent(JSpellComponent component) {
		component_ = component;
		// The dialog listens for the component's "spell_done" action to hide itself.
		component_.addActionListener(this);
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(component_, BorderLayout.CENTER);

		// Closing the window, the shortcut key and the escape key all finish the check and hide the dialog
		this.addWindowListener(new WindowAdapter() {
			// The window close box finishes the check in the same way as the close keys.
			public void windowClosing(WindowEvent e) {
				try {
					component_.done();
					popup(false);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(JSpellDialog.this, "** Error: " + ex);
				}
			}
		});
		AbstractAction act = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					component_.done();
					popup(false);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(JSpellDialog.this, "** Error: " + ex);
				}
			}
		};
		getRootPane().getActionMap().put("close", act);
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS, so the key is
		// Ctrl+W or Cmd+W.
		int stdMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// Bound on the root pane for any focused descendant, so the keys work whatever control has
		// focus.
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, stdMask), "close");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
	}

	/**
	The main dialog handler of actions.
	This method captures the close event of the "done" button in the {@link JSpellComponent}.  
	@param e The received action event.
	*/
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Other commands from the component are ignored here.
		if (cmd.equals("spell_done"))
			popup(false);
	}

	/**
	Handles the showing and hiding of the component.
	@param visible If true, the dialog is made to be visible.
	*/
	public void popup(boolean visible) {
		if (visible) {
			try {
				// A failed check is shown in the component status line and the dialog still opens.
				component_.check();
			} catch (Exception e) {
				component_.status("** Error: " + e);
				e.printStackTrace();
			}
			// pack runs after check so the size fits whatever content the check produced.
			this.pack();
			super.setVisible(true);
			this.toFront();
		} else {
			super.setVisible(false);
			// dispose frees native resources; the shared dialog can still be shown again later,
			// since setVisible recreates them.
			this.dispose();
		}
	}

	/**
	Place a tool window relative to its owner window, keeping it within the screen.
	*/
	public static void place(Window tool, Component parent, int xplace, int yplace) {
		// Clamping uses the primary screen size, so on a secondary monitor the window may be moved
		// onto the primary one.
		Dimension screen = parent.getToolkit().getScreenSize();
		tool.pack();
		Dimension tdim = tool.getSize();
		// The reference window is the tool's own window ancestor, not the parent argument's
		// window.
		Window parentWin = (Window)SwingUtilities.getAncestorOfClass(Window.class, tool);
		Rectangle pr = parentWin.getBounds();

		// Unknown xplace values leave x at the owner's left edge.
		int x = pr.x;
		switch (xplace) {
			case RIGHTS_OUT:
				// For example, owner at x=100 width 400 gives x=500, just right of the owner.
				x = pr.x + pr.width;
				break;
			case LEFTS_OUT:
				x = pr.x - tdim.width;
				break;
			case CENTER:
				// For example, owner x=100 width 400 and tool width 200 gives x=200.
				x = pr.x + (pr.width - tdim.width) / 2;
				break;
			case RIGHTS_IN:
				x = pr.x + pr.width - tdim.width;
				break;
			case LEFTS_IN:
				x = pr.x;
				break;
		}
		// Left edge wins: a tool wider than the screen is placed at 0 rather than negative.
		if (x < 0)
			x = 0;
		else if (x + tdim.width > screen.width)
			x = screen.width - tdim.width;

		// Unknown yplace values leave y at the owner's top edge.
		int y = pr.y;
		switch (yplace) {
			case BOTTOM_OUT:
				y = pr.y + pr.height;
				break;
			case TOP_OUT:
				y = pr.y - tdim.height;
				break;
			case CENTER:
				y = pr.y + (pr.height - tdim.height) / 2;
				break;
			case BOTTOM_IN:
				y = pr.y + pr.height - tdim.height;
				break;
			case TOP_IN:
				y = pr.y;
				break;
		}
		// Top edge wins if the tool is taller than the screen.
		if (y < 0)
			y = 0;
		else if (y + tdim.height > screen.height)
			y = screen.height - tdim.height;
		tool.setLocation(x, y);
	}
}
