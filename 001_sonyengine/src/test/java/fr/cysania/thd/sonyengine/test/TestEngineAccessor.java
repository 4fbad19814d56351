package fr.cysania.thd.sonyengine.test;

import com.sleepycat.persist.EntityIndex;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;
import fr.cysania.thd.sonyengine.core.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import thd.Neighbor;

/**
 * This basically a blackbox test where each individual function of the accessor is expected to
 * behave as advertised by its documentation
 *
 */
public class TestEngineAccessor {
	public static final String BASE_URL = "http://localhost:9080/sonyengine/";	//base url of the WS
	
	public static final String DATABASE_PATH = 
		"/Users/tester/dev/tmp/db";
	
	private DbEnv dbenv = null;	//the dbenv wrapper
	
	//the path to the database
	private File databasePathFile = null;
	private String baseurl = null;

	/**
	 * Create variables
	 */
	@Before
	public void setup() {
		// System properties override the defaults, so the same tests can target another database
		// or server.
		String databasepath = System.getProperty("database_path");
		if(databasepath==null) databasepath = DATABASE_PATH;
		databasePathFile = new File(databasepath);
		
		baseurl = System.getProperty("baseurl");
		if(baseurl==null) baseurl = BASE_URL;
	}
	
	/**
	 * Stop the wrapper
	 */
	@After
	public void teardown() {
		// Closes the environment opened by the test, if the test got that far.
		if(dbenv != null) dbenv.close();
	}
	
	/**
	 * When there are less untrained tags than the tolerance limit
	 */
	@Test
	public void testUntrainedBelowLimit() {
		//reset tag engine
		Client c = Client.create();
		WebResource res = c.resource(this.baseurl);
		// Reset comes first, so the exact count asserted below only sees this test's tags.
		String response = res.path("engine").path("reset").accept("text/plain").post(String.class);
		Assert.assertEquals(response, "ok");
		
		//untrained below limit
		String movieName = new StringBuilder("movie").append(System.currentTimeMillis()).toString();
		List<String> tagNames = new ArrayList<String>();
		for(int i=0; i<4; i++) {
			try {
				// Sleeping 1 ms makes each currentTimeMillis-based name distinct. Without it
				// several tags could share one name.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			tagNames.add(new StringBuilder("tag").append(System.currentTimeMillis()).toString());
		}

		//create segment	
		res = c.resource(new StringBuilder(baseurl).append("segment/create/").append(movieName).toString());
		
		response = res.accept(MediaType.APPLICATION_XML_TYPE).post(String.class);
		Assert.assertNotNull(response);
	
		//create bunch of tag
		{
			String xml ="<tags>";
			for(String tagName : tagNames) {
				xml += String.format("<tag name=\"%s\" segment=\"%s\"/>", tagName, movieName);
			}
			xml += "</tags>";
	
			res = c.resource(baseurl).path("tag").path("add");

			Form form = new Form();
			form.add("xml", xml);
			
			response = res.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_XML_TYPE).post(String.class,form);

			Assert.assertNotNull(response);
		}
		
		//initialize the dbenv
		dbenv = new DbEnv();
		// Opened only after the service calls, so it reads what the service has written.
		dbenv.setup(databasePathFile, true, true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		EntityIndex<String, Tag> ei = da.tagByTrained.subIndex(Boolean.FALSE);
		// Exactly the 4 tags added above must still be marked untrained.
		Assert.assertEquals(4L,ei.count());
	}
	
	/**
	 * Check that clearing the tags of a segment retrains the engine.
	 * When this happens, we expect that there are no more untrained tag
	 */
	@Test
	public void testUntrainedOverLimit() {
		String movieName = new StringBuilder("movie").append(System.currentTimeMillis()).toString();
		List<String> tagNames = new ArrayList<String>();
		// Six tags, each with a distinct time-based name thanks to the 1 ms sleep.
		for(int i=0; i<6; i++) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			tagNames.add(new StringBuilder("tag").append(System.currentTimeMillis()).toString());
		}

		//create segment	
		Client c = Client.create();
		WebResource res = c.resource(new StringBuilder(baseurl).append("segment/create/").append(movieName).toString());
		
		String response = res.accept(MediaType.APPLICATION_XML_TYPE).post(String.class);
		Assert.assertNotNull(response);
	
		//create bunch of tag
		{
			String xml ="<tags>";
			for(String tagName : tagNames) {
				xml += String.format("<tag name=\"%s\" segment=\"%s\"/>", tagName, movieName);
			}
			xml += "</tags>";
			res = c.resource(baseurl).path("tag").path("add");

			Form form = new Form();
			form.add("xml", xml);
			
			response = res.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_XML_TYPE).post(String.class,form);
			Assert.assertNotNull(response);
		}

		//remove the tags for the segment 
		res = c.resource(baseurl).path("segment").path("cleartags").path(movieName);

		// cleartags/{id} with no flag always retrains, so no untrained tag may remain afterwards.
		response = res.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept("text/plain").post(String.class);
		Assert.assertEquals("ok",response);
		
		//initialize the dbenv
		dbenv = new DbEnv();
		dbenv.setup(databasePathFile, true, true);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		//no tags for that segment
		Assert.assertFalse(da.tagBySegment.contains(movieName));
		
		//no untrained tags in databas
		EntityIndex<String, Tag> ei = da.tagByTrained.subIndex(Boolean.FALSE);
		Assert.assertEquals(0L,ei.count());
		
	}
	
	/**
	 * The engine calls, in this process: train(tagName) trains that tag only, and the finds read
	 * what has been trained, leaving out the segments already holding the tag
	 */
	@Test
	public void testEngineCalls() {
		EngineAccessor accessor = EngineAccessor.getInstance();
		accessor.clearAll();
		accessor.createMovieFragments("ref");
		accessor.addTags(new String[]{"a", "b", "wanted"}, "ref");
		accessor.addTags(new String[]{"a", "b"}, "close");
		accessor.addTags(new String[]{"a", "c"}, "far");
		accessor.addTags(new String[]{"a", "wanted"}, "done");
		
		// Only "wanted" is trained: nothing is shared yet, and "done" holds it
		accessor.train("wanted");
		List<Neighbor> found = accessor.findSomeMore("ref", "wanted", 0f, true, 0);
		Assert.assertEquals(2, found.size());
		Assert.assertEquals(0f, found.get(0).getWeight(), 0f);
		
		// close shares a and b of a, b, wanted; far shares a of a, b, wanted
		accessor.train("a");
		accessor.train("b");
		found = accessor.findSomeMore("ref", "wanted", 0.5f, true, 0);
		Assert.assertEquals(1, found.size());
		Assert.assertEquals("close", found.get(0).getMovieFragment().getName());
		Assert.assertEquals(2f / 3f, found.get(0).getWeight(), 0.001f);
		Assert.assertEquals("far", accessor.findMore("ref", "wanted", 0f, false).getMovieFragment().getName());
		
		Assert.assertEquals("wanted", accessor.tagNamed("wanted").getName());
		Assert.assertNull(accessor.tagNamed("none"));
		Assert.assertEquals("ref", accessor.movieFragmentNamed("ref").getName());
		Assert.assertNull(accessor.movieFragmentNamed("none"));
	}
}
