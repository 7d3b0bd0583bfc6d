/*
 * Builds a window with a text area holding a few sample errors and two controls that drive the
 * spell dialogs: a button that runs a one-time check of the area and a check box that turns
 * checking as you type on or off. Any exception from those calls is shown in a message box and the
 * window stays open.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import obnotor.ui.JSpellDialog;

/**
 * A small program using the obnotor dialogs on a text area.
 * Start it from the project's root after the build: java -cp target/classes example/SpellExample.java
 */
public class SpellExample {
  public static void main(String[] args) {
    // Swing components are built and shown on the event dispatch thread, so the whole window is
    // set up inside invokeLater.
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("obnotor example");
      JTextArea area = new JTextArea("This is a short tset of the the spell program. it finds\n"
          + "some of the mistakes in this text.\n", 8, 50);
      JButton check = new JButton("Check spelling");
      check.addActionListener(e -> {
        try {
          JSpellDialog.check(area, "en");
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(frame, "** Error: " + ex);
        }
      });
      JCheckBox auto = new JCheckBox("Check as you type");
      auto.addActionListener(e -> {
        try {
          // The box's state after the click picks the call: checked starts underlining for
          // English, unchecked stops it.
          if (auto.isSelected())
            JSpellDialog.enableAutoCheck(area, "en");
          else
            JSpellDialog.disableAutoCheck(area);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(frame, "** Error: " + ex);
        }
      });
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttons.add(check);
      buttons.add(auto);
      frame.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
      frame.getContentPane().add(buttons, BorderLayout.SOUTH);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);
    });
  }
}
