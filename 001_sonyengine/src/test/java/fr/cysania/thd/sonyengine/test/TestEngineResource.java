/*
 * Integration tests that drive a running web application over HTTP with the Jersey client, then
 * open its database directly to check what was stored. Before each test, setup resolves the server
 * base URL and the database directory. Each test posts requests, then opens a DbEnv on that
 * directory and reads it through DataAccessor indexes. teardown closes that environment only if a
 * test got as far as opening it. The assertions hold only when the server writes to the same
 * directory the tests read.
 */
package fr.cysania.thd.sonyengine.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The environment can be set up with:
 * 
 * -Dbaseurl=http://localhost:9080/sonyengine/ -Ddatabase_path=/path/to/db
 */
public class TestEngineResource {
	public final static String BASE_URL = "http://localhost:9080/sonyengine/";
	public final static String DATABASE_PATH = "/Users/jdoe/dev/tmp/db";
	/**
	 * Stays null until a test opens the database, so teardown can tell whether there is anything
	 * to close.
	 */
	private DbEnv dbenv = null;
	private File databasePathFile = null;
	private String baseurl = null;

	@Before
	public void setup() {
		// The database_path and baseurl system properties override the constants; an unset
		// property yields null and falls back to the default.
		String databasepath = System.getProperty("database_path");
		if ( databasepath == null ) {
			databasepath = DATABASE_PATH;
		}
		databasePathFile = new File(databasepath);
		
		baseurl = System.getProperty("baseurl");
		if ( baseurl == null ) {
			baseurl = BASE_URL;
		}
	}
	
	@After
	public void teardown() {
		if ( dbenv != null ) {
			dbenv.close();
		}
	}
	
	@Test
	public void testCreateSequenceList() {
		List<String> movieIds = new ArrayList<String>(); 
		
		for ( int i = 0 ; i < 10 ; i++ ) {
			try {
				// Pausing between readings lets successive currentTimeMillis values, and so the
				// generated ids, differ on a millisecond clock.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			movieIds.add("movie" + System.currentTimeMillis());
		}
		
		// Builds the segments document that createall parses, one segment element per id, read
		// back through its id attribute.
		String xml = "<segments>";
		for ( String sequenceId : movieIds ) {
			xml += String.format("<segment id=\"%s\"/>", sequenceId);
		}
		xml += "</segments>";

    Client c = Client.create();
    // Sends the document as the form field xml with no retrain field, so the server stores the
    // fragments without retraining.
    WebResource res = c.resource(baseurl).path("segment").path("createall");
    Form form = new Form();
    form.add("xml", xml);
    String response = res
    		.type(MediaType.APPLICATION_FORM_URLENCODED)
    		.accept(MediaType.APPLICATION_XML_TYPE)
    		.post(String.class, form);
		
    assertNotNull(response);
    
		// Opens the store only after the server has answered, then checks that every generated id
		// is now in movieFragmentById.
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile,true,true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
	  for ( String sequenceId : movieIds ) {
			assertTrue(da.movieFragmentById.contains(sequenceId));
	  }
	}
		
	@Test
	public void testReset() {
    Client c = Client.create();
    WebResource res = c.resource(baseurl);
    // engine/reset must answer the plain text ok, after which all four indexes checked below must
    // be empty.
    String response = res.path("engine").path("reset").accept(MediaType.TEXT_PLAIN).post(String.class);
    assertEquals(response, "ok");
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile,true,true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
    assertEquals(0, da.movieFragmentById.count());
    assertEquals(0, da.tagById.count());
    assertEquals(0, da.tagByName.count());
    assertEquals(0, da.tagBySegment.count());
	}
	
	
	/**
	 * Tests clearTags method
	 */
	@Test
	public void testClearTagsForm() {
		// A timestamp-based segment name keeps this test's data apart from earlier runs.
		String movieName = "movie" + System.currentTimeMillis();
		
		List<String> tagNames = new ArrayList<String>(); 
		
		for ( int i = 0 ; i < 10 ; i++ ) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tagNames.add("tag" + System.currentTimeMillis());
		}
		
    Client c = Client.create();
    // The segment must exist before tags that refer to it are added; this plain path form also
    // retrains.
    WebResource res = c.resource(baseurl + "segment/create/"+ movieName);
    String response = res.accept(MediaType.APPLICATION_XML_TYPE).post(String.class);
    assertNotNull(response);
    
    
		// Each tag element names itself and the segment it belongs to.
		String xml = "<tags>";
		for ( String tagName : tagNames ) {
			xml += String.format("<tag name=\"%s\" segment=\"%s\"/>", tagName, movieName);
		}
		xml += "</tags>";

    res = c.resource(baseurl).path("tag").path("add");
    Form form = new Form();
    form.add("xml", xml);
    response = res
    		.type(MediaType.APPLICATION_FORM_URLENCODED)
    		.accept(MediaType.APPLICATION_XML_TYPE)
    		.post(String.class, form);
    assertNotNull(response);
  
    
    form = new Form();
    // The id travels as a form field; with no retrain field, the form variant clears without
    // retraining.
    form.add("id", movieName);
    
    res = c.resource(baseurl).path("segment").path("cleartags");
    response = res
    		.type(MediaType.APPLICATION_FORM_URLENCODED)
    		.accept(MediaType.TEXT_PLAIN)
    		.post(String.class, form);
    
    assertEquals("ok", response);
    
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile,true,true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());

		
		da = new DataAccessor(dbenv.getEntityStore());
    
    // After clearing, no entry may remain under this segment key in tagBySegment.
    assertFalse(da.tagBySegment.contains(movieName));
	}
	
	
	/**
	 * Tests clearTags method
	 */
	@Test
	public void testClearTagsPath() {
		String movieName = "movie" + System.currentTimeMillis();
		
		List<String> tagNames = new ArrayList<String>(); 
		
		for ( int i = 0 ; i < 10 ; i++ ) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tagNames.add("tag" + System.currentTimeMillis());
		}
		
    Client c = Client.create();
    WebResource res = c.resource(baseurl + "segment/create/"+movieName);
    String response = res.accept(MediaType.APPLICATION_XML_TYPE).post(String.class);
    assertNotNull(response);
    
    
		String xml = "<tags>";
		for ( String tagName : tagNames ) {
			xml += String.format("<tag name=\"%s\" segment=\"%s\"/>", tagName, movieName);
		}
		xml += "</tags>";

    res = c.resource(baseurl).path("tag").path("add");
    Form form = new Form();
    form.add("xml", xml);
    response = res
    		.type(MediaType.APPLICATION_FORM_URLENCODED)
    		.accept(MediaType.APPLICATION_XML_TYPE)
    		.post(String.class, form);
    assertNotNull(response);
  
    
    // Same scenario as the form test, but the id travels in the path, and cleartags/{id} retrains
    // after clearing.
    res = c.resource(baseurl).path("segment").path("cleartags").path(movieName);
    response = res
    		.type(MediaType.APPLICATION_FORM_URLENCODED)
    		.accept(MediaType.TEXT_PLAIN)
    		.post(String.class);
    
    assertEquals("ok", response);
    
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile,true,true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
    
    assertFalse(da.tagBySegment.contains(movieName));
	}

}
