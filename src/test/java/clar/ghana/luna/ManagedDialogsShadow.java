/*
 * Sends Activity's showDialog, dismissDialog and removeDialog past ShadowActivity's own handling
 * and into the framework methods. Each @Implementation forwards through a reflector over
 * ActivityDialogs, so the shadow's replacements are never used.
 */
package clar.ghana.luna;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Android's own Activity code run the managed dialogs under Robolectric, as on a device: onPrepareDialog on every
 * showDialog, a dismiss in removeDialog and in onDestroy, and the dialogs saved and restored across a recreate.
 * Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
