/*
 * CharSequence over a String. The two-argument constructor sets the reported length independently,
 * and charAt does not check it.
 */
package obnotor.util;

public class StringCharSeq
    implements CharSequence
{
    public StringCharSeq(String s)
    {
	str_ = s;
	length_ = s.length();
    }

    public StringCharSeq(String s, int len)
    {
	str_ = s;
	length_ = len;
    }

    public char charAt(int pos)
    {
	return str_.charAt(pos);
    }

    public int length()
    {
	return length_;
    }

    String str_;
    int length_;
}
