package thd;

import core.Tag;
import core.TransformableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the thd engine library (not served by any registry). Segments hold their current
 * tags; training copies them into a model, and the finds read that model only.
 *
 */
public class ThdEngine {
	private static final ThdEngine engine = new ThdEngine();	//the one engine
	
	private final Map<String, ThdMovieFragment> fragments = new LinkedHashMap<String, ThdMovieFragment>();	//segments by name
	private final Map<String, Tag> tags = new HashMap<String, Tag>();	//tags by name
	
	/**
	 * the trained model: the tags of each segment as they were when last trained
	 */
	private final Map<ThdMovieFragment, Set<Tag>> model = new HashMap<ThdMovieFragment, Set<Tag>>();

	/**
	 * Only one engine
	 */
	private ThdEngine() {
	}

	/**
	 * @return the (one) engine
	 */
	public static ThdEngine getEngine() {
		return engine;
	}

	/**
	 * Create a segment, or get it if its name is known
	 * @param name name of the segment
	 * @return the segment
	 */
	public synchronized ThdMovieFragment createMovieFragment(String name) {
		ThdMovieFragment fragment = fragments.get(name);
		if (fragment == null) {
			fragment = new ThdMovieFragment(name);
			fragments.put(name, fragment);
		}
		return fragment;
	}

	/**
	 * Create many segments
	 * @param names names of the segments
	 * @return the segments, in the order of their names
	 */
	public synchronized List<ThdMovieFragment> createMovieFragments(String[] names) {
		List<ThdMovieFragment> list = new ArrayList<ThdMovieFragment>();
		for (String name : names) {
			list.add(createMovieFragment(name));
		}
		return list;
	}

	/**
	 * Add a tag to a segment (created if unknown), without training
	 * @param tagName name of the tag
	 * @param segment name of the segment
	 */
	public synchronized void addTag(String tagName, String segment) {
		Tag tag = tags.get(tagName);
		if (tag == null) {
			tag = new Tag(tagName);
			tags.put(tagName, tag);
		}
		createMovieFragment(segment).tags.add(tag);
	}

	/**
	 * Add many tags to a segment, without training
	 * @param tagNames names of the tags
	 * @param segment name of the segment
	 */
	public synchronized void addTags(String[] tagNames, String segment) {
		for (String tagName : tagNames) {
			addTag(tagName, segment);
		}
	}

	/**
	 * Remove every tag of a segment, without training
	 * @param segment name of the segment
	 */
	public synchronized void clearTags(String segment) {
		ThdMovieFragment fragment = fragments.get(segment);
		if (fragment != null) {
			fragment.tags.clear();
		}
	}

	/**
	 * Forget every segment, tag and the trained model
	 */
	public synchronized void clearAll() {
		fragments.clear();
		tags.clear();
		model.clear();
	}

	/**
	 * Train every tag of every segment
	 */
	public synchronized void reTrain() {
		model.clear();
		for (ThdMovieFragment fragment : fragments.values()) {
			model.put(fragment, new HashSet<Tag>(fragment.tags));
		}
	}

	/**
	 * Train one tag: the model holds it for exactly the segments that hold it now
	 * @param tagName name of the tag
	 */
	public synchronized void reTrain(String tagName) {
		Tag tag = tags.get(tagName);
		for (ThdMovieFragment fragment : fragments.values()) {
			Set<Tag> trained = model.get(fragment);
			if (trained == null) {
				trained = new HashSet<Tag>();
				model.put(fragment, trained);
			}
			if (fragment.tags.contains(tag)) trained.add(tag);
			else trained.remove(tag);
		}
	}

	/**
	 * Find the best segment to tag like the reference
	 * @param ref name of the reference segment
	 * @param tagName name of the tag we're looking for more of
	 * @param minimalWeight minimal weight
	 * @param isValuesDescendant order by descending weight if true
	 * @return the first segment found, or null
	 */
	public synchronized Neighbor findMore(String ref, String tagName, float minimalWeight, boolean isValuesDescendant) {
		List<Neighbor> found = findSomeMore(ref, tagName, minimalWeight, isValuesDescendant, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Find the segments the trained model does not hold under a tag, weighted by the trained tags
	 * they share with the reference over the trained tags of either
	 * @param ref name of the reference segment
	 * @param tagName name of the tag we're looking for more of
	 * @param minimalWeight minimal weight
	 * @param isValuesDescendant order by descending weight if true
	 * @param nb number of segments wanted, 0 for all
	 * @return the segments found
	 */
	public synchronized List<Neighbor> findSomeMore(String ref, String tagName, float minimalWeight, final boolean isValuesDescendant, int nb) {
		Set<Tag> refTags = trainedTags(fragments.get(ref));
		Tag tag = tags.get(tagName);
		List<Neighbor> found = new ArrayList<Neighbor>();
		for (ThdMovieFragment fragment : fragments.values()) {
			Set<Tag> candidateTags = trainedTags(fragment);
			if (fragment.getName().equals(ref) || candidateTags.contains(tag)) continue;
			Set<Tag> shared = new HashSet<Tag>(refTags);
			shared.retainAll(candidateTags);
			Set<Tag> either = new HashSet<Tag>(refTags);
			either.addAll(candidateTags);
			float weight = either.isEmpty() ? 0f : (float) shared.size() / either.size();
			if (weight >= minimalWeight) found.add(new Neighbor(fragment, weight));
		}
		Collections.sort(found, new Comparator<Neighbor>() {
			public int compare(Neighbor a, Neighbor b) {
				int ascending = Float.compare(a.getWeight(), b.getWeight());
				return isValuesDescendant ? -ascending : ascending;
			}
		});
		return nb > 0 && found.size() > nb ? new ArrayList<Neighbor>(found.subList(0, nb)) : found;
	}

	/**
	 * Get a tag
	 * @param tagName name of the tag
	 * @return the tag, or null if unknown
	 */
	public synchronized Tag tagNamed(String tagName) {
		return tags.get(tagName);
	}

	/**
	 * Get a segment
	 * @param name name of the segment
	 * @return the segment, or null if unknown
	 */
	public synchronized ThdMovieFragment movieFragmentNamed(String name) {
		return fragments.get(name);
	}

	/**
	 * @return every segment
	 */
	public synchronized List<TransformableItem> getAllMovieFragments() {
		return new ArrayList<TransformableItem>(fragments.values());
	}

	/**
	 * The trained tags of a segment
	 * @param fragment the segment, or null
	 * @return its trained tags, empty if none
	 */
	private Set<Tag> trainedTags(ThdMovieFragment fragment) {
		Set<Tag> trained = model.get(fragment);
		return trained == null ? Collections.<Tag>emptySet() : trained;
	}
}
