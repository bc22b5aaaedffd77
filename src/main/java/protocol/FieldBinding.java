/*
 * Binds one field of a packet spec, given as a type tag, a byte size and a field name, to a Java
 * class so values can be read and written by reflection. bindClass resolves a getter with a get or
 * is prefix, a setter, and a public-field fallback. For nested A or O tags, bindClass builds a
 * child PacketBuilder over the component type. readValue and writeValue then use whichever
 * accessor was found, preferring the methods.
 */
package protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import encoding.ReflectUtil;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

final class FieldBinding {
	private static final Logger logger = Log.getLogger(FieldBinding.class);

	private String subSpec;
	public char type;
	public int size;
	public Field field;
	public Method getMethod;
	public Method setMethod;
	public String fieldName;
	public PacketBuilder subMatcher;

	private Class<?> boundClass;

	FieldBinding(final char type, final int size, final String fieldName, final Class<?> clazz) throws ErrorCode {
		this(type, size, fieldName, clazz, null);
	}

	FieldBinding(final char type, final int size, final String fieldName, final Class<?> clazz, final String subSpec) throws ErrorCode {
		if (((type == 'V') || (type == 'I') || (type == 'R')) && (size != 2) && (size != 4) && (size != 8)) {
			throw new ErrorCode("Invalid size[" + size + "] following tag [" + type + "]");
		}
		if (('B' == type) && (2 != size) && (4 != size)) {
			throw new ErrorCode("Invalid size[" + size + "] following tag [" + type + "]");
		}

		this.type = type;
		this.size = size;
		this.fieldName = fieldName;
		this.boundClass = null;
		this.subSpec = subSpec;

		if (clazz == null) {
			return;
		}

		bindClass(clazz);
	}

	boolean bindClass(final Class<?> clazz) {
		// boundClass caches the last plain binding, so repeat calls for the same class skip the
		// reflection lookups. Nested bindings never set it and are rebuilt on every call.
		if (this.boundClass == clazz) { 
			return true; 
		}


		this.getMethod = null;
		this.setMethod = null;
		this.field = null;
		Class<?> subClass = null;
		
		// A nested spec on an array with tag A, or on any class with tag O, treats the class
		// itself as the container instead of looking up a field.
		if ((this.subSpec != null) && (('A' == this.type && clazz.isArray()) || 'O' == this.type)) {
			subClass = clazz;
		} else {
			if (this.fieldName == null) {
				return false;
			}

			if (clazz.isArray()) {
				return false;
			}

			this.boundClass = clazz;
			// Example: fieldName port gives getPort or isPort and setPort.
			final String fieldNameUp = this.fieldName.substring(0, 1).toUpperCase() + this.fieldName.substring(1);
			final String getMethodName = "get" + fieldNameUp;
			this.getMethod = ReflectUtil.findMethod(this.boundClass, getMethodName);
			if (this.getMethod == null) {
				final String isMethodName = "is" + fieldNameUp;
				this.getMethod = ReflectUtil.findMethod(this.boundClass, isMethodName);
			}
			final String setMethodName = "set" + fieldNameUp;
			this.setMethod = ReflectUtil.findMethod(this.boundClass, setMethodName);

			// The public field is looked up only when a getter or setter is missing. getField
			// finds public fields only, and a failed lookup leaves field null.
			if ((this.getMethod == null) || (this.setMethod == null)) {
				try {
					final Field field = clazz.getField(this.fieldName);
					field.setAccessible(true);
					this.field = field;
				} catch (final Exception e) {
				}
			}

			if ('A' == this.type && this.subSpec != null) {
				if (this.getMethod != null) {
					subClass = this.getMethod.getReturnType();
				} else if (this.field != null) {
					subClass = this.field.getType();
				}
			}
		}

		// getComponentType returns null for a non-array class, so for tag O on a plain class the
		// child PacketBuilder gets a null class.
		if (subClass != null
				&& (('A' == this.type && subClass.isArray()) || 'O' == this.type)) {
			final Class<?> subClazz = subClass.getComponentType();
			this.subMatcher = new PacketBuilder(this.subSpec, subClazz);
		}
		return true;
	}

	/**
	 * With no accessor, A and O fields return the object itself, matching the container case in
	 * bindClass; any other tag throws ErrorCode.
	 */
	public Object readValue(final Object inParam) throws ErrorCode {
		if (this.getMethod != null || this.field != null) {
			try {
				if (this.getMethod != null) {
					return this.getMethod.invoke(inParam);
				}
				return this.field.get(inParam);
			} catch (final Exception e) {
				throw new ErrorCode("Get field value error: " + this.fieldName);
			}
		} else if ('A' == this.type || 'O' == this.type) { 
			return inParam;
		} else {
			final String message = "Field({" + this.fieldName
					+ "}): getMethod is not found or field is not public in class.";
			logger.debug(message);
			throw new ErrorCode(message);
		}
	}

	/**
	 * Reflection failures from the setter or field, such as a type mismatch, are wrapped in
	 * ErrorCode.
	 */
	void writeValue(final Object onParam, final Object value) throws ErrorCode {
		if (this.setMethod != null || this.field != null) {
			try {
				if (this.setMethod != null) {
					this.setMethod.invoke(onParam, value);
				} else {
					this.field.set(onParam, value);
				}
			} catch (final Exception e) {
				throw new ErrorCode(e, "Assign field error.");
			}
		} else {
			final String message = "Field({" + this.fieldName
					+ "}): setMethod is not found or field is not public in class.";
			logger.debug(message);
			throw new ErrorCode(message);
		}
	}
}
