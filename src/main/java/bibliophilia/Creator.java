package bibliophilia;

/** One author of a book, with the role that the author table gives (著, 訳, 編 ...). */
public class Creator {

	private String role;
	private String name;

	public Creator(String role, String name) {
		this.role = role;
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public String getName() {
		return name;
	}
}
