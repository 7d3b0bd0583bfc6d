/*
 * Reads little-endian values from a byte array through one shared cursor that every getter
 * advances; getString decodes the 4-byte length and 2-byte chars that DataWriter.string writes.
 */
package obnotor.util;

public class CoreReader implements DataReader
{
    public CoreReader(byte [] data)
    {
	data_ = data;
	ptr_ = 0;
    }

    public byte [] getData()
    { return data_; }

    public void seek(int position)
    {
	ptr_ = position;
    }

    public void skip(int count)
    {
	ptr_ += count;
    }

    public byte getByte()
    {
	return data_[ptr_++];
    }

    /**
     * Builds the value low byte first, so bytes 0x34, 0x12 with byteCnt 2 give 0x1234.
     */
    public int getInt(int byteCnt)
    {
	int v = data_[ptr_++] & 0xff;
	if (byteCnt > 1)
	  v += (data_[ptr_++] & 0xff) << 8;
	if (byteCnt > 2)
	  v += (data_[ptr_++] & 0xff) << 16;
	if (byteCnt > 3)
	  v += (data_[ptr_++] & 0xff) << 24;
	return v;
    }

    public int [] getIntArray(int size, int byteCnt)
    {
	int [] array = new int[size];
	for (int i = 0; i < size; i++)
	    array[i] = getInt(byteCnt);
	return array;
    }

    public int getInt()
    {
	return getInt(4);
    }

    public int getVarInt()
    {
	throw new RuntimeException("not implemented");
    }

    public byte [] getBytes(int size)
    {
	byte [] v = new byte[size];
	System.arraycopy(data_, ptr_, v, 0, size);
	ptr_ += size; 
	return v;
    }

    public String getString()
    {
	int size = getInt(4);
	char tmp[] = new char[size];

	for (int i = 0; i < size; i++)
	    tmp[i] = (char) getInt(2);

	return new String(tmp);
    }

    /**
     * Binary search over the range bytes at the cursor, which must be sorted as signed bytes; the
     * cursor ends past the table either way, and the result is b's offset or -1. For {1,5,9}
     * seeking 9, probe 1 holds 5, so p1 becomes 2, and probe 2 matches, giving 2.
     */
    public int sortedArrayFind(byte b, int range)
    {
	int p1 = ptr_;
	int p2 = ptr_ + range;
	int basis = ptr_;
	ptr_ = p2;

	if (range == 1)
	    return data_[basis] == b ? 0 : -1;

	while (p1 < p2) {
	    int probe = (p1+p2) / 2;

	    if (data_[probe] == b)
		return probe-basis;
	    else {
		if (data_[probe] > b)
		    p2 = probe;
		else
		    p1 = probe + 1;
	    }
	}

	return -1;
    }

    byte data_[];
    int ptr_;
}
