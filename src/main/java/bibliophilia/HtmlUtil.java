package bibliophilia;

/** Text for a page: the characters that have a meaning in HTML are written as references. */
public class HtmlUtil {

	/** The text with & < > " ' escaped, for an element's content or an attribute's value; null stays null. */
	public static String escape(String text) {
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
