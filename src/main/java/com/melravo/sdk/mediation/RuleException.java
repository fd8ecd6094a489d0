/*
 * Checked exception for rule failures, whose message is the given text, a space, then the rule.
 */
package com.melravo.sdk.mediation;

@SuppressWarnings("HardCodedStringLiteral")
class RuleException extends Exception {
    RuleException(String message, String rule) {
        super(message + " " + rule);
    }

    RuleException(String message, String rule, Throwable throwable) {
        super(message + " " + rule, throwable);
    }
}
