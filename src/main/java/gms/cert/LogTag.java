package gms.cert;

import androidx.annotation.RecentlyNonNull;

/**
 * Checked Android log tag.
 *
 */
public final class LogTag {

    /**
     * A 24-character tag fails the length check in the constructor.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * @param tag Log tag to create. It may have at most 23 characters.
     */
    public LogTag(@RecentlyNonNull final String tag) {
        this(tag, null);
    }

    /**
     * @param tag Log tag to create. It may have at most 23 characters.
     * @param prefix Not used.
     */
    public LogTag(@RecentlyNonNull final String tag, final String prefix) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(tag, "log tag cannot be null");
        // The tag is only checked; the object keeps no state.
        com.google.android.gms.common.internal.Preconditions.checkArgument(tag.length() <= MAX_LOG_TAG_LENGTH,
                "tag \"%s\" is longer than the %d character maximum",
                tag, Integer.valueOf(MAX_LOG_TAG_LENGTH));
    }
}
