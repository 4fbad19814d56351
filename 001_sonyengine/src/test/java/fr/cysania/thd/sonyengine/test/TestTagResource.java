/*
 * Integration test of tag/add: it posts six tags on a fresh segment, one more than the untrained
 * limit, then checks the XML answer and each secondary index in a read-only open of the database.
 */
package fr.cysania.thd.sonyengine.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.representation.Form;

import fr.cysania.thd.sonyengine.core.DataAccessor;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * Tests of the tag resource, against the running service and its database
 */
public class TestTagResource extends ServiceTestCase {

	/**
	 * Each tag added is stored under its name and its segment, and more tags than the untrained
	 * limit (5) retrain at once
	 */
	@Test
	public void testAdd() {
		String movieName = "movie" + System.nanoTime();
		service().path("segment").path("create").path(movieName).path("false").post(String.class);
		
		String xml = "<tags>";
		for ( int i = 0 ; i < 6 ; i++ ) {
			// Names start with the segment id, so tags from earlier runs can't satisfy
			// tagByName.contains.
			xml += String.format("<tag name=\"%s\" segment=\"%s\"/>", movieName + "tag" + i, movieName);
		}
		xml += "</tags>";
		Form form = new Form();
		form.add("xml", xml);
		String response = service().path("tag").path("add")
				.type(MediaType.APPLICATION_FORM_URLENCODED)
				.accept(MediaType.APPLICATION_XML_TYPE)
				.post(String.class, form);
		assertTrue(response, response.contains(movieName + "tag5"));
		
		DataAccessor da = openDatabase();
		for ( int i = 0 ; i < 6 ; i++ ) {
			assertTrue(da.tagByName.contains(movieName + "tag" + i));
		}
		assertEquals(6L, da.tagBySegment.subIndex(movieName).count());
		// Counts untrained tags across the whole store, so it relies on the retrain having trained
		// every stored tag.
		assertEquals(0L, da.tagByTrained.subIndex(Boolean.FALSE).count());
	}
}
