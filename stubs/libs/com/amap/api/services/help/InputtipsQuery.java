// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.help;

/** A keyword and the preferred city (may be empty). */
public class InputtipsQuery {
    final String keyword, city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }
}
