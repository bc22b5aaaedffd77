/*
 * Captures the full generic type so Jackson reads a JSON array into a list of maps.
 */
package app.net;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

final class ProbeListType extends TypeReference<ArrayList<Map<String, Object>>> {
}
