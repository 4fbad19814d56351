package core;

/**
 * Stand-in for the thd engine library (not served by any registry): a tag known to the engine
 *
 */
public class Tag {
	private final String name;	//name of the tag

	/**
	 * Create a tag
	 * @param name name of the tag
	 */
	public Tag(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the tag
	 */
	public String getName() {
		return name;
	}
}
