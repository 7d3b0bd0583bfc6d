package obnotor.util;

/**
 * The characters the checker reads, as StringCharSeq and StringBufferCharSeq hold them.
 */
public interface CharSequence
{
    /**
     * Shares its name with java.lang.CharSequence; other packages must name it in full, as
     * TextSource does.
     */
    char charAt(int pos);

    int length();
}
