package obnotor.util;

/**
 * Positioned reads of a compiled dictionary, as CoreReader does them over a byte array.
 */
public interface DataReader
{
    void seek(int position);

    void skip(int count);

    byte getByte();

    int getInt(int byteCnt);

    int getInt();

    int [] getIntArray(int size, int byteCnt);

    byte [] getBytes(int size);

    int sortedArrayFind(byte b, int range);
}
