/*
 * Turns beans into JSON text and back through one shared Jackson 1 mapper. Unknown properties in
 * the text are ignored; a text that does not parse gives null, so callers fall back to defaults.
 */
package encoding;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanFactory {
	private static final Logger logger = LoggerFactory.getLogger(BeanFactory.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}

	/** JSON text of the bean; null when it cannot be written. */
	public static String serialize(Object bean) {
		try {
			return mapper.writeValueAsString(bean);
		} catch (Exception e) {
			logger.warn("Cannot serialize {}: {}", bean == null ? null : bean.getClass().getName(), e.toString());
			return null;
		}
	}

	public static <T> T deserialize(Class<T> type, String json) {
		if (json == null)
			return null;
		try {
			return mapper.readValue(json, type);
		} catch (Exception e) {
			logger.warn("Cannot parse {}: {}", type.getName(), e.toString());
			return null;
		}
	}

	public static <T> T parse(Class<T> type, String json) {
		return deserialize(type, json);
	}

	public static <T> T fromJson(Class<T> type, String json) {
		return deserialize(type, json);
	}

	public static <T> T create(Class<T> type, String json) {
		return deserialize(type, json);
	}

	public static <T> T createBean(Class<T> type, String json) {
		return deserialize(type, json);
	}

	public static <T> T readJson(TypeReference<T> type, String json) {
		if (json == null)
			return null;
		try {
			return mapper.<T>readValue(json, type);
		} catch (Exception e) {
			logger.warn("Cannot parse {}: {}", type.getType(), e.toString());
			return null;
		}
	}
}
