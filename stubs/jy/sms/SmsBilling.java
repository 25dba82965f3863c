package jy.sms;

/**
 * Stand-in for the JY wrapper's SMS billing, the outside service behind the wrapper's pay pages (no registry serves it).
 * It sends no message and answers unpaid; only a test's own call sets it to answer paid.
 */
public final class SmsBilling {

	private static boolean paid;

	private SmsBilling() {
	}

	/** For a test: the answer the billing gives from now on. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Asks to charge pay point {@code point} (the page's operator {@code op} and product {@code id}); true when paid. */
	public static boolean pay(String op, String id, int point) {
		return paid;
	}
}
