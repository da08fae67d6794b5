/*
 * Stand-in for the material-dialogs library (its AAR needs support libraries that aren't served):
 * the dialog theme that the project names.
 */
package com.afollestad.materialdialogs;

public enum Theme {
    DARK
}
