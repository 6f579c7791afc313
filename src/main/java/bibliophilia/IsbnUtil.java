package bibliophilia;

/** ISBN rules: the 13-digit form of an ISBN-10, and the check digit of a 9-digit ISBN. */
public class IsbnUtil {

	/** A 10-digit ISBN becomes 978 + its first nine digits + an EAN-13 check digit; other input comes back as it was. */
	public static String toNewSystem(String isbn) {
		if (isbn == null || !isbn.matches("[0-9]{9}[0-9Xx]"))
			return isbn;
		String body = "978" + isbn.substring(0, 9);
		int sum = 0;
		for (int i = 0; i < 12; i++)
			sum += (body.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		return body + (10 - sum % 10) % 10;
	}

	/** A 9-digit ISBN (hyphens aside) gets its ISBN-10 check digit; other input comes back as it was. */
	public static String addCheckDigit(String isbn) {
		String digits = isbn.replaceAll("-", "");
		if (!digits.matches("[0-9]{9}"))
			return isbn;
		int sum = 0;
		for (int i = 0; i < 9; i++)
			sum += (digits.charAt(i) - '0') * (10 - i);
		int check = (11 - sum % 11) % 11;
		return digits + (check == 10 ? "X" : String.valueOf(check));
	}
}
