/*
 * Checks textual targeting rules against request parameters and joins the results with AND.
 * matchesAll trims each rule and hands it to matchesRule. matchesRule handles either an "in" list
 * or a property, operator, value triple. Parse and evaluation errors become RuleException, which
 * is rethrown unchecked through sneakyThrow.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
class RuleEvaluator {

    private static RuleEvaluator instance = new RuleEvaluator();

    public static RuleEvaluator getInstance() {
        return instance;
    }

    RuleEvaluator() {

    }

    /**
     * An empty list returns true. After the first failing rule, the !evaluate test short-circuits,
     * so later rules are never passed to matchesRule and cannot throw.
     */
    boolean matchesAll(RequestParams.ParamMap params, List<String> rules) {
        boolean evaluate = true;
        for (String rule : rules) {
            if (!evaluate || !matchesRule(params, rule.trim()))
                evaluate = false;
            else
                evaluate = true;
        }
        return evaluate;
    }

    private boolean matchesRule(RequestParams.ParamMap params, String rule) {
        try {
            if (rule.trim().isEmpty())
                return true;

            String[] tokens = rule.split("\\ +");
            if (tokens.length >= 3) {
                //enum match where "in"
                if (tokens[1].trim().equals("in")) {
                    String paramValue = (String) params.get(tokens[0].trim());
                    if (paramValue == null) {
                        return false;
                    }
                    // For "country in ['US', 'CA']", the +4 skips " in " and leaves "['US',
                    // 'CA']". Removing quotes, brackets and spaces gives "US,CA", which splits
                    // into [US, CA]. Matching is exact and case-sensitive.
                    String values = rule.substring(rule.indexOf(" in") + 4).trim();
                    // remove `'`, `[`, `]`, and space chars
                    values = values.replaceAll("'|\\[|\\]|\\ ", "").trim();
                    if (Arrays.asList(values.split(",")).contains(paramValue)) {
                        return true;
                    }
                    return false;
                }
            }

            // The property runs to the first space and the operator to the second. The value is
            // the whole remainder, so it may contain spaces.
            int pos1 = rule.indexOf(" ");
            if (pos1 == -1) throw new RuleException("Expecting <property> <operator> <value>", rule);

            String property = rule.substring(0, pos1);
            int pos2 = rule.indexOf(" ", pos1 + 1);
            if (pos2 == -1) throw new RuleException("Expecting <property> <operator> <value>", rule);

            String operator = rule.substring(pos1 + 1, pos2);

            // A missing key counts as a non-match, not an error.
            if (!params.containsKey(property)) {
                Logger.logError("Property not found: " + property + " returning false.");
                return false;
            }
            Object paramValue = params.get(property);
            String ruleValue = rule.substring(pos2 + 1);

            try {
                boolean evaluate = true;
                switch (operator) {
                    // This compares in string order, not numeric order: "10" > "9" is false
                    // because '1' sorts before '9'.
                    case ">":
                        if (((String) paramValue).compareTo(ruleValue) <= 0)
                            evaluate = false;
                        break;
                    case "<":
                        if (((String) paramValue).compareTo(ruleValue) >= 0)
                            evaluate = false;
                        break;
                    // Both sides are parsed as doubles from their text, so "10" gt "9" is true.
                    case "gt":
                        if (!(Double.valueOf(paramValue.toString()) > Double.valueOf(ruleValue)))
                            evaluate = false;
                        break;
                    case "lt":
                        evaluate = Double.valueOf(paramValue.toString()) < Double.valueOf(ruleValue);
                        break;
                    case "eq":
                        evaluate = Double.valueOf(paramValue.toString()).equals(Double.valueOf(ruleValue));
                        break;
                    case "==":
                        // Boolean.valueOf gives true only for "true", ignoring case. Non-Boolean
                        // values need exact string equality.
                        if (paramValue instanceof Boolean) {
                            if (!(((Boolean) paramValue) == Boolean.valueOf(ruleValue)))
                                evaluate = false;
                        } else if (((String) paramValue).compareTo(ruleValue) != 0)
                            evaluate = false;
                        break;
                    default:
                        throw new RuleException("Unknown operator: " + operator, rule);
                }
                return evaluate;

            } catch (Throwable throwable) {
                throw new RuleException("Error evaluating: ", rule, throwable);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows the checked RuleException without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast is unchecked, so nothing is tested at run time. The
        // RuntimeException return type lets the caller write throw so the compiler sees the path
        // end.
        throw (T) thrown;
    }
}
