/*
 * Gives Jackson the HashMap<String, String> target type when getVideoHeight parses a device's opt
 * JSON.
 */
package app.vm;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

class HeightTypeRef extends TypeReference<HashMap<String, String>> {

    final DeviceConfig device;

    HeightTypeRef(DeviceConfig device) {
        this.device = device;
    }
}
