package com.zalsalin.voice.devicemanagement.utils;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.common.IntegerEnumerable;
import com.zalsalin.voice.devicemanagement.common.ParseException;

/**
 * Helper methods for modules packaged to assist in working with Android's event extras.
 */
public final class ExtraUtils {
    /**
     * Holds static helpers only.
     */
    private ExtraUtils() {
        // Prevent instantiation
    }

    /**
     * Gets {@code extras} from {@code intent}.
     *
     * @param intent     Holder of the extras.
     * @param extrasName Key for extras value.
     * @param enumClass  The Class of enums to restrict the presence of.
     * @return The enum represented by the value.
     * @throws ParseException When the value is not be found.
     */
    @NonNull
    public static <T extends Enum<T> & IntegerEnumerable> T getIntEnumExtras(@NonNull Intent intent,
                                                                                             @NonNull String extrasName, Class<T> enumClass) throws ParseException {
        // Presence is checked first because getIntExtra alone cannot tell a missing key from a
        // stored value equal to its fallback.
        if (!intent.hasExtra(extrasName)) {
            throw new ParseException("");
        }

        // -999 is used only when the key exists but holds no int. It then goes through the lookup
        // like any other id.
        final int extras = intent.getIntExtra(extrasName, -999);

        // An id with no constant in enumClass throws just as a missing key does.
        T type = IntegerEnumerable.findById(extras, enumClass, null);
        if (type == null) {
            throw new ParseException("");
        }

        return type;
    }

    /**
     * Gets {@code extras} from {@code intent}.
     *
     * @param intent       Holder of the extras.
     * @param extrasName   Key for extras value.
     * @param enumClass    The Class of enums to restrict the presence of.
     * @param defaultValue The default enum substituted in case of not being found.
     * @return The enum represented by the value, or defaultValue.
     */
    @NonNull
    public static <T extends Enum<T> & IntegerEnumerable> T getIntEnumExtras(@NonNull Intent intent,
                                                                                             @NonNull String extrasName, Class<T> enumClass, T defaultValue) {
        // This is the lenient variant: a missing key and an unknown id both yield defaultValue.
        if (!intent.hasExtra(extrasName)) {
            return defaultValue;
        }

        final int extras = intent.getIntExtra(extrasName, -999);

        T type = IntegerEnumerable.findById(extras, enumClass, null);
        if (type == null) {
            return defaultValue;
        }

        return type;
    }

    @Nullable
    public static <T> T getParcelableExtras(@NonNull Intent intent, @NonNull String extrasName) throws ParseException {
        // Only a missing key throws. The cast is unchecked, so a wrong T shows up as a
        // ClassCastException where the caller assigns the result.
        if (!intent.hasExtra(extrasName)) {
            throw new ParseException("");
        }
        // noinspection Unchecked
        return (T) intent.getParcelableExtra(extrasName);
    }
}
