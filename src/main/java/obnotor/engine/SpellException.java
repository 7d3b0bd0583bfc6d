/*
 * Checked exception for spell-engine failures with an optional integer detail, zero when not
 * given.
 */
package obnotor.engine;

public
class SpellException extends Exception
{
  public int     detail;

  public SpellException(String msg, int detail)
  {
    super(msg);
    this.detail = detail;
  }

  public SpellException(String msg)
  {
    super(msg);
  }
}
