/*
 * Tests the mail-sending program end to end by starting it in a child JVM with a temporary home
 * and install directory, then checking its exit code and the file it leaves in the outbound
 * folder. Before each test, setUp builds those folders and a three-line source file.
 * storeInstallDir writes the settings file that the child finds under user.home, and run starts
 * the child and returns its exit code. For the first-run case, FirstRunUser answers the Swing
 * dialogs from a timer, picking the directory that run passes in the chosen.dir property.
 */
package com.priraria.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program in a child JVM, as a user does, since main ends with System.exit. */
public class PMClientSendTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt by setUp for each test; chosen is read at each run call, so a test may change it
     * between runs.
     */
    private File home, install, source;
    private String chosen;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        install = tmp.newFolder("install");
        // The program needs this outbound folder; the test that points at a folder without it
        // expects exit code 6.
        new File(install, "outbound").mkdir();
        source = tmp.newFile("report.txt");
        // There is no newline after the last line, so the expected output shows that the program
        // ends the last line with CRLF anyway.
        Files.writeString(source.toPath(), "line one\nline two\nlast");
        chosen = install.getPath();
    }

    private void storeInstallDir(File dir) throws Exception {
        // Replaces any earlier settings file, so a later call switches the install dir for the
        // runs that follow.
        Files.writeString(new File(home, ".pmclientsend").toPath(), "SecureMailInstallDir=" + dir + "\n");
    }

    private int run(Class<?> mainClass, String... args) throws Exception {
        // The classpath is relative, so tests must run from the project root; user.home sends the
        // child's settings lookup to the temporary home.
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
                "-Duser.home=" + home, "-Dchosen.dir=" + chosen, mainClass.getName());
        pb.command().addAll(List.of(args));
        // Output goes to a new file rather than a pipe, so a chatty child cannot block on a full
        // buffer.
        Process p = pb.redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills a hung child before the assertion fails; exitValue is reached only once the
        // process has ended.
        p.destroyForcibly();
        assertTrue("program did not end", ended);
        return p.exitValue();
    }

    private File sent() {
        return new File(install, "outbound/report.txt");
    }

    @Test
    public void sendsFileWithRecipientLineAndCrlf() throws Exception {
        storeInstallDir(install);
        assertEquals(0, run(PMClientSend.class, "bob@priraria.net", source.getPath()));
        // The recipient header comes first, each LF becomes CRLF, and the file keeps the source's
        // name.
        assertEquals("MsgRecipient=bob@priraria.net\r\nline one\r\nline two\r\nlast\r\n",
                Files.readString(sent().toPath()));
    }

    @Test
    public void eachRefusalHasItsExitCode() throws Exception {
        storeInstallDir(install);
        // Codes: 1 with no source argument, 2 for a recipient outside priraria.net, 3 for a
        // missing source, 4 when the outbound file already exists, and the file stays unchanged.
        assertEquals(1, run(PMClientSend.class, "bob@priraria.net"));
        assertEquals(2, run(PMClientSend.class, "bob@example.com", source.getPath()));
        assertEquals(3, run(PMClientSend.class, "bob@priraria.net", source.getPath() + ".missing"));
        Files.writeString(sent().toPath(), "waiting");
        assertEquals(4, run(PMClientSend.class, "bob@priraria.net", source.getPath()));
        assertEquals("waiting", Files.readString(sent().toPath()));
        storeInstallDir(tmp.newFolder("no-outbound"));
        assertEquals(6, run(PMClientSend.class, "bob@priraria.net", source.getPath()));
    }

    @Test
    public void firstRunAsksForInstallDirSavesItAndSends() throws Exception {
        // An empty dir makes FirstRunUser cancel the chooser, which should end with code 5 and
        // leave nothing saved or sent.
        chosen = "";
        assertEquals(5, run(FirstRunUser.class, "bob@priraria.net", source.getPath()));
        assertFalse(new File(home, ".pmclientsend").exists() || sent().exists());
        chosen = install.getPath();
        assertEquals(0, run(FirstRunUser.class, "bob@priraria.net", source.getPath()));
        String saved = Files.readString(new File(home, ".pmclientsend").toPath());
        // The saved file holds a comment header, a blank line and the absolute path; Pattern.quote
        // keeps path characters such as backslashes literal.
        assertTrue(saved, saved.matches("# Saved config file at .+\n\nSecureMailInstallDir="
                + Pattern.quote(install.getAbsolutePath()) + "\n"));
        assertTrue(sent().exists());
    }

    /**
     * Starts PMClientSend.main on a real display and answers its dialogs with the dir in
     * chosen.dir, or cancels the chooser when it is empty.
     */
    public static class FirstRunUser {
        /**
         * The Swing Timer repeats every 200 ms on the event thread and checks every showing window
         * for a chooser or an option pane.
         */
        public static void main(String[] args) {
            String dir = System.getProperty("chosen.dir");
            new Timer(200, e -> {
                for (Window w : Window.getWindows()) {
                    if (!w.isShowing()) continue;
                    JFileChooser chooser = find(w, JFileChooser.class);
                    if (chooser != null && dir.isEmpty()) {
                        chooser.cancelSelection();
                    } else if (chooser != null) {
                        chooser.setSelectedFile(new File(dir));
                        chooser.approveSelection();
                    } else if (find(w, JOptionPane.class) != null) {
                        // Clicks the first button found depth-first in the pane to dismiss the
                        // message.
                        find(w, JButton.class).doClick();
                    }
                }
            }).start();
            // main runs on this thread; its System.exit also stops the timer.
            PMClientSend.main(args);
        }

        /**
         * Searches depth-first and returns the first matching descendant of c, or null if there is
         * none; c itself is not checked.
         */
        private static <T> T find(Container c, Class<T> type) {
            for (Component child : c.getComponents()) {
                if (type.isInstance(child)) return type.cast(child);
                T inner = child instanceof Container ? find((Container) child, type) : null;
                if (inner != null) return inner;
            }
            return null;
        }
    }
}
