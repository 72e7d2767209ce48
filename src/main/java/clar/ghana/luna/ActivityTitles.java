/*
 * Looks up a screen's title through its position in the activity_000_classes string array, and
 * falls back to the app's label for a position outside that array.
 */
package clar.ghana.luna;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the title of the activity at the given index of activity_000_classes, taken from its
     * string "<class>_activity_title". An index outside the list gives the app's label.
     */
    public static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        // Any index is outside an empty array, so an empty array always gives the app's label.
        if (index < 0 || index >= classNames.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        // The class name is used as it stands, so for an entry "Home" the string looked up is
        // "Home_activity_title".
        int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());

        return context.getString(titleId);
    }
}
