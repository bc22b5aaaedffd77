/*
 * Base of the settings beans that are kept as JSON text: serialize writes the bean through
 * BeanFactory, and two settings are equal when their JSON texts are.
 */
package encoding;

public class ConfigBase {
	public String serialize() {
		return BeanFactory.serialize(this);
	}

	public static boolean isEqual(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		String sa = BeanFactory.serialize(a);
		return sa != null && sa.equals(BeanFactory.serialize(b));
	}
}
