/*
 * Checks SettingsFile, a Map of string settings backed by a file. Each test writes text to a
 * temporary file, builds a SettingsFile on that path, and checks how load parses it, how save and
 * load round-trip, which errors are raised for empty, missing or incomplete settings, and how
 * dumpSettings masks proxy credentials.
 */
package com.priraria.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SettingsFile settingsWith(String text) throws IOException {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), text);
        return new SettingsFile(f.getPath());
    }

    @Test
    public void loadKeepsOnlyKeyValueLinesSplitAtFirstEquals() throws Exception {
        // Trace: "#c=1" is a comment, "noseparator" has no '=', "=nokey" has an empty key, "a=b=c"
        // splits at the first '=', " s = t" keeps its spaces, and the later k=2 wins.
        SettingsFile s = settingsWith("#c=1\nnoseparator\n=nokey\na=b=c\n s = t\nk=1\nk=2\n");
        s.load();
        // Map.equals compares only entries, so the result shows that none of the dropped lines
        // left an entry.
        assertEquals(Map.of("a", "b=c", " s ", " t", "k", "2"), s);
    }

    @Test
    public void saveWritesHeaderAndEntriesThatLoadReadsBack() throws Exception {
        SettingsFile s = settingsWith("");
        s.put("a", "1");
        s.put("b", "x=y");
        // Each header line, split at CRLF, gets a "# " prefix, and a blank line follows before the
        // entries.
        s.save("first\r\nsecond");
        assertTrue(Files.readString(new File(s.getFileName()).toPath()).startsWith("# first\n# second\n\n"));
        SettingsFile back = new SettingsFile(s.getFileName());
        back.load();
        assertEquals(s, back);
    }

    @Test
    public void loadRefusesEmptyAndMissingFiles() throws Exception {
        SettingsFile empty = settingsWith("# only a comment\n");
        // A file holding only comments counts as empty, and the message names Settings File Empty.
        Exception e = assertThrows(UnstoredSettingException.class, empty::load);
        assertEquals("This SettingsFile does not contain Settings File Empty", e.getMessage());
        assertThrows(IOException.class, new SettingsFile(tmp.getRoot() + "/absent")::load);
    }

    @Test
    public void checkSettingsNamesEveryAbsentOrEmptyKey() throws Exception {
        SettingsFile s = settingsWith("");
        s.put("a", "x");
        s.put("b", "");
        // Keys are pipe-separated; b counts as missing because its value is empty, and every
        // missing key is listed with a trailing space.
        Exception e = assertThrows(UnstoredSettingException.class, () -> s.checkSettings("a|b|c"));
        assertEquals("This SettingsFile does not contain b c ", e.getMessage());
        s.checkSettings("a");
    }

    @Test
    public void dumpSettingsMasksProxyCredentials() throws Exception {
        SettingsFile s = settingsWith("");
        // dumpSettings pads each key to 16 columns, hides the user:pw part before '@' in
        // proxyHost, matches PROXYUSERNAME regardless of case, and shows an empty password as
        // empty.
        s.put("proxyHost", "user:pw@host");
        s.put("PROXYUSERNAME", "joe");
        s.put("proxyPassword", "");
        s.put("plain", "v");
        String dump = s.dumpSettings();
        assertTrue(dump, dump.contains("proxyHost       : [hidden auth info]@host\n"));
        assertTrue(dump, dump.contains("PROXYUSERNAME   : [shhhhhh - it's a secret]\n"));
        assertTrue(dump, dump.contains("proxyPassword   : \n"));
        assertTrue(dump, dump.contains("plain           : v\n"));
    }
}
