package obnotor.util;

/**
 * Handed in by the calling program to record the activity of the checker and its dictionaries.
 */
public interface Logger
{
    /**
     * A single method, so a lambda can serve, as DictionaryManagerTest shows.
     */
    void log(String msg);
}
