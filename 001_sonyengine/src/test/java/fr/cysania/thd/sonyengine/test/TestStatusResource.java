/*
 * Integration tests of the HTML pages: the index must link to status, and the status page must
 * show fixed rows for a database reset to one segment, created without retraining, and one tag on
 * it. The rows are matched as raw HTML fragments, so any change to the table markup breaks them.
 */
package fr.cysania.thd.sonyengine.test;

import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import fr.cysania.thd.sonyengine.Constants;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * Tests of the pages of the running service
 */
public class TestStatusResource extends ServiceTestCase {

	/**
	 * The index page renders, with its link to the status
	 */
	@Test
	public void testIndex() {
		String page = service().accept(MediaType.TEXT_HTML).get(String.class);
		assertTrue(page, page.contains("href=\"status\""));
	}

	/**
	 * The status page renders the version and the counts of a database holding one segment and
	 * one untrained tag
	 */
	@Test
	public void testStatus() {
		WebResource res = service();
		// The reset makes the counts below absolute; after it, the single untrained tag stays
		// below the limit of 5 and stays untrained.
		res.path("engine").path("reset").post(String.class);
		String movieName = "movie" + System.nanoTime();
		res.path("segment").path("create").path(movieName).path("false").post(String.class);
		Form form = new Form();
		form.add("xml", String.format("<tags><tag name=\"a\" segment=\"%s\"/></tags>", movieName));
		res.path("tag").path("add").type(MediaType.APPLICATION_FORM_URLENCODED).post(String.class, form);
		
		String page = res.path("status").accept(MediaType.TEXT_HTML).get(String.class);
		String[] rows = { "Version</th><td>" + Constants.VERSION,
				"Database path</th><td>" + System.getProperty("database_path", TestEngineResource.DATABASE_PATH),
				"Untrained limit</th><td>5",
				"Untrained tags</th><td>1", "Segments in the engine</th><td>1",
				"Segments in the database</th><td>1", "Tags in the database</th><td>1" };
		for ( String row : rows ) {
			assertTrue(page, page.contains(row));
		}
	}
}
