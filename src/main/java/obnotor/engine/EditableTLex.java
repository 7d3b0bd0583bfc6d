/*
 * Holds an editable word list as a trie of Node objects kept in the nodes_ vector, where each node
 * links its children as a sibling list sorted by encoded character code. lookup, addWord and
 * removeWord first encode the word into the inherited word_ and wLength_ buffers and then walk the
 * trie from rootNode_. load turns tab-separated text lines into addWord calls. save and
 * getEditableWords use fullVisit to walk the trie and report each stored entry. Node ids are
 * vector indices: index 0 is a placeholder and the root sits at 1.
 */
package obnotor.engine;

import obnotor.util.StringCharSeq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public 
class EditableTLex extends TLex
{
  /**
   * Entry types stored in Node.type. In the text format PLAIN has no marker, while REPLACE,
   * SUGGESTIONS, BANNED and FILEEXT follow the tab as '!', '?', '%' and '@'.
   */
  static final byte  E_PLAIN       = 0;
  static final byte  E_REPLACE     = 1;
  static final byte  E_SUGGESTIONS = 2;
  static final byte  E_BANNED      = 3;
  static final byte  E_FILEEXT     = 4;

  /**
   * Index 0 of nodes_ holds null so that id 0 and negative ids can mean no node, and the empty
   * root is placed at id 1 before any word is added.
   */
  EditableTLex(String location, TLexRules table)
  {
    super(location);

    shareRules(table);

    nodes_.add(null);

    rootNode_ = 1;

    nodes_.add(new Node());
  }

  /**
   * Copy of one node's type and value returned by lookup, so the node itself is not handed out.
   */
  static
  class Entry
  {
    String value;
    byte   type;
  }

  /**
   * Encodes the word into word_ and hands it to the inherited searchItem; an id of zero or below
   * gives null.
   */
  Entry lookup(obnotor.util.CharSequence chars, int start, int length) throws SpellException
  {
    encodeWord(chars, start, length);
    int   fn = searchItem(rootNode_, word_, 0, wLength_);
    Node  n  = getNode(fn);

    if (n == null)
    {
      return null;
    }

    Entry e  = new Entry();

    e.value  = n.value;
    e.type   = n.type;
    return e;
  }

  int addWord(String word, byte type, String value) throws SpellException
  {
    return addWord(word, type, value, true);
  }

  /**
   * With override false, existing flags, type and value are kept, except that suggestion lists are
   * still merged; a word not in the dictionary yet is stored, unless it was removed.
   */
  int addWord(String word, byte type, String value, boolean override)
  throws SpellException
  {
    // The capitalisation code returned here reaches the node's flags through wordFlags, and only
    // when the entry is overridden.
    int     cap  = encodeWord(new StringCharSeq(word), 0, word.length());
    int     node = rootNode_;

    // haveNode creates any missing node along the path, so after this loop the word's node always
    // exists.
    for(int i = 0 ; i < wLength_; ++i)
    {
      node              = haveNode(node, word_[i]);
    }

    Node  n  = getNode(node);

    // A node that is not yet an actual word is overwritten anyway unless its type is -1, which
    // only removeWord sets; new nodes start with type 0.
    override = override || (! actualWord(n.flags) && n.type != -1);

    // Suggestion values accumulate as a tab-separated list: adding c to the list a, b gives a, b,
    // c, while adding b again returns at once and leaves flags and type untouched even with
    // override.
    if (type == E_SUGGESTIONS && n.value != null)
    {
      StringTokenizer   tok = new StringTokenizer(n.value, "\t");

      while(tok.hasMoreTokens())
      {
        if (tok.nextToken().equals(value))
        {
          return node;
        }
      }
      n.value += "\t" + value;
    }
    else if (override)
    {
      n.value = value;
    }
    if (override)
    {
      n.flags = wordFlags(cap);
      n.type  = type;
    }
    return node;
  }

  /**
   * Removal clears the value and flags, so the word stops counting as actual, and sets type to -1,
   * so that loading without override does not bring it back; its nodes stay in the trie.
   */
  boolean removeWord(String word) throws SpellException
  {
    // step never creates nodes, so an unknown word leaves the trie unchanged and yields false as
    // soon as a character has no child.
    encodeWord(new StringCharSeq(word), 0, word.length());

    int   node = rootNode_;

    for(int i = 0 ; i < wLength_ && node >= 0; ++i)
    {
      node = step(node, word_[i]);
    }
    if (node < 0)
    {
      return false;
    }

    Node  n = getNode(node);

    n.value = null;
    n.flags = 0;
    n.type  = -1;
    return true;
  }

  /**
   * Each line holds a word, optionally followed by a tab, a marker character and its text; empty
   * lines and lines starting with '#' are skipped. For example, a line of colour, tab, "!color"
   * adds colour as E_REPLACE with value color, while a line without a tab or with an unknown
   * marker adds a plain word.
   */
  void load(BufferedReader input, boolean override)
  throws IOException, SpellException
  {
    for(;;)
    {
      String key = input.readLine();
      String value   = null;
      if (key == null)
      {
        break;
      }
      int    len = key.length();

      if (len == 0 || key.charAt(0) == '#')
      {
        continue;
      }

      int  klen = key.indexOf('\t');
      if (klen < 0)
      {
        klen = len;
      }

      byte type = E_PLAIN;

      if (klen + 1 < len)
      {
        switch (key.charAt(klen + 1))
        {
          // For '@' and '%' the rest of the line is ignored and the value stays null.
          case '@' : type = E_FILEEXT;
                     break;
          case '!' : type = E_REPLACE;
                     value = key.substring(klen + 2);
                     break;
          case '?' : type = E_SUGGESTIONS;
                     value = key.substring(klen + 2);
                     break;
          case '%' : type = E_BANNED;
        }
      }

      addWord(key.substring(0, klen), type, value, override);
    }
  }

  /**
   * Writes one line per actual word in the format load reads; plain words end in a bare tab, which
   * load reads back as plain because nothing follows it.
   */
  void save(final BufferedWriter out) throws IOException
  {
    fullVisit (new Visitor()
    {
      public void getWord (char[] chars, int depth, int cap, int node)
      {
        try
        {
          Node  n = getNode(node);

          // Rebuilds the capitalisation that encodeWord folded away.
          for(int i = 0; i < depth; ++i)
          {
            out.write(applyCap(chars[i], cap, i));
          }
          out.write('\t');
          switch (n.type)
          {
            case E_REPLACE     : out.write("!");
                                 out.write(n.value);
                                 break;
            case E_SUGGESTIONS : out.write("?");
                                 out.write(n.value);
                                 break;
            case E_BANNED      : out.write("%");
                                 break;
            case E_FILEEXT     : out.write("@");
                                 break;
          }
          out.write('\n');
        }
        catch(IOException e)
        {
          // Visitor.getWord cannot throw IOException, so a write failure leaves the walk as an
          // unchecked exception that carries only the message.
          throw new RuntimeException(e.getMessage());
        }
      }
    });
  }

  /**
   * Collects each actual word with its type and value through the same walk as save, in trie
   * order.
   */
  EditableWord[] getEditableWords() throws SpellException
  {
    final Vector    list = new Vector();

    fullVisit (new Visitor()
    {
      public void getWord (char[] chars, int depth, int cap, int node)
      {
        Node            n    = getNode(node);
        EditableWord    word = new EditableWord();

        char[]          cased = new char[depth];

        // Capitalised as save writes it.
        for(int i = 0; i < depth; ++i)
        {
          cased[i] = applyCap(chars[i], cap, i);
        }
        word.word    = new String(cased);
        word.type    = n.type;
        word.value   = n.value;

        list.add(word);
      }
    });
    return (EditableWord[])list.toArray(new EditableWord[0]);
  }

  void fullVisit(Visitor visitor)
  {
    // Words deeper than MAX_WORD_LENGTH characters would overflow this buffer.
    char[]    chars = new char[MAX_WORD_LENGTH];

    fullVisit(visitor, chars, 0, rootNode_);
  }

  /**
   * Depth-first walk: a node's own word is reported before its children, and children come in
   * ascending code order, so a prefix precedes its extensions. chars[depth] is overwritten for
   * each child, so the buffer holds only the current path.
   */
  private
  void fullVisit(Visitor visitor, char[] chars, int depth, int node)
  {
    Node      n    = getNode(node);

    if (actualWord(n.flags))
    {
      visitor.getWord(chars, depth, getWordType(n.flags), node);
    }

    TLex.KEnum iter = newKEnum(node);

    while(iter.next())
    {
      chars[depth]   = decode(iter.getCurrentChar());
      int  kid = iter.getCurrentNode();
      if (kid > 0)
      {
        fullVisit(visitor, chars, depth+1, kid);
      }
      else if (kid == 0)
      {
        visitor.getWord(chars, depth+1, getWordType(getFlags(kid)), kid);
      }
    }
  }

  /**
   * All trie nodes indexed by id; this class only appends to it, so ids stay valid.
   */
  Vector          nodes_ = new Vector();

  Node  getNode(int nodeId)
  {
    return nodeId <= 0? null : (Node)nodes_.get(nodeId);
  }

  /**
   * Gives -1 for a missing node, a non-plain entry or a word that is not actual, so only plain
   * actual words expose their flags; SuggestionBox.storeWord ignores negative flags.
   */
  int   getFlags(int node)
  {
    Node            n = getNode(node);

    if (n == null || n.type != E_PLAIN)
    {
      return -1;
    }
    return actualWord(n.flags)? n.flags : -1;
  }

  /**
   * Siblings are sorted by signed byte code, so the scan stops with -1 at the first larger code
   * instead of reading the whole list.
   */
  int   step(int node, byte charCode)
  {
    Node            n   = getNode(node);

    for(int kid = n.children; kid >= 0; kid = n.next)
    {
      n = getNode(kid);
      if (n.charCode == charCode)
      {
        return kid;
      }
      if (n.charCode > charCode)
      {
        return -1;
      }
    }
    return -1;
  }

  /**
   * Returns the child for charCode, inserting a new node at its sorted place when absent. For
   * child codes 3 and 7, a new 5 is linked after 3 and before 7; it becomes the first child when
   * last is still -1.
   */
  int   haveNode(int node, byte charCode)
  {
    Node            n   = getNode(node);
    Node            k   = null;
    int             kid = n.children;
    int             last = -1;

    for(; kid >= 0; kid = k.next)
    {
      k  = getNode(kid);
      if (k.charCode == charCode)
      {
        return kid;
      }
      if (k.charCode > charCode)
      {
        break;
      }
      last = kid;
    }

    k = new Node();
    k.next     = kid;
    k.charCode = charCode;

    // The id is read before the add, so it equals the index the node receives.
    kid = nodes_.size();
    if (last < 0)
    {
      n.children = kid;
    }
    else
    {
      getNode(last).next = kid;
    }
    nodes_.add(k);
    return kid;
  }

  /**
   * A type of 0 means E_PLAIN and -1 marks a removed word; children and next use -1 for none.
   */
  static
  class Node
  {
    byte          charCode;
    byte          flags = 0;
    byte          type;
    int           children = -1;
    int           next     = -1;
    String        value;
  }

  TLex.KEnum   newKEnum(int node)
  {
    return new EditableTLex.KEnum(node);
  }

  /**
   * Iterates over one node's children: the first next() moves to the first child, and later calls
   * follow next links. Once past the end it stays at -1 and returns false. getCurrentChar and
   * getCurrentNode are valid only after next() has returned true.
   */
  class KEnum implements TLex.KEnum
  {
    KEnum(int node)
    {
      curNode_ = node;
      atStart_ = true;
    }

    int             curNode_;
    boolean         atStart_ = true;

    public
    boolean next()
    {
      if (atStart_)
      {
        curNode_ = getNode(curNode_).children;
      }
      else if (curNode_ >= 0)
      {
        curNode_ = getNode(curNode_).next;
      }
      atStart_ = false;
      return curNode_ >= 0;
    }

    public
    int getCurrentNode()
    {
      return curNode_;
    }

    public
    byte getCurrentChar()
    {
      return getNode(curNode_).charCode;
    }
  }
}
