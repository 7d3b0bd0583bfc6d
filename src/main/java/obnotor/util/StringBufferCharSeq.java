/*
 * CharSequence view of a StringBuffer whose length is taken at construction, so later growth of
 * the buffer shows only after the public length field is updated.
 */
package obnotor.util;

public class StringBufferCharSeq
    implements CharSequence
{
    public StringBufferCharSeq(StringBuffer sb)
    {
	buffer = sb;
	length = sb.length();
    }

    public StringBufferCharSeq()
    {
	buffer = new StringBuffer();
	length = 0;
    }

    public char charAt(int pos)
    {
	return buffer.charAt(pos);
    }

    public int length()
    {
	return length;
    }

    public StringBuffer buffer;
    public int length;
}
