/*
 * Loads the game's text as a table indexed by line number. The static block reads the language
 * list, splitting each line at its first space into a code and a display name, and then loads the
 * English table. setLanguage swaps in the table of another code, and get looks entries up in it.
 * readLines reads a whole resource into a buffer, decodes it as UTF-8, drops a leading byte-order
 * mark, cuts it at each '\n', trims a trailing '\r' and unescapes every line.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

// the localised string table: /lang/<code>.txt, line N = string N ("\n" in a line is a line break)
public class Strings {

    public static int languageCount;

    // the names of the languages of /lang/languages.txt ("code Name" per line)
    public static String[] languageNames;

    private static String[] languageCodes;

    private static String[] table;

    static {
        String[] lines = readLines("/lang/languages.txt");
        languageCount = lines.length;
        languageNames = new String[languageCount];
        languageCodes = new String[languageCount];

        for (int i = 0; i < languageCount; ++i) {
            int space = lines[i].indexOf(' ');
            // A line with no space uses the whole line as both code and name, so "en English"
            // gives code "en", while "en" alone gives "en" twice.
            languageCodes[i] = space < 0 ? lines[i] : lines[i].substring(0, space);
            languageNames[i] = space < 0 ? lines[i] : lines[i].substring(space + 1);
        }

        table = readLines("/lang/en.txt");
    }

    public static final String get(int id) {
        // Returning "" also covers an empty table, which happens when the language file could not
        // be read.
        if (id < 0 || id >= table.length) return "";

        return table[id];
    }

    public static final String getPlatformLocale() {
        return System.getProperty("microedition.locale");
    }

    /**
     * Precondition: index is below languageCount, because nothing here checks the bound.
     */
    public static final void setLanguage(int index) {
        table = readLines("/lang/" + languageCodes[index] + ".txt");
    }

    // the lines of a UTF-8 text file, with "\n" turned into line breaks; none if it is missing
    private static String[] readLines(String path) {
        Vector lines = new Vector();

        try {
            InputStream in = Strings.class.getResourceAsStream(path);

            if (in != null) {
                byte[] buf = new byte[4096];
                int len = 0;
                int n;
                // Doubling the buffer as soon as it fills keeps buf.length - len above zero.
                // Otherwise a read of length 0 would return 0 and end the loop before the end of
                // the file.
                while ((n = in.read(buf, len, buf.length - len)) > 0) {
                    len += n;
                    if (len == buf.length) {
                        byte[] bigger = new byte[len * 2];
                        System.arraycopy(buf, 0, bigger, 0, len);
                        buf = bigger;
                    }
                }
                in.close();

                String text = new String(buf, 0, len, "UTF-8");
                int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;

                // A final '\n' adds no empty last entry, because start then equals the length. A
                // blank line in the middle still adds "", which keeps the later ids in step with
                // their line numbers.
                while (start < text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) end = text.length();

                    // Trimming '\r' lets files with CRLF line ends give the same strings as files
                    // with LF.
                    String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                    lines.addElement(unescape(line));
                    start = end + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] ret = new String[lines.size()];
        lines.copyInto(ret);
        return ret;
    }

    private static String unescape(String s) {
        // A backslash followed by 'n' becomes a real newline, so "A\nB" in the file turns into two
        // display lines.
        int i = s.indexOf("\\n");

        if (i < 0) return s;

        StringBuffer sb = new StringBuffer();
        int from = 0;
        while (i >= 0) {
            sb.append(s.substring(from, i)).append('\n');
            from = i + 2;
            i = s.indexOf("\\n", from);
        }
        return sb.append(s.substring(from)).toString();
    }
}
