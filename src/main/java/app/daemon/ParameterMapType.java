/*
 * Carries the nested generic map type so Jackson's readValue builds ConcurrentSkipListMap
 * instances.
 */
package app.daemon;

import java.util.concurrent.ConcurrentSkipListMap;

import org.codehaus.jackson.type.TypeReference;

final class ParameterMapType extends TypeReference<ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Object>>>
{
}
