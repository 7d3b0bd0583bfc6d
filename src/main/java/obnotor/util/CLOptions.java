/*
 * Walks a command-line array with one cursor. Each test method consumes the current argument only
 * when it equals the given form, so callers try their options in a loop until more() returns
 * false. withArg also consumes the value that follows the form into lastArg, which getArg or
 * getIntArg read back; running out of arguments prints the usage text and exits with status 1.
 */
package obnotor.util;

public class CLOptions
{
    public CLOptions(String[] args, String usage)
    {
        this.args = args;
        this.usage = usage;
    }

    public boolean more()
    { return argp < args.length; }

    public String next()
    {
        if (argp >= args.length)
            usage();
        return args[argp++];
    }

    public boolean withoutArg(String form)
    {
        if (argp < args.length && args[argp].equals(form)) {
            argp++;
            return true;
        }
        return false;
    }

    public boolean withArg(String form)
    {
        if (argp < args.length && args[argp].equals(form)) {
            if (++argp >= args.length) {
                System.err.println("*** option "+form+" requires an argument");
                usage();
            }
            lastArg = args[argp++];
            return true;
        }
        return false;
    }

    public boolean stickyArg(String form)
    {
        return false;
    }

    public String getArg()
    { return lastArg; }

    /**
     * Throws NumberFormatException when the last value is not a decimal integer.
     */
    public int getIntArg()
    { return Integer.parseInt(lastArg); }

    public void usage()
    {
        System.err.print("usage: ");
        if (usage != null)
            System.err.println(usage);
        else
            System.err.println("?");
        System.exit(1);
    }

    String args[];

    int argp = 0;
    String lastArg;
    String usage;
}
