package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod (see AccessToken).
 */
public enum HttpMethod {
    GET, POST, DELETE
}
