/*
 * Declares an activity with no members of its own beyond MainActivity.
 */
package de.britera.finanzennet.android;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;

public class FavoritesActivity extends MainActivity {
}
