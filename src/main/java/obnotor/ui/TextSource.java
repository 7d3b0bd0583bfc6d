package obnotor.ui;

import obnotor.engine.CharChecker;

/**
 * Text handed to SpellControl one chunk at a time, where the errors are shown and replaced.
 */
public interface TextSource {
  /**
   * The full name is needed: unqualified CharSequence would mean java.lang's here.
   */
  obnotor.util.CharSequence getText(CharChecker checker);

  void highlight(int position, int length);

  void replace(int position, int length, String replacement);
}
