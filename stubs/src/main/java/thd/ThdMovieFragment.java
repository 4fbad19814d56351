package thd;

import core.Tag;
import core.TransformableItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the thd engine library (not served by any registry): a segment and its current tags
 *
 */
public class ThdMovieFragment implements TransformableItem {
	private final String name;	//name of the segment
	
	/**
	 * the tags the segment holds now, trained or not
	 */
	final Set<Tag> tags = new LinkedHashSet<Tag>();

	/**
	 * Create a segment
	 * @param name name of the segment
	 */
	ThdMovieFragment(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the segment
	 */
	public String getName() {
		return name;
	}
}
