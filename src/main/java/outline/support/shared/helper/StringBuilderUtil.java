package outline.support.shared.helper;

import android.content.Intent;

/**
 * Small builders for strings and intents used across the app.
 */
public final class StringBuilderUtil {
    private StringBuilderUtil() {
    }

    /** A StringBuilder holding first then second, ready to append more. */
    public static StringBuilder newBuilder(String first, String second) {
        // A null first throws; a null second is appended as "null".
        return new StringBuilder(first).append(second);
    }

    /** An intent with the given action carrying one string extra key = value. */
    public static Intent newIntent(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        return intent;
    }
}
