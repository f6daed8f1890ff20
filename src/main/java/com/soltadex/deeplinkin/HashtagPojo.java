/*
 * Holds a pair of strings, a filter hash and a value hash, set once by the constructor and read
 * back through two getters.
 */
package com.soltadex.deeplinkin;

public class HashtagPojo {
    String filterHash;
    String valueHash;

    public HashtagPojo(String filterHash, String valueHash) {
        this.filterHash = filterHash;
        this.valueHash = valueHash;
    }

    public String getFilterHash() {
        return filterHash;
    }

    public String getValueHash() {
        return valueHash;
    }
}
