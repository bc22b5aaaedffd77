/*
 * Jackson type token that lets AccessFilter read a JSON body as Map<String, Object> rather than as
 * a raw type.
 */
package com.obterel.KX.manager.webserver;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

class JsonMapTypeReference extends TypeReference<Map<String, Object>> {
    final AccessFilter outerFilter;

    JsonMapTypeReference(AccessFilter accessFilter) {
        this.outerFilter = accessFilter;
    }
}
