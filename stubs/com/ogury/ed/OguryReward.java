// Stand-in for Ogury's opt-in video reward.
package com.ogury.ed;

public class OguryReward {
    private final String name, value;

    public OguryReward(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
