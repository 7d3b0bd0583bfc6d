/*
 * Collects spelling suggestions with costs while candidate words are built in currentWord_ one
 * encoded character at a time. Callers advance with put and putCost and rewind with back.
 * storeWord turns the current buffer into a recased, decoded word and passes it to add, which
 * keeps at most SUGGEST_MAX distinct words, each with its lowest cost. selectBestSuggestions sorts
 * and trims the list before the public getters read it. setRules must come before storeWord or
 * dumpCurWord, which decode through rules_.
 */
package obnotor.engine;

import obnotor.util.QuickSort;

public 
class SuggestionBox implements Suggestions
{
  public String getWord()
  {
    return targetWord_;
  }

  public int getCount()
  {
    return suggestCnt_;
  }

  public String getSuggestion(int rank)
  {
    return suggestions_[rank].word;
  }

  public int getSuggestionPenalty(int rank)
  {
    return suggestions_[rank].cost;
  }

  /**
   * A maxRank below zero or above the count checks every suggestion, so -1 searches them all.
   */
  public boolean contain(String word, int maxRank)
  {
    int last = maxRank >= 0 && maxRank <= suggestCnt_? maxRank : suggestCnt_;
    for(int i = 0; i < last; ++i)
    {
      if (suggestions_[i].word.equals(word))
      {
        return true;
      }
    }
    return false;
  }

  public String[] toArray()
  {
    String [] a = new String[suggestCnt_];

    for(int s = 0; s < suggestCnt_; ++s)
    {
      a[s] = getSuggestion(s);
    }
    return a;
  }


  protected String      targetWord_;
  protected byte        targetCap_;
  protected byte        eSpace;
  protected byte        eDash;
  protected TLex        rules_;
  protected int         suggestCnt_;
  protected Item[]      suggestions_;

  static final int    SUGGEST_MAX = 100;

  protected
  byte[]                    currentWord_;             // Current word, as built up

  /**
   * Next free position in currentWord_; costMax_ is the bound that put and checkCost test cost_
   * against.
   */
  protected int             cursor_;
  protected int             cost_;
  protected int             costMax_;

  /**
   * All SUGGEST_MAX items are allocated up front and reused, so add only overwrites their fields.
   */
  SuggestionBox()
  {
    suggestCnt_ = 0;
    suggestions_ = new Item[SUGGEST_MAX];
    for(int s = 0; s < SUGGEST_MAX; ++s)
    {
      suggestions_[s] = new Item();
    }
    currentWord_ = new byte[TLex.MAX_WORD_LENGTH];
  }

  /**
   * Copies the range into targetWord_ and records its capitalisation type, which storeWord later
   * raises candidates to.
   */
  void setWord(obnotor.util.CharSequence text, int start, int length)
  {
    char[] word = new char[length];

    for(int i = 0; i < length; ++i)
    {
      word[i] = text.charAt(start + i);
    }
    targetWord_ = new String(word);
    targetCap_  = TLexRules.capType(text, start, length);
  }

  /**
   * Only CAP_ANY is raised to CAP_PROPERNAME, so storeWord will capitalise the first letter; every
   * other target type is kept.
   */
  void mustCapitalize()
  {
    if (targetCap_ == TLexRules.CAP_ANY)
    {
      targetCap_ = TLexRules.CAP_PROPERNAME;
    }
  }

  void setCostMaximum(int max)
  {
    costMax_ = max;
  }

  /**
   * Orders by cost, breaking ties by word, then keeps only the first max entries.
   */
  void selectBestSuggestions(int max)
  {
    QuickSort.Compare   comp = new QuickSort.Compare()
                               {
      public int compare(Object o1, Object o2)
      {
        Item s1 = (Item)o1;
        Item s2 = (Item)o2;
        int  cmp = s1.cost - s2.cost;

        if (cmp != 0)
        {
          return cmp;
        }
        return s1.word.compareTo(s2.word);
      }
    };
    QuickSort.sort(suggestions_, 0, suggestCnt_ - 1, comp);
    if (suggestCnt_ > max)
    {
      suggestCnt_ = max;
    }
  }

  /* Current word */
  int   getCursor()
  {
    return cursor_;
  }

  int   getCost()
  {
    return cost_;
  }

  /**
   * Restores a saved cursor and cost for backtracking; going back to the very start also clears
   * the split count.
   */
  void  back(int cursor, int cost)
  {
    cursor_ = cursor;
    cost_   = cost;
    if (cursor_ == 0 && cost_ == 0)
    {
      splitCount_ = 0;
    }
  }

  /**
   * Appending does not change the cost; the result only reports whether cost_ is still within
   * costMax_.
   */
  boolean put(byte ch)
  {
    currentWord_[cursor_++] = ch;
    return cost_ <= costMax_;
  }

  boolean put(byte[] chars, int start, int end)
  {
    for(int i = start; i < end; ++i)
    {
      currentWord_[cursor_ + i - start] = chars[i];
    }
    cursor_ += (end - start);
    return cost_ <= costMax_;
  }

  /**
   * Debug print of the buffer to standard output, with ':' placed before the character at
   * prevCurs.
   */
  void dumpCurWord(int prevCurs)
  {
    for(int p = 0; p < cursor_; ++p)
    {
      if (p == prevCurs)
      {
        System.out.print(":");
      }
      System.out.print(rules_.decode(currentWord_[p]));
    }
    System.out.println();
  }

  boolean checkCost(int cost)
  {
    return cost_ + cost <= costMax_;
  }

  void putCost(int cost)
  {
    cost_ += cost;
  }

  /**
   * Adds diff, which may be negative, to the number of splits on the current path and returns the
   * new total.
   */
  int   split(int diff)
  {
    splitCount_ += diff;
    return splitCount_;
  }

  /**
   * Negative flags mean no usable word and are ignored. Penalties are added to cost_ itself, so
   * they remain until back restores a saved cost.
   */
  void  storeWord(int flags)
  {
    if (flags < 0)
    {
      return;
    }

    int   dictCap = TLex.getWordType(flags);

    // Capitalised dictionary words built from split pieces get a penalty of one more split.
    if (dictCap > TLexRules.CAP_ANY && splitCount_ > 0)
    {
      cost_ += TLex.COST_OF_SPLIT;
    }

    // The target's capitalisation is raised onto the candidate, except for mixed case.
    if (dictCap < targetCap_ && targetCap_ != TLexRules.CAP_MIXED)
    {
      dictCap = targetCap_;
    }

    boolean cap1   = false;
    boolean capall = false;

    // A proper-name type capitalises only the first character of the whole buffer, not of each
    // space-separated piece.
    if (dictCap == TLexRules.CAP_PROPERNAME)
    {
      cap1 = true;
    }
    else if (dictCap == TLexRules.CAP_UP)
    {
      capall = true;
    }

    sbuffer_.setLength(0);

    int  lastC = 0;

    for(int c = 0; c < cursor_; ++c)
    {
      char ch = rules_.decode(currentWord_[c]);

      if (ch == ' ')
      {
        lastC = c + 1;
      }
      sbuffer_.append(capall || (cap1 && c == 0)?
                         Character.toUpperCase(ch) : ch);
    }
    if (suffix_ != null)
    {
      // A dash ending the word and a dash starting the suffix are merged, so re- with the suffix
      // -do gives re-do.
      if (suffix_.charAt(0) == '-' &&
          sbuffer_.charAt(sbuffer_.length() - 1) == '-')
      {
        sbuffer_.append(suffix_.substring(1));
      }
      else
      {
        sbuffer_.append(suffix_);
      }
    }

    String     word = new String(sbuffer_);

    // The frequent flag lowers the cost, giving preference to those entries.
    if ((flags & TLex.FREQUENT_FLAG) != 0)
    {
      cost_ += TLex.COST_OF_FREQUENT;
    }

    add(word, cost_);
  }

  public void setSuffix(String suffix)
  {
    suffix_ = suffix;
  }

  /**
   * A word already present keeps only its lowest cost. When the box is full, the scan from the end
   * replaces the first entry costlier than the new one, and with none costlier the word is
   * dropped; for costs 5, 9 and 3, a new cost of 4 replaces the 9.
   */
  public void  add(String word, int cost)
  {
    for(int p = suggestCnt_; --p >= 0;)
    {
      if (suggestions_[p].word.equals(word))
      {
        if (suggestions_[p].cost > cost)
        {
          suggestions_[p].cost = cost;
        }
        return;
      }
    }
    if (suggestCnt_ >= SUGGEST_MAX)
    {
      for(int p = suggestCnt_; --p >= 0;)
      {
        if (suggestions_[p].cost > cost)
        {
          suggestions_[p].word = word;
          suggestions_[p].cost = cost;
          break;
        }
      }
    }
    else
    {
      suggestions_[suggestCnt_  ].word = word;
      suggestions_[suggestCnt_++].cost = cost;
    }
  }

  /**
   * Caches the codes for space and dash in the encoding of these rules.
   */
  void  setRules(TLex rules)
  {
    rules_ = rules;
    eSpace = rules_.encode(' ');
    eDash  = rules_.encode('-');
  }

  static
  class Item
  {
    String    word;
    int       cost;
  }

  protected int         splitCount_ = 0;
  protected String      suffix_;
  protected StringBuffer    sbuffer_ = new StringBuffer();

}
