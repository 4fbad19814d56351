/*
 * Base of the integration tests, which call a running service over HTTP with the Jersey client and
 * then read the database it writes. setup reads database_path and baseurl, falling back to the
 * TestEngineResource constants. openDatabase opens that folder read-only, and teardown closes it
 * after each test.
 */
package fr.cysania.thd.sonyengine.test;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/**
 * What the tests of the running service share: the same system properties and defaults as
 * TestEngineResource, and a read-only view of its database
 */
public abstract class ServiceTestCase {
	/**
	 * the dbenv wrapper, opened by openDatabase
	 */
	protected DbEnv dbenv = null;
	private File databasePathFile = null;
	private String baseurl = null;

	/**
	 * Read the system properties
	 */
	@Before
	public void setup() {
		databasePathFile = new File(System.getProperty("database_path", TestEngineResource.DATABASE_PATH));
		baseurl = System.getProperty("baseurl", TestEngineResource.BASE_URL);
	}

	/**
	 * Close the database opened by the test
	 */
	@After
	public void teardown() {
		if ( dbenv != null ) {
			dbenv.close();
		}
	}

	/**
	 * @return the base resource of the service
	 */
	protected WebResource service() {
		return Client.create().resource(baseurl);
	}

	/**
	 * Open the database read-only, as the service has written it so far
	 * @return the data accessor
	 */
	protected DataAccessor openDatabase() {
		// Each call replaces dbenv and teardown closes only the last one, so a test that opens
		// twice must close in between.
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile, true, true);
		return new DataAccessor(dbenv.getEntityStore());
	}
}
