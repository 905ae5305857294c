package com.zalsalin.voice.devicemanagement.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An enum whose constants carry an integer id, such as the platform's constant it mirrors.
 */
public interface IntegerEnumerable {

    int getId();

    /**
     * Returns the constant of {@code enumClass} whose id is {@code id}, or {@code defaultValue}
     * when none has it.
     */
    @Nullable
    static <T extends Enum<T> & IntegerEnumerable> T findById(
            int id, @NonNull Class<T> enumClass, @Nullable T defaultValue) {
        for (T value : enumClass.getEnumConstants()) {
            if (value.getId() == id) {
                return value;
            }
        }
        return defaultValue;
    }
}
