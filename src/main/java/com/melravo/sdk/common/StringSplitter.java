/*
 * Splits strings with a reusable configuration: create it with of(separator), optionally chain
 * trim() and skipEmpty(), then call split. For example, of(",").trim().skipEmpty().split(" a,
 * ,b,") gives [a, b]: String.split drops the trailing empty piece, trimming turns " " into "", and
 * skipEmpty then removes it.
 */
package com.melravo.sdk.common;

import java.util.LinkedList;
import java.util.List;

public class StringSplitter {
    private String separator;
    private boolean trimEnabled;
    private boolean skipEmptyEnabled;

    private StringSplitter(String separator) {
        this.separator = separator;
    }

    public static StringSplitter of(String separator) {
        return new StringSplitter(separator);
    }

    public StringSplitter trim() {
        this.trimEnabled = true;
        return this;
    }

    public StringSplitter skipEmpty() {
        this.skipEmptyEnabled = true;
        return this;
    }
    public List<String> split(String s) {
        // The separator is a regular expression, so characters such as "|" or "." must be escaped
        // to match literally. A null s throws.
        String[] parts = s.split(this.separator);
        LinkedList<String> result = new LinkedList<>();
        for (String element : parts) {
            if (this.trimEnabled)
                element = element.trim();
            if (!(this.skipEmptyEnabled && Strings.isEmpty(element))) {
                result.add(element);
            }
        }
        return result;
    }
}
