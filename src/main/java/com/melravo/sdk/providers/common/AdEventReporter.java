/*
 * Prefixes every event with a fixed ad context made of the network and ad-type short ids, ad unit,
 * instance id and version captured at construction. It then appends the caller's key/value pairs
 * and hands the event to the sender held by EventsSenderHolder.
 */
package com.melravo.sdk.providers.common;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.EventsSender;
import com.melravo.sdk.mediation.EventsSenderHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdEventReporter {
    private String adNetworkId, adTypeId, adInstanceId, adUnitId, adVersion;

    public AdEventReporter(AdNetworkType adNetwork, AdType adType, String instanceId, String adUnitId, String adVersion) {
        this.adNetworkId = adNetwork.getShortId();
        this.adTypeId = adType.getShortId();
        this.adInstanceId = instanceId;
        this.adUnitId = adUnitId;
        this.adVersion = adVersion;
    }

    public void sendEvent(String type, Object...data) {
        List<Object> eventData = new ArrayList<>(5);
        // common ad context fields, followed by the caller's key/value pairs
        eventData.addAll(Arrays.asList("c",  EventsSender.EventContext.AD_NETWORK.getShortId(),
                "at", adTypeId,
                "an", adNetworkId,
                "au", adUnitId,
                "ai", adInstanceId,
                "av", adVersion));
        // Caller pairs follow the twelve context entries, so sendEvent("OF", "re", "x") produces
        // fourteen values ending in "re", "x".
        eventData.addAll(Arrays.asList(data));
        EventsSenderHolder.getSender().sendEvent(new EventsSender.Event(type, eventData.toArray(new Object[]{})));
    }

}
