/*
 * A SpellChecker subclass that runs an interactive check over a TextSource. check pulls chunks
 * from the source and runs checkNext on each. It applies auto-replacements at once and loops, and
 * returns on the first other error after highlighting it. The failing word and event are kept in
 * fields, and replace, add and ignoreAll then act on that remembered error. stop saves the
 * personal dictionaries.
 */
package obnotor.ui;

import obnotor.engine.SpellChecker;
import obnotor.engine.SpellException;
import obnotor.engine.Suggestions;

import java.io.IOException;

public class SpellControl extends SpellChecker {

  SpellControl(String dictPath) throws IOException {
    super(dictPath);
  }

  SpellControl(SpellControl c) {
    super(c);
  }
  
  /**
   * Check spelling of text in source.
   * 
   * @return when the next misspelling occur or when no more submissions can
   *         occur.
   */
  public int check(TextSource source) throws SpellException {
    source_ = source;
    // Cached suggestions belong to the previous error, so they are dropped.
    suggestions_ = null;
    while (true) {
      input_ = source.getText(getCharChecker());
      if (input_ == null) {
        System.out.println("input_ == null");
        failingWord_ = null;
        return ERR_NONE;
      }
      if (input_.length() == 0) {
        System.out.println("input_.length() == 0");
        failingWord_ = null;
        return ERR_NONE;
      }
      setInput(input_);
      // Only the first error in each chunk is handled before the source is asked for text again.
      lastEvent_ = checkNext();
      if (lastEvent_ == ERR_NONE) {
        // With no error, an empty selection is placed at the end of the chunk, so the next getText
        // starts past the text just checked.
        source.highlight(input_.length(), 0);
      }
      else {
        failingWord_ = getWord();
        // An auto-replacement is applied at once before checking the same source again.
        if (lastEvent_ == ERR_REPLACE) {
          // After an auto-replacement the loop fetches a fresh chunk, since the text has changed.
          source_.replace(getPosition(), failingWord_.length(),
              getReplacement(failingWord_));
        }
        else {
          source.highlight(getPosition(), failingWord_.length());
          return lastEvent_;
        }
      }
    }
  }

  public String failingWord() {
    return failingWord_;
  }

  public Suggestions getSuggestions() throws SpellException {
    // Suggestions are computed once per error and reused until check runs again.
    if (suggestions_ == null) suggestions_ = super.getSuggestions();

    return suggestions_;
  }
  
  public void replace(String replacement, boolean always) throws SpellException {
    final int MAX_RANK = 2;
    
    if (failingWord_ == null) return;

    int replPos = getPosition();
    int replSize = failingWord_.length();
    if (replacement.length() == 0) {
      // delete some text.
      if (lastEvent_ != ERR_DUPLICATE) return;

      // if the previous character is a whitespace, then delete it as well
      if (Character.isWhitespace(inputChar(replPos - 1))) {
        // Widening by one also removes the space before the duplicate; for "the the", position 4
        // and size 3 become position 3 and size 4.
        replPos--;
        replSize++;
      }
    }
    if (replacement.length() > 0) {
      // With always set, the pair is learned as an auto-replacement. Otherwise it is learned as a
      // suggestion, unless suggestions_ already contains it within rank MAX_RANK. Both go to the
      // temporary dictionary.
      if (always)
        learnAutoReplacement(failingWord_, replacement, TEMPORARY_DICT);
      else if (suggestions_ != null
          && !suggestions_.contain(replacement, MAX_RANK))
        learnSuggestion(failingWord_, replacement, TEMPORARY_DICT);
    }
    source_.replace(replPos, replSize, replacement);
  }

  public void add(String word) throws SpellException {
    // add learns words into the personal dictionary, which stop saves; ignoreAll uses the
    // temporary one.
    learnWord(word, PERSONAL_DICT);
  }

  public void ignoreAll(String word) throws SpellException {
    learnWord(word, TEMPORARY_DICT);
  }

  public void stop() {
    try {
      savePersonalDictionaries();
    }
    catch (IOException e) {
      System.err.println("OOPS: " + e.getMessage());
    }
  }

  private char inputChar(int pos) {
    // Out-of-range positions return character 0, which is not whitespace, so nothing extra is
    // deleted at the start of a chunk.
    return (pos >= 0 && pos < input_.length()) ? input_.charAt(pos) : 0;
  }

  TextSource source_;
  obnotor.util.CharSequence input_;
  String failingWord_ = null;
  Suggestions suggestions_;
  int lastEvent_;
}
