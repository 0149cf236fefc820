package com.zalnelia;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The host's ContentResolver told apart from the platform's in one rule: the platform's
 * ContentService also tells a change of a uri to the observers of the uris below it (a change of
 * .../library reaches the observer of .../library/tracks), Robolectric's only to the observers of
 * that uri and above. This shadow adds the observers below.
 */
@Implements(ContentResolver.class)
public class ShadowPlatformContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // The usual notification first: the uri's own observers and those above it.
        super.notifyChange(uri, observer, flags);
        // A uri without a path counts as the root, so every path under its authority is told.
        String path = uri.getPath() == null ? "" : uri.getPath();
        for (Object entry : registeredObservers()) {
            Uri observed = (Uri) field(entry, "uri");
            ContentObserver registered = (ContentObserver) field(entry, "observer");
            // The caller's own observer is skipped; the trailing / keeps .../library from reaching
            // .../library2.
            if (registered != observer && uri.getAuthority() != null
                    && uri.getAuthority().equals(observed.getAuthority())
                    && observed.getPath() != null && observed.getPath().startsWith(path + "/")) {
                // selfChange is false, and the changed uri is passed, not the observer's own.
                registered.dispatchChange(false, uri);
            }
        }
    }

    private static List<?> registeredObservers() {
        try {
            // Read by field name; if Robolectric renames it, this throws IllegalStateException.
            Field field = ShadowContentResolver.class.getDeclaredField("contentObservers");
            field.setAccessible(true);
            return (List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object entry, String name) {
        try {
            Field field = entry.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(entry);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
