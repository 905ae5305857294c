/*
 * Checked exception carrying only a message, thrown when headset plug input cannot be parsed.
 */
package com.zalsalin.voice.devicemanagement.common;

public
class ParseException extends Exception {

    public
    ParseException(String message) {
        super(message);
    }
}
