/*
 * Parses an AdUnitInfo with a separate plain Gson instance, so this adapter is not called again on
 * the same element. It then replaces a network that is absent or not mapped to a constant with
 * UKNOWN, so callers do not receive a null network.
 */
package com.melravo.sdk.mediation;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

class AdUnitInfoDeserializer implements JsonDeserializer<AdUnitInfo> {

    @Override
    public AdUnitInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        AdUnitInfo adUnitInfo = new Gson().fromJson(json, AdUnitInfo.class);
        if (adUnitInfo.network == null) {
            adUnitInfo.network = AdNetworkType.UKNOWN;
        }

        return adUnitInfo;
    }
}
