/**
 * A feature that is bought (states 30 to 35). Once paid it is activated and saved in a record
 * store named by its id, which load() reads back.
 */
public class MenuItem {
	/**
	 * Key of the record store that marks the item bought, and the item named to the payment
	 * service.
	 */
	String id;
	byte price;
	byte state;
	String text;
	private boolean activated;

	public MenuItem(String id, byte price, byte state) {
		this(id, price, state, (String) null);
	}

	public MenuItem(String id, byte price, byte state, String text) {
		this.id = id;
		this.price = price;
		this.state = state;
		this.text = text;
	}

	/** The text given as lines is kept joined by newlines. */
	public MenuItem(String id, byte price, byte state, String[] lines) {
		this(id, price, state, (String) null);
		StringBuffer sb = new StringBuffer();
		// An empty array gives an empty text, not null.
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(lines[i]);
		}
		text = sb.toString();
	}

	/** Reads whether the item was bought. */
	public void load() {
		// Only whether a record exists counts; whatever bytes were saved, a non-null record marks
		// the item bought.
		activated = GameBase.readRecord(id) != null;
	}

	public boolean isActivated() {
		return activated;
	}

	/** Asks the payment service; paid activates and saves the item. */
	boolean buy() {
		if (!Billing.pay(id, price)) {
			return false;
		}
		// The flag is set before the record is written, so this run sees the item bought right
		// after payment.
		activated = true;
		GameBase.writeRecord(id, new byte[] { 1 });
		return true;
	}
}
