package com.motorola.tasks.rrule;

/**
 * DateException represents a check-format exception.
 */
public class DateException extends Exception {

    /*
     * Constructor
     */

    public DateException(String s) {
        // Passes the text to Exception, so getMessage returns it.
        super(s);
    }
}
