/*
 * Package-private, so only mediation classes can read the condition strings.
 */
package com.melravo.sdk.mediation;

import java.util.List;

/**
 * Something that applies only when all its conditions match the request params.
 */
interface Conditional {
    List<String> getConditions();
}
