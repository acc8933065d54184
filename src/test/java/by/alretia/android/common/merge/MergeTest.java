/*
 * Checks the callback order of Merge, using ids taken from each string's first character.
 */
package by.alretia.android.common.merge;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MergeTest {

	/** Old items matched by id are updated, unmatched old ones removed, unmatched new ones added. */
	@Test
	public void updatesRemovesAndAddsById() {
		final List<String> calls = new ArrayList<String>();
		Merge.merge(Arrays.asList("a", "b"), Arrays.asList("b'", "c"), new MergeStrategy<String, String>() {
			@Override
			public void update(String oldObject, String newObject) {
				calls.add("update " + oldObject + " " + newObject);
			}

			@Override
			public void remove(String oldObject) {
				calls.add("remove " + oldObject);
			}

			@Override
			public boolean equalsById(String oldObject, String newObject) {
				// Compares first characters only, so b and b' share an id while a and c have no
				// partner.
				return oldObject.charAt(0) == newObject.charAt(0);
			}

			@Override
			public void add(String newObject) {
				calls.add("add " + newObject);
			}
		});
		// The order shows both passes: the old items in list order, remove a then update b, and
		// only then the add from the second pass.
		assertEquals(Arrays.asList("remove a", "update b b'", "add c"), calls);
	}
}
