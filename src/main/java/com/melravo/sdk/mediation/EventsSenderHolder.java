/*
 * Holds one process-wide EventsSender; getSender returns null until one is set.
 */
package com.melravo.sdk.mediation;

public class EventsSenderHolder {

    public static EventsSender sender;

    public static void setSender(EventsSender sender) {
        EventsSenderHolder.sender = sender;
    }

    public static  EventsSender getSender() {
        return sender;
    }
}
