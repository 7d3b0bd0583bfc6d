/*
 * Growable byte array. Appends and inserts write into data_ and enlarge it by half its current
 * length when it is full; toArray copies out only the first size_ bytes.
 */
package obnotor.util;

public class ByteBuffer
{
    public ByteBuffer(int alloc)
    {
        // Capacity starts at the 4-byte default plus alloc, and a non-positive alloc leaves it at
        // 4.
        extend(alloc);
    }

    public byte get(int pos) { return data_[pos]; }

    public void append(byte b)
    {
        if (size_ >= data_.length) {
            extend(data_.length / 2);
        }
        data_[size_++] = b;
    }

    public void insert(byte b, int position)
    {
        if (size_ >= data_.length) {
            extend(data_.length / 2);
        }

        // Shifts the bytes from position onward up by one to open the slot.
        System.arraycopy(data_, position, data_, position + 1, size_ - position);
        data_[position] = b;
        size_++;
    }

    public void setSize(int size) { size_ = size; }

    public int getSize() { return size_; }

    public byte [] toArray()
    { byte [] ba = new byte[size_];
        System.arraycopy(data_, 0, ba, 0, size_);
        return ba; }

    void extend(int delta)
    {
        if (delta > 0) {
            byte [] nb = new byte[data_.length+delta];
            System.arraycopy(data_, 0, nb, 0, data_.length);
            data_ = nb; }
    }

    byte data_[] = new byte[4];
    int size_ = 0;
}
