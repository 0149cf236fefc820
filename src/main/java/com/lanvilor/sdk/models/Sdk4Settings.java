/*
 * Wraps an array of named settings, each a name with a string-to-string property map, and compares
 * them by value.
 */
package com.lanvilor.sdk.models;

import com.lanvilor.sdk.utils.Utils;

import java.util.Arrays;
import java.util.Map;

public class Sdk4Settings extends Sdk4Object {
    public ApplicationSetting[] versions;

    /**
     * A null array and an empty one both count as empty, and count returns 0 for either.
     */
    public boolean isEmpty() {
        return versions == null || versions.length == 0;
    }

    public int count() {
        return versions == null ? 0 : versions.length;
    }

    /**
     * Returns null only when versions is null; otherwise the index must lie from 0 to count()-1,
     * or array access throws.
     */
    public ApplicationSetting get(int index) {
        return versions == null ? null : versions[index];
    }

    @Override
    public boolean equals(final Object o) {
        // Elements are compared in order through ApplicationSetting.equals, so the same settings
        // in a different order are unequal.
        return this == o
                || o != null
                && getClass() == o.getClass()
                && Arrays.equals(versions, ((Sdk4Settings) o).versions);

    }

    @Override
    public int hashCode() {
        return versions != null ? Arrays.hashCode(versions) : 0;
    }

    public static class ApplicationSetting {
        public String name;
        public Map<String, String> properties;

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            final ApplicationSetting that = (ApplicationSetting) o;
            return  Utils.isEquals(this.name, that.name) && Utils.isEquals(this.properties, that.properties);
        }

        @Override
        public int hashCode() {
            return Utils.hashCode(name, properties);
        }
    }
}
