/*
 * Placeholder credential map named "Credential1" with empty id, user and password, returned when
 * no credentials are stored.
 */
package com.obterel.KX.manager.webservice;

import java.util.HashMap;

class DefaultCredential extends HashMap<String, String> {
    final StreamResource owner;

    DefaultCredential(StreamResource streamResource) {
        this.owner = streamResource;
        put("id", "");
        put("name", "Credential1");
        put("user", "");
        put("password", "");
    }
}
