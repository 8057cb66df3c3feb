/*
 * Keeps string settings in a Hashtable that is filled from, and written back to, one text file of
 * key=value lines, where lines beginning with # are comments. load merges the file's entries into
 * the table, and save rewrites the whole file from the table after a comment header. checkSettings
 * verifies that named keys hold non-empty values, and dumpSettings renders the entries for display
 * with proxy credentials masked. The path is fixed at construction and shared by load, save and
 * getFileName.
 */
package com.priraria.secure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/*
Load and store settings stored in a text file. The program using
them can check that a list of required settings is available.
*/

/** Maintains and loads setting data from a file */
public class SettingsFile extends Hashtable {

    /**
     * Path given to the constructor; the file need not exist until load or save touches it.
     */
    private File file; // File object needed for this pseudo hashtable

    /** The init character indicating a comment line. */
    private static final String COMMENT_PREFIX = "#";

    /** String seperating key and value pairs */
    private static final String KEY_VALUE_SEPARATOR = "=";

    /** Constructor */
    public SettingsFile(String path) {
        this.file = new File(path);
    }

    /** Load the settings from file */
    public void load() throws UnstoredSettingException, IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        int loc = 0;
        String key = null, value = null;

        try {
            while ((line = reader.readLine()) != null) {
                // skip comments and lines without a key
                if (line.indexOf(COMMENT_PREFIX) == 0) continue;
                // A line with no separator, or with one at index 0 (an empty key), is dropped.
                if (line.indexOf(KEY_VALUE_SEPARATOR) > 0) {
                    // The line is split at the first =, so later = signs belong to the value:
                    // a=b=c stores key a with value b=c. Nothing is trimmed, so "a = b" stores key
                    // "a " and value " b".
                    loc = line.indexOf(KEY_VALUE_SEPARATOR);

                    try {
                        key = line.substring(0, loc);
                    } catch (NoSuchElementException e) {
                        key = "";
                    }

                    try {
                        value = line.substring(
                                (loc + KEY_VALUE_SEPARATOR.length()), line.length());
                    } catch (NoSuchElementException e) {
                        value = "";
                    }

                    // put replaces any earlier value, so with a duplicate key the last line wins;
                    // entries already in the table stay unless the file overwrites them.
                    this.put(key, value);
                }
            }
        } finally {
            reader.close();
        }

        // A file with no usable key=value line is reported as an UnstoredSettingException, which
        // is distinct from the IOException raised for a missing file.
        if (this.isEmpty()) {
            throw new UnstoredSettingException("Settings File Empty");
        }
    } // load()


    /** Save the settings in Hashtable to file (Obsoletes file's contents) */
    public void save(String header) throws Exception {
        // FileWriter truncates the file, so anything not in the table, including earlier comments,
        // is lost.
        FileWriter writer = new FileWriter(
                        file
        );

        // write input String to the file as comments, tokens delimited 
        StringTokenizer tokenizer = new StringTokenizer(header, "\n\r");
        // Each piece of the header, split on CR and LF with empty pieces dropped, becomes one "# "
        // comment line; a blank line follows the header.
        while (tokenizer.hasMoreTokens()) {
            writer.write(COMMENT_PREFIX + " " + tokenizer.nextToken() + "\n");
        }
        writer.write("\n");

        // write the Hashtable entries to the file proper
        Enumeration keys = this.keys();
        String k = null, v = null;

        // Entries come out in Hashtable enumeration order rather than file order, and the casts
        // require every key and value to be a String.
        while (keys.hasMoreElements()) {
            k = (String) keys.nextElement();
            v = (String) this.get(k);
            writer.write(k + KEY_VALUE_SEPARATOR + v + "\n");
        }

        writer.close();
    } // save()

    /**
     * A quick and dirty method for checking whether all the required
     * settings are present. This is indicated by the existance of an
     * entry for each setting name and that entry having a length of
     * at least one character.
     */
    public void checkSettings(String requiredList) throws UnstoredSettingException {
        // requiredList is |-separated, for example "a|b|c". Every absent or empty name is
        // collected so that one exception lists them all, for example "b c ".
        StringTokenizer tokenizer = new StringTokenizer(requiredList, "|");
        String fail = new String();
        String check = null;

        while (tokenizer.hasMoreTokens()) {
            check = tokenizer.nextToken();
            if (!(this.containsKey(check) && ((String) this.get(check)).length() >= 1)) {
                fail += (check + " ");
            }
        }

        if (fail.length() > 0) {
            throw new UnstoredSettingException(fail);
        }

    } // checkSettings()

    /**
     * Builds display text with one entry per line, each key padded with spaces to 16 characters
     * and followed by ": " and the value.
     */
    public String dumpSettings() {
        String d = new String();
        Enumeration e = this.keys();
        String key, value;

        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            value = (String) this.get(key);
            while (key.length() < 16) key += " ";
// mask proxy credentials in the dump
if (key.toLowerCase().startsWith("proxyhost")) {
	// For keys starting with proxyhost in any case, everything before the first @ is replaced, so
	// user:pw@host shows as [hidden auth info]@host.
	if (value.indexOf("@") != -1) {
		value = "[hidden auth info]@"+value.substring(value.indexOf("@")+1);
	}
}
// Non-empty proxy user names and passwords are replaced outright, while empty ones are shown
// empty.
if (key.toLowerCase().startsWith("proxyusername")) {
	if (value.length() > 0) value = "[shhhhhh - it's a secret]";
}
if (key.toLowerCase().startsWith("proxypassword")) {
	if (value.length() > 0) value = "[shhhhhh - it's a secret]";
}

            d+=( key + ": " + value + "\n" );
        }

        return d;
    }

    public String getFileName() {
        return this.file.getAbsolutePath();
    }


} // class
