import java.util.Vector;

/**
 * The list FightScreen uses for actors and lines of text. CLDC's Vector has no add or get, so
 * this keeps one and gives it those names.
 */
public class ActorList {
	private Vector items = new Vector();

	public void add(Object o) {
		items.addElement(o);
	}

	public Object get(int i) {
		// An index outside 0..size()-1 throws.
		return items.elementAt(i);
	}

	public int size() {
		return items.size();
	}

	public void copyInto(Object[] array) {
		items.copyInto(array);
	}

	public void remove(int i) {
		// Later elements move down one index, so a loop that removes while it walks has to go from
		// the end.
		items.removeElementAt(i);
	}

	public void clear() {
		items.removeAllElements();
	}
}
