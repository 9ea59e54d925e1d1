/**
 * Stand-in for the outside payment service that MenuItem asks. It answers unpaid; only a test's
 * own call to setPaid makes it answer paid.
 */
public final class Billing {
	private static boolean paid;

	/** The id of the last item asked for. */
	static String lastItem;

	static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Asks for payment of an item; true when it is paid. */
	static boolean pay(String id, int price) {
		lastItem = id;
		System.out.println("Billing: " + id + " for " + price + (paid ? ": paid" : ": unpaid"));
		return paid;
	}
}
