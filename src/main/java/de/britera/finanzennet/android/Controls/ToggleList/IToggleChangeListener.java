/*
 * Callback that ToggleList uses to report which button has just become active.
 */
package de.britera.finanzennet.android.Controls.ToggleList;

public interface IToggleChangeListener {

    public void activeChanged(ToggleButton sender);
}
