/*
 * Immutable name and amount of a reward, both held as strings. EMPTY_REWARD is one shared
 * instance, not rebuilt for each callback.
 */
package com.melravo.sdk.mediation;

public class Reward {
    /**
     * Empty name and amount, for networks that report no reward details.
     */
    public static final Reward EMPTY_REWARD = new Reward("", "");

    private final String name;
    private final String amount;

    public Reward(String name, String amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }
}
