/*
 * Holds one Berkeley DB environment and the store named EntityStore inside it. setup must run
 * first: until then getEntityStore returns null and sync fails. close releases both and may be
 * called again. The service keeps one instance in the servlet context, and the tests open a
 * second, read-only one on the same folder.
 */
package fr.cysania.thd.sonyengine.core;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;

import java.io.File;

/**
 * Wraps the bdb environment and its entity store
 *
 */
public class DbEnv {
	private Environment env = null;	//The bdb environment
	private EntityStore store = null;	//The entity store in the environment

	/**
	 * Open the environment and its store. Read-only opens can be made from other processes while
	 * one process has it open for writing.
	 * @param home the folder of the database
	 * @param readOnly open for reading only (the folder must hold a database)
	 * @param transactional protect each write by a transaction
	 * @throws DatabaseException if the environment can't be opened
	 */
	public void setup(File home, boolean readOnly, boolean transactional) throws DatabaseException {
		EnvironmentConfig envConfig = new EnvironmentConfig();
		StoreConfig storeConfig = new StoreConfig();
		
		// Only a writer may create what is missing
		envConfig.setReadOnly(readOnly);
		envConfig.setAllowCreate(!readOnly);
		envConfig.setTransactional(transactional);
		// The store settings mirror the environment ones, since a transactional or writable store
		// can't sit in a non-transactional or read-only environment.
		storeConfig.setReadOnly(readOnly);
		storeConfig.setAllowCreate(!readOnly);
		storeConfig.setTransactional(transactional);
		
		// The environment is opened before the store because the store lives in it; a read-only
		// open of a folder holding no database fails here.
		env = new Environment(home, envConfig);
		store = new EntityStore(env, "EntityStore", storeConfig);
	}

	/**
	 * Get the entity store
	 * @return the entity store
	 */
	public EntityStore getEntityStore() {
		return store;
	}

	/**
	 * Write everything to disk, so a new read-only open sees it
	 */
	public void sync() {
		env.sync();
	}

	/**
	 * Close the store, then the environment
	 */
	public void close() {
		// A second close finds null and does nothing.
		if (store != null) store.close();
		if (env != null) env.close();
		store = null;
		env = null;
	}
}
