package thd;

/**
 * Stand-in for the thd engine library (not served by any registry): a segment found by a search,
 * with its weight
 *
 */
public class Neighbor {
	private final ThdMovieFragment movieFragment;	//the segment found
	private final float weight;	//its similarity to the reference, from 0 to 1

	/**
	 * Create a neighbor
	 * @param movieFragment the segment found
	 * @param weight its similarity to the reference
	 */
	Neighbor(ThdMovieFragment movieFragment, float weight) {
		this.movieFragment = movieFragment;
		this.weight = weight;
	}

	/**
	 * @return the segment found
	 */
	public ThdMovieFragment getMovieFragment() {
		return movieFragment;
	}

	/**
	 * @return the similarity to the reference, from 0 to 1
	 */
	public float getWeight() {
		return weight;
	}
}
