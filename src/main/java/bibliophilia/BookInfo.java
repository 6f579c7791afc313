package bibliophilia;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A book as the product-data web service knows it: covers, detail page, title, publisher.
 * The service answers an XML item lookup by ISBN and an item search by keywords, at the
 * address that the webapp's setting java:comp/env/bibliophilia/productService gives.
 */
public class BookInfo {

	private String isbn;
	private String title;
	private String manufacturer;
	private String[] image = new String[3];

	/** The book with this ISBN; one that the service does not know has no covers. */
	public static BookInfo getInfoByISBN(String isbn) throws Exception {
		List<BookInfo> items = ask("Operation=ItemLookup&IdType=ISBN&ItemId=" + URLEncoder.encode(isbn, "UTF-8"));
		return items.isEmpty() ? new BookInfo() : items.get(0);
	}

	/** The books whose titles hold every keyword. */
	public static List<BookInfo> searchByKeywords(String keywords) throws Exception {
		return ask("Operation=ItemSearch&SearchIndex=Books&Keywords=" + URLEncoder.encode(keywords, "UTF-8"));
	}

	private static List<BookInfo> ask(String query) throws Exception {
		String service = (String) new InitialContext().lookup("java:comp/env/bibliophilia/productService");
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(service + "?" + query).getElementsByTagName("Item");
		List<BookInfo> items = new ArrayList<BookInfo>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element item = (Element) nodes.item(i);
			BookInfo info = new BookInfo();
			info.isbn = text(item, "ISBN");
			info.title = text(item, "Title");
			info.manufacturer = text(item, "Manufacturer");
			info.image[0] = imageURL(item, "SmallImage");
			info.image[1] = imageURL(item, "MediumImage");
			info.image[2] = text(item, "DetailPageURL");
			items.add(info);
		}
		return items;
	}

	private static String imageURL(Element item, String size) {
		NodeList images = item.getElementsByTagName(size);
		return images.getLength() == 0 ? null : text((Element) images.item(0), "URL");
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** [0] the small cover's URL, [1] the medium cover's URL (null where there is no cover), [2] the detail page's URL. */
	public String[] getImage() {
		return image;
	}

	public String getISBN() {
		return isbn;
	}

	public String getTitle() {
		return title;
	}

	public String getManufacturer() {
		return manufacturer;
	}
}
