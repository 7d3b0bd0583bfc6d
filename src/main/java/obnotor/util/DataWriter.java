/*
 * Writes little-endian integers, length-prefixed strings and byte arrays to a file opened
 * read-write, in the layout CoreReader reads back.
 */
package obnotor.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DataWriter extends RandomAccessFile
{
    public DataWriter(String path)
	throws IOException
    {
	super(path, "rw");
    }

    public void fixedInt(int v, int byteCnt)
	throws IOException
    {
	write(v);

	if (byteCnt > 1)
	  write(v >> 8);
	if (byteCnt > 2)
	  write(v >> 16);
	if (byteCnt > 3)
	  write(v >> 24);
    }

    public void string(String str)
	throws IOException
    {
	fixedInt(str.length(), 4);	
	for (int s = 0; s < str.length(); s++)
	    fixedInt(str.charAt(s), 2);
    }

    public void byteArray(byte[] data)
	throws IOException
    {
	// A null array is written as length 0 with no bytes after it.
	int size = data == null ? 0 : data.length;
	fixedInt(size, 4);
	if (size > 0)
	    write(data);
    }
}
