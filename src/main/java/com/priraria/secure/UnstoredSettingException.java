/*
 * Checked exception whose message always begins "This SettingsFile does not contain " followed by
 * the given text.
 */
package com.priraria.secure;

public class UnstoredSettingException extends Exception {

    public UnstoredSettingException() {
        this("<null>");
    } // ()

    public UnstoredSettingException(String s) {
        super("This SettingsFile does not contain " + s);
    } // (String)


} // class
