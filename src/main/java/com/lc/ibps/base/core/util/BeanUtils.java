/*
 * Static helpers: an emptiness test that covers strings, collections, maps and arrays, and a deep
 * copy made through Java serialization.
 */
package com.lc.ibps.base.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class BeanUtils {
	private BeanUtils() {
	}

	/** null, an empty string, collection, map or array */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			// Whitespace counts as content, so " " is not empty.
			return ((String) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other object, such as a number or a bean, is never empty.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** a deep copy of a serializable object graph */
	public static Object copy(Object o) {
		if (o == null) {
			return null;
		}
		// Writes the whole object graph to bytes and reads it back, so every reachable object must
		// be Serializable. Otherwise writeObject throws, and the error is rethrown as
		// IllegalStateException.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(o);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
