/*
 * Holds a filter hash and a value hash, set by the constructor and read through getters, in the
 * same shape as HashtagPojo.
 */
package com.soltadex.deeplinkin;

public class HashtagPojoTemp {
    String filterHash;
    String valueHash;

    public HashtagPojoTemp(String filterHash, String valueHash) {
        this.filterHash = filterHash;
        this.valueHash = valueHash;
    }

    public String getFilterHash() {
        return filterHash;
    }

    public String getValueHash() {
        return valueHash;
    }

    public void test() {
    }
}
