/*
 * Holds three immutable strings that PostMessageAdapter shows as they are. The timestamp is plain
 * text and is never parsed, so its format is whatever the source supplies.
 */
package com.belrerix.vokacom.model;

/**
 * One message of the post master broadcast list.
 */
public class PostMessage {
    private final String title;
    private final String body;
    private final String timestamp;

    public PostMessage(String title, String body, String timestamp) {
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
