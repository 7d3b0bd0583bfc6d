/*
 * Reads a binary trie dictionary through a DataReader. setReader checks the magic bytes and
 * version, then reads the control block offset and the compound minimum; load reads the root node,
 * the character data (through the superclass) and the shared-suffix table. step and KEnum walk
 * node records, and both decode child pointers the same way. A leaf child leaves its word flags in
 * curNodeFlags_, which getFlags reads back when given node 0. Every method shares the reader's
 * position and seeks before it reads.
 */
package obnotor.engine;

import obnotor.util.DataReader;

import java.io.IOException;

public class CompiledTLex extends TLex
{
	static final int HEADER_SIZE = 256;

	public CompiledTLex(Object location)
	{
		super(location);
	}

	public CompiledTLex setReader(DataReader reader)
		throws IOException, SpellException
	{
		reader_ = reader;
		// A null reader clears reader_ and returns null without reading a header.
		if (reader_ == null)
			return null;
		for (int i = 0; i < MAGIC.length; ++i)
		{
			if (reader.getByte() != MAGIC[i])
				throw new SpellException("bad magic number");
		}
		int major = reader.getByte();
		int minor = reader.getByte();
		// Versions compare as major*100+minor, so a file at 1.2 (102) is accepted against 1.3
		// (103), while 2.0 (200) is rejected.
		if (major*100+minor > MAJOR_VERSION*100+MINOR_VERSION)
			throw new SpellException("version "+major+"."+minor+" not supported");
		int controlBlock = reader.getInt();
		compoundMin_ = reader.getInt();
		load(controlBlock);
		return this;
	}

	int getCompoundMin()
	{
		return compoundMin_;
	}

	/**
	 * Returns the child offset for ch, -1 when ch is not among the node's sorted child characters,
	 * or 0 for a leaf, whose flags are then held in curNodeFlags_.
	 */
	int step(int node, byte ch)
	{
		if (node <= 0)
			throw new RuntimeException("bad node "+node);
		stepCnt_++;
		reader_.seek(node);
		byte kidCnt = reader_.getByte();
		int kidRank = reader_.sortedArrayFind(ch, kidCnt);
		if (kidRank < 0)
			return -1;
		byte flags = reader_.getByte();
		// The low two bits of the flags byte give the child pointer width, from 1 to 4 bytes.
		int ptrSize = (flags&0x03)+1;
		reader_.skip(kidRank*ptrSize);
		int kid = reader_.getInt(ptrSize);
		// A kid is either a relative node offset, an index into the shared suffixes,
		// or a leaf carrying the word flags.
		if ((kid&FAKE_CHILD) == 0)
			return node-(kid>>1);
		if ((kid&SHARED_CHILD) != 0)
			return sharedSuffixes_[kid>>2];
		curNodeFlags_ = kid>>2;
		return 0;
	}

	int getFlags(int node)
	{
		if (node < 0)
			return -1;
		int flags;
		if (node > 0)
		{
			reader_.seek(node);
			int cnt = reader_.getByte();
			if (cnt > 0)
				reader_.skip(cnt);
			flags = reader_.getByte();
			// The shift drops the two pointer-width bits and keeps the word flags.
			flags >>= 2;
		}
		else
			flags = curNodeFlags_;
		return actualWord(flags) ? flags : -1;
	}

	TLex.KEnum newKEnum(int node)
	{
		return new KEnum(node);
	}

	/**
	 * Copies a node's child characters and pointers when it is built; next must be called before
	 * each getCurrentNode or getCurrentChar.
	 */
	class KEnum implements TLex.KEnum
	{
		int node_;
		int kidCnt_;
		int kidPtr_;
		byte[] chars_;
		int[] kids_;

		public KEnum(int node)
		{
			node_ = node;
			reader_.seek(node);
			kidCnt_ = reader_.getByte();
			chars_ = reader_.getBytes(kidCnt_);
			int byteSize = (reader_.getByte()&0x03)+1;
			kids_ = reader_.getIntArray(kidCnt_, byteSize);
			kidPtr_ = -1;
		}

		public boolean next()
		{
			return ++kidPtr_ < kidCnt_;
		}

		public int getCurrentNode()
		{
			int kid = kids_[kidPtr_];
			if ((kid&FAKE_CHILD) == 0)
				return node_-(kid>>1);
			if ((kid&SHARED_CHILD) != 0)
				return sharedSuffixes_[kid>>2];
			curNodeFlags_ = kid>>2;
			return 0;
		}

		public byte getCurrentChar()
		{
			return chars_[kidPtr_];
		}

	}

	/**
	 * The control block holds three ints: the root node, the character data offset and the
	 * shared-suffix table offset.
	 */
	void load(int controlOffset)
		throws IOException, SpellException
	{
		reader_.seek(controlOffset);
		rootNode_ = reader_.getInt();
		int charsOffset = reader_.getInt();
		int sharedSuffixesOffset = reader_.getInt();
		reader_.seek(charsOffset);
		super.load(reader_);
		reader_.seek(sharedSuffixesOffset);
		int sharedCount = reader_.getInt();
		sharedSuffixes_ = new int[sharedCount];
		for (int i = 0; i < sharedCount; ++i)
			sharedSuffixes_[i] = reader_.getInt(4);
	}

	static final int FAKE_CHILD = 1;

	static final byte[] MAGIC = {(byte) 0xA0, (byte) 'A', (byte) 'Z', (byte) 'c', (byte) 'h', (byte) 'e', (byte) 'c', (byte) 'k'};
	static final byte MAJOR_VERSION = 1;
	static final byte MINOR_VERSION = 3;
	static final int SHARED_CHILD = 2;
	DataReader reader_;
	int compoundMin_ = 0;
	int curNodeFlags_;
	int[] sharedSuffixes_;
}
