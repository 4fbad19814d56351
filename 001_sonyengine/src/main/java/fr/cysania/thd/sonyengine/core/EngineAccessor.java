package fr.cysania.thd.sonyengine.core;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;

import core.TransformableItem;

import java.util.ArrayList;
import java.util.List;

import thd.Neighbor;
import thd.ThdEngine;
import thd.ThdMovieFragment;

/**
 * Provides access to the backend thd engine
 * 
 */
public class EngineAccessor {
	private ThdEngine engine = null;	//The thd engine
	private DbEnv dbenv = null;	//The bdb wrapper
	
	/**
	 * the limit of untrained tags acceptable before retraining
	 */
	private int untrainedLimit = 0;
	
	/**
	 * Create the engine
	 */
	private EngineAccessor() {
		// The engine is fetched once, when the holder class first builds the instance. close()
		// sets it to null, so any later call that goes through getEngine() throws a
		// NullPointerException.
		this.engine = ThdEngine.getEngine();
	}
	
	/**
	 * Singleton holder static class
	 */
	private static class SingletonHolder {
		/**
		 * Holder idiom: the instance is built on the first getInstance() call, and the JVM's class
		 * initialisation makes that creation happen only once across threads.
		 */
		private static final EngineAccessor instance = new EngineAccessor();
	}
	
	/**
	 * @return the (singleton) instance of the EngineAccessor class
	 */
	public static EngineAccessor getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Prevent cloning of the singleton
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Get the thd engine
	 * @return the thd engine
	 */
	public ThdEngine getEngine() {
		return engine;
	}

	/**
	 * Set the bdb wrapper
	 * @param dbenv the bdb wrapper
	 */
	public void setDbEnv(DbEnv dbenv) {
		// Only the first non-null value sticks. Later calls are ignored until close() resets the
		// field to null.
		if(this.dbenv == null) {
			this.dbenv = dbenv;
		}
	}	
	
	/**
	 * Set the untrained borne
	 * @param untrainedLimit the borne
	 */
	public void setUntrainedLimit(int untrainedLimit) {
		this.untrainedLimit = untrainedLimit;
	}
	
	/**
	 * Gets the bdb wrapper
	 * @return the bdb wrapper
	 */
	public DbEnv getDbEnv() {
		return dbenv;
	}

	/**
	 * Close the engine. Also closes the bdb.
	 */
	public synchronized void close() {
		// The database is closed before both references are dropped, so a second close() finds
		// null and does nothing.
		if(dbenv != null) dbenv.close();
		dbenv = null;
		engine = null;
	}

	/**
	 * Train untrained tags regardless of the untrained limit
	 */
	public void train() {
		// Forced, so the untrained limit is ignored. Example: limit 10 with 1 untrained tag still
		// retrains.
		this.train(true);
	}
	
	/**
	 * Try to train untrained tags iff untrained tags count > untrained limit, or force is ture
	 * @param force train regardless of untrained limit if force is true
	 */
	public void train(boolean force) {
		// Data accessor on the entity store
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		//index of untrained tags
		EntityIndex<String, Tag> ei = da.tagByTrained.subIndex(Boolean.FALSE);
		
		//get a cursor on untrained tags
		EntityCursor<Tag> cursor = ei.entities();
		
		//get the length of the subindex
		long untrained = ei.count();
		
		//list of trained tags (for later update in the database)
		List<Tag> tagList = new ArrayList<Tag>((int)untrained);
		
		// Retrains only when forced or the count strictly exceeds the limit. With limit 5, 5
		// untrained tags do nothing and 6 retrain. The cursor is closed in finally even if reTrain
		// throws.
		try {
			//only train if untrainedlimit has been exceeded
			if(force || untrained > this.untrainedLimit) {
				//retrain
				this.getEngine().reTrain();
				// Every tag still untrained at this point is marked trained, including any that
				// reTrain has not seen.
				for(Tag tag : cursor) {
					//update the list of trained tag
					tag.setTrained(Boolean.TRUE);
					tagList.add(tag);
				}
			}
		} finally {
			cursor.close();
		}
		
		//update in the database
		for (Tag tag : tagList) {
			// Writing is done after the cursor is closed, so the index being iterated is not
			// changed during iteration. The put replaces the entity by primary key and moves it
			// out of the untrained sub-index.
			da.tagById.put(tag); // Save the updated tag
		}
	}
	
	/**
	 * Train a tag
	 * @param tagName the name of the tag to train
	 */
	public void train(String tagName) {
		this.getEngine().reTrain(tagName);
	}
	
	/**
	 * Get the number of untrained tags
	 * @return the number of untrained tags
	 */
	public long getUntrainedCount() {
		// Counts in the database, not the engine. The bdb wrapper must have been set, or this
		// throws.
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		EntityIndex<String, Tag> ei = da.tagByTrained.subIndex(Boolean.FALSE);
		return ei.count();
	}
	
	/**
	 * Get rid of everything in the Engine
	 */
	public void clearAll() {
		this.getEngine().clearAll();
	}

	/**
	 * Find more of one tag
	 * @param movieSegmentRef name of the reference segment
	 * @param tagName name of the tag we're looking for more of
	 * @param minimalWeight minimal weight
	 * @param isValuesDescendant should we order result by descending weight ?
	 * @return the first most similar segment
	 */
	public Neighbor findMore(String movieSegmentRef, String tagName,
			float minimalWeight, boolean isValuesDescendant) {
		return this.getEngine().findMore(movieSegmentRef,tagName,minimalWeight,isValuesDescendant);
	}

	/**
	 * Clear all segment's tag (but do not retrain)
	 * @param movieSegmentRef name of the segment to clear
	 */
	public void clearTags(String movieSegmentRef) {
		this.getEngine().clearTags(movieSegmentRef);
	}

	/**
	 * Create a segment
	 * @param ref name of the segment to create
	 * @return the new segment
	 */
	public ThdMovieFragment createMovieFragment(String ref) {
		return this.getEngine().createMovieFragment(ref);
	}

	/**
	 * Add a single tag to a segment (and do not retrain !)
	 * @param tagName name of the tag to add
	 * @param segref name of the segment (to which the tag is added)
	 */
	public void addTag(String tagName, String segref) {
		this.getEngine().addTag(tagName, segref);
	}

	/**
	 * Get a list of all segment
	 * @return a list of all segments
	 */
	public List<TransformableItem> getAllMovieFragments() {
		return this.getEngine().getAllMovieFragments();
	}

	/**
	 * Add many tag to a segment
	 * @param tagNames names of the tags to add
	 * @param segref name of the segment to which the tag are added
	 */
	public void addTags(String[] tagNames, String segref) {
		this.getEngine().addTags(tagNames, segref);
	}

	/**
	 * Create a segment
	 * @param segref name of the segment to create
	 * @return the new segment
	 */
	public List<ThdMovieFragment> createMovieFragments(String segref) {
		// Wraps the single name in a one-element array and returns the engine's list for it.
		return this.getEngine().createMovieFragments(new String[]{segref});
	}

	/**
	 * Find a lot of matching segment for some tag
	 * @param segref name of the reference segment
	 * @param tagName name of the tag we're looking for
	 * @param minimalWeight minimal weight
	 * @param isValuesDescendant should we order by descending weight ?
	 * @param nb number of matches we want. 0 for all.
	 * @return a list of matches segments
	 */
	public List<Neighbor> findSomeMore(String segref, String tagName,
			float minimalWeight, boolean isValuesDescendant, int nb) {
		return this.getEngine().findSomeMore(segref, tagName, minimalWeight, isValuesDescendant, nb);
	}

	/**
	 * Get a tag
	 * @param tagName name of the tag we're looking for
	 * @return the tag, or null if does not exist
	 */
	public core.Tag tagNamed(String tagName) {
		return this.getEngine().tagNamed(tagName);
	}
	
	/**
	 * Get a segment by name
	 * @param movieSegmentRef name of the segment we're looking for
	 * @return the segment or null if doens't exist 
	 */
	public ThdMovieFragment movieFragmentNamed(String movieSegmentRef) {
		return this.getEngine().movieFragmentNamed(movieSegmentRef);
	}
}
