package gms.cert;

import androidx.annotation.RecentlyNonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for equality, hashing and building {@code toString} output.
 */
public final class ObjectUtils {

    /**
     * Null-safe. Two nulls are equal, null against non-null is false, and otherwise a.equals(b)
     * decides.
     */
    public static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Order matters: hash(a, b) and hash(b, a) generally differ.
     */
    public static int hash(@RecentlyNonNull Object... objects) {
        return Arrays.hashCode(objects);
    }

    @RecentlyNonNull
    public static ToStringHelper toStringHelper(@RecentlyNonNull Object obj) {
        return new ToStringHelper(obj, null);
    }

    /**
     * Helper class to simplify the generation of {@link Object}'s toString
     * method where fields of the object are represented as name/value pairs.
     */
    public static final class ToStringHelper {
        private final Object object;
        private final List<String> fields;

        ToStringHelper(Object object, ConstructorMarker marker) {
            com.google.android.gms.common.internal.Preconditions.checkNotNull(object);
            this.object = object;
            this.fields = new ArrayList<String>();
        }

        /**
         * Appends the name/value pair to this instance. The 'value' is converted to a {@link String}
         * representation with {@link String#valueOf(Object)}.
         *
         * @param name Name of the field.
         * @param value Value of the field.
         */
        @RecentlyNonNull
        public ToStringHelper addField(@RecentlyNonNull String name, Object value) {
            com.google.android.gms.common.internal.Preconditions.checkNotNull(name);
            String stringValue = String.valueOf(value);
            // Each entry is stored as "name=value", and a null value becomes "null". The builder
            // is sized to the exact length.
            fields.add(new StringBuilder(name.length() + 1 + stringValue.length())
                    .append(name).append("=").append(stringValue).toString());
            return this;
        }

        @Override
        @RecentlyNonNull
        public String toString() {
            // Gives output such as "Point{x=1, y=2}", or "Point{}" with no fields.
            StringBuilder helper = new StringBuilder(100)
                    .append(this.object.getClass().getSimpleName())
                    .append('{');

            int size = this.fields.size();
            for (int i = 0; i < size; i++) {
                helper.append(this.fields.get(i));
                // The separator goes only between entries, never after the last one.
                if (i < size - 1) {
                    helper.append(", ");
                }
            }
            return helper.append('}').toString();
        }
    }
}
