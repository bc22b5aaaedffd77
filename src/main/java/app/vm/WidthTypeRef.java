/*
 * Gives Jackson the HashMap<String, String> target type when getVideoWidth parses a device's opt
 * JSON.
 */
package app.vm;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

class WidthTypeRef extends TypeReference<HashMap<String, String>> {

    final DeviceConfig device;

    WidthTypeRef(DeviceConfig device) {
        this.device = device;
    }
}
