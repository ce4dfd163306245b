/*
 * Parses the RRULE body once at construction and keeps a parse failure in error instead of
 * throwing. The other three strings are never read, so callers may pass anything for them.
 */
package com.motorola.tasks.rrule;

/**
 * The rule to expand, parsed from an RRULE body. RDATE, EXRULE and EXDATE are not used; callers
 * pass null for them.
 */
public class RecurrenceSet {

    // Read by RecurrenceProcessor.expand, which throws error when the rule could not be read.
    final EventRecurrence rule = new EventRecurrence();
    DateException error;

    public RecurrenceSet(String rrule, String rdate, String exrule, String exdate) {
        try {
            rule.parse(rrule);
        }
        catch (DateException e) {
            error = e;
        }
    }
}
