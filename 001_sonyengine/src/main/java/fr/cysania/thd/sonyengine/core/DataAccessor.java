/*
 * Opens the Berkeley DB indexes over the entity store: one primary index per entity class, keyed
 * by its string id, and three secondary indexes on Tag fields. Resources and tests build a new
 * instance on each use and reach the entities only through these public fields.
 */
package fr.cysania.thd.sonyengine.core;

import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

/**
 * Indexes of the entities in the store
 *
 */
public class DataAccessor {
	/**
	 * segments by id
	 */
	public PrimaryIndex<String, MovieFragment> movieFragmentById;
	
	/**
	 * tags by id
	 */
	public PrimaryIndex<String, Tag> tagById;
	
	/**
	 * tags by name
	 */
	public SecondaryIndex<String, String, Tag> tagByName;
	
	/**
	 * tags by segment
	 */
	public SecondaryIndex<String, String, Tag> tagBySegment;
	
	/**
	 * tags by trained state
	 */
	public SecondaryIndex<Boolean, String, Tag> tagByTrained;

	/**
	 * Open the indexes
	 * @param store the entity store
	 */
	public DataAccessor(EntityStore store) {
		movieFragmentById = store.getPrimaryIndex(String.class, MovieFragment.class);
		tagById = store.getPrimaryIndex(String.class, Tag.class);
		// The key names must match the @SecondaryKey fields of Tag, and each secondary index is
		// opened on the tag primary index, so that index must exist first.
		tagByName = store.getSecondaryIndex(tagById, String.class, "name");
		tagBySegment = store.getSecondaryIndex(tagById, String.class, "segment");
		tagByTrained = store.getSecondaryIndex(tagById, Boolean.class, "trained");
	}
}
