/*
 * A fixed, ordered list of items read by position.
 */
package geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemList<T> {
	protected final List<T> items;

	@SafeVarargs
	public ItemList(T... items) {
		this.items = new ArrayList<T>(Arrays.asList(items));
	}

	public T get(int index) {
		return items.get(index);
	}

	public int getLength() {
		return items.size();
	}
}
