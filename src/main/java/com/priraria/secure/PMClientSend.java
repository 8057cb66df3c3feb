/*
 * Copies a text file into the outbound folder under a stored install directory, putting a
 * MsgRecipient= header line first so that a separate spooling process can deliver it. main first
 * loads the settings file from the user's home directory, and if no install directory is stored it
 * asks for one through a directory chooser and saves it. Only after that does it check the two
 * command-line arguments, build the destination as install dir + outbound + the source's own file
 * name, and copy the file line by line. Each failure path ends the JVM with a non-zero exit code
 * of its own.
 */
package com.priraria.secure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Standalone utility to export a file to another Priraria client's
 * outbound directory, so the Priraria spooler service can do all
 * the processing for us.
 *
 * 1. Our job is to add an "MsgRecipient=" line at the top a file
 *    that is presumably about to be emailed to another priraria
 *    client.
 * 2. We write the file to the configured directory so it
 *    can be transferred by the main priraria process.
 */
public class PMClientSend {

    /**
     * Settings live in a file of this name directly under user.home, so each OS user keeps a
     * separate install-directory setting.
     */
    private static String SETTINGS_FILE_NAME = ".pmclientsend";
    private static String INSTALL_DIR_KEY = "SecureMailInstallDir";
    /**
     * Subfolder of the install directory that receives the copy, which keeps the source file's
     * name unchanged.
     */
    private static String OUTBOUND_DIR_NAME = "outbound";
    /**
     * Recipient addresses must end with "@" plus this domain, or the program exits with code 2.
     */
    private static String RECIPIENT_DOMAIN = "priraria.net";

    public static void main(String args[]) {

        SettingsFile settingsFile = new SettingsFile(
                System.getProperty("user.home") + File.separator
                        + SETTINGS_FILE_NAME);

        // A missing or empty settings file is not fatal: load throws, the message is printed, and
        // the null lookup below starts the first-run prompt.
        try {
            settingsFile.load();
            System.err.println("Loaded " + settingsFile.getFileName());
        } catch ( Exception e ) {
            System.err.println("Config file not found, going to ask user to generate one");
        }

        // get the mail folder
        String installDir = (String)settingsFile.get( INSTALL_DIR_KEY );
        if ( installDir == null ) {
            JOptionPane.showMessageDialog(null,
                    "It looks as if this is the first time you have run the report "
                    + "spooler.\nPlease supply the Priraria.Net installation Directory",
                    "Settings not found",
                    JOptionPane.INFORMATION_MESSAGE);
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if ( chooser.showDialog(null, "Choose" ) != JFileChooser.APPROVE_OPTION ) {
                System.err.println("No installation directory chosen");
                System.exit(5);
            }
            installDir = chooser.getSelectedFile().getAbsolutePath();
            // The chosen absolute path is written back with a dated header comment so that later
            // runs skip this prompt; a failed save only shows an error dialog, and this run goes
            // on with the chosen directory.
            settingsFile.put( INSTALL_DIR_KEY, installDir );
            try {
                settingsFile.save("Saved config file at " + new Date());
            } catch ( Exception e ) {
                JOptionPane.showMessageDialog(null,
                        "Error saving config file",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // make sure directory name ends with a separator
        if ( ! installDir.endsWith(File.separator) ) installDir += File.separator;

        String recipient = null;
        String fileSource = null;

        // Arguments are checked only after the settings step, so a first run with bad arguments
        // still asks for and saves the directory before exiting with code 1.
        if ( args.length != 2 ) {
            System.err.println("Usage: PMClientSend <address> <filename>");
            System.exit(1);
        } else {
            recipient = args[0];
            fileSource = args[1];
        }

        File source = new File(fileSource);
        // Example: install dir /opt/pm/ and argument reports/a.txt give /opt/pm/outbound/a.txt.
        // The source's folder is dropped, so two sources with the same file name map to one
        // destination, and the second is refused by the exists check below.
        File dest = new File( installDir + OUTBOUND_DIR_NAME + File.separator
                + source.getName() );

        // some checks on the arguments
        if ( ! recipient.endsWith( "@" + RECIPIENT_DOMAIN ) ) {
            System.err.println("This utility can only be used to send emails to Priraria.net clients");
            System.exit(2);
        }
        if ( ! source.canRead() ) {
            System.err.println("Cannot read " + source.getAbsolutePath());
            System.exit(3);
        }
        // Refusing an existing destination stops FileWriter from overwriting a file that is still
        // waiting in the outbound folder.
        if ( dest.exists() ) {
            System.err.println("File already exists in sending directory!");
            System.exit(4);
        }

        BufferedReader  input = null;
        FileWriter output = null;

        // now we're set up
        // let's copy the file
        try {
            input = new BufferedReader( new FileReader(source) );
            output = new FileWriter( dest );
            String s = null;
            // write recipient first
            output.write("MsgRecipient=" + recipient + "\r\n");
            // write the rest of the file
            while( ( s = input.readLine() ) != null ) {
                // readLine strips each line's terminator, so every line is rewritten with CRLF
                // whatever the source used, and a last line without a terminator still gains one.
                output.write( s + "\r\n" );
            }
            input.close();
            output.close();
        } catch ( IOException e ) {
            e.printStackTrace();
            System.err.println("I/O Error while writing file");
            System.exit(6);
        }

        System.exit(0);
    }

}
