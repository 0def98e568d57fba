/*
 * Provides an initialize hook that accepts a Context and does nothing.
 */
package app.ui;

import android.content.Context;

public class EmptyInitializer {

    public static void initialize(Context context) {
    }

}
