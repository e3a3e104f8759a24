/*
 * Library audio entry with an id, a secret string and a url, all read-only.
 */
package com.bravero.webser.library.api;

public class LibAudio {
    private Long id;
    private String secret;
    private String url;

    public Long getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getUrl() {
        return url;
    }
}
