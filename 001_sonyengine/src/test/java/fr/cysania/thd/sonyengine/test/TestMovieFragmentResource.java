/*
 * Integration tests of the segment resource: each drives the running service over HTTP, then
 * checks the effect in a read-only open of the database. Ids carry System.nanoTime so that they
 * differ from ids stored by earlier runs.
 */
package fr.cysania.thd.sonyengine.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import fr.cysania.thd.sonyengine.core.DataAccessor;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * Tests of the segment resource, against the running service and its database
 */
public class TestMovieFragmentResource extends ServiceTestCase {

	/**
	 * A segment created through the path and one through the form are both stored, and the JSON
	 * answers carry their ids
	 */
	@Test
	public void testCreate() {
		String pathId = "movie" + System.nanoTime();
		String formId = "movie" + System.nanoTime();
		String response = service().path("segment").path("create").path(pathId)
				.accept(MediaType.APPLICATION_JSON_TYPE).post(String.class);
		assertTrue(response, response.contains(pathId));
		
		Form form = new Form();
		form.add("id", formId);
		form.add("retrain", "false");
		response = service().path("segment").path("create")
				.type(MediaType.APPLICATION_FORM_URLENCODED)
				.accept(MediaType.APPLICATION_JSON_TYPE)
				.post(String.class, form);
		assertTrue(response, response.contains(formId));
		
		DataAccessor da = openDatabase();
		assertTrue(da.movieFragmentById.contains(pathId));
		assertTrue(da.movieFragmentById.contains(formId));
	}

	/**
	 * Only create/{id} always retrains: create/{id}/false leaves the untrained tags as they are
	 */
	@Test
	public void testCreateRetrain() {
		WebResource res = service();
		// The reset makes the untrained count absolute, free of tags left by other tests.
		assertEquals("ok", res.path("engine").path("reset").accept(MediaType.TEXT_PLAIN).post(String.class));
		
		String movieName = "movie" + System.nanoTime();
		res.path("segment").path("create").path(movieName).path("false").post(String.class);
		Form form = new Form();
		// %1$s reuses the first argument, so tags a and b both go on the same segment.
		form.add("xml", String.format("<tags><tag name=\"a\" segment=\"%s\"/><tag name=\"b\" segment=\"%1$s\"/></tags>", movieName));
		res.path("tag").path("add").type(MediaType.APPLICATION_FORM_URLENCODED).post(String.class, form);
		
		// After a create with /false, both tags must still be untrained; two is below the
		// untrained limit of 5, so add did not retrain.
		res.path("segment").path("create").path(movieName + "x").path("false").post(String.class);
		DataAccessor da = openDatabase();
		assertEquals(2L, da.tagByTrained.subIndex(Boolean.FALSE).count());
		// Closed before the next request, so the next open sees the later writes and teardown
		// closes only the last handle.
		dbenv.close();
		
		// Without /false, create retrains, so afterwards no tag may be untrained.
		res.path("segment").path("create").path(movieName + "y").post(String.class);
		da = openDatabase();
		assertEquals(0L, da.tagByTrained.subIndex(Boolean.FALSE).count());
	}

	/**
	 * createall refuses malformed xml and a DOCTYPE, and stores nothing of them
	 */
	@Test
	public void testCreateAllRefused() {
		String malformedId = "movie" + System.nanoTime();
		String doctypeId = "movie" + System.nanoTime();
		String[] documents = {
				String.format("<segments><segment id=\"%s\"/>", malformedId),
				String.format("<!DOCTYPE segments [<!ENTITY x \"y\">]><segments><segment id=\"%s\"/></segments>", doctypeId) };
		
		WebResource res = service().path("segment").path("createall");
		for ( String xml : documents ) {
			Form form = new Form();
			form.add("xml", xml);
			try {
				// For String.class, the Jersey client throws UniformInterfaceException on a status
				// of 300 or more, so reaching fail means the post succeeded.
				res.type(MediaType.APPLICATION_FORM_URLENCODED).post(String.class, form);
				fail("accepted " + xml);
			} catch (UniformInterfaceException e) {
				assertEquals(500, e.getResponse().getStatus());
			}
		}
		
		DataAccessor da = openDatabase();
		// Both documents name a segment, so its absence shows that nothing of a refused document
		// was stored.
		assertFalse(da.movieFragmentById.contains(malformedId));
		assertFalse(da.movieFragmentById.contains(doctypeId));
	}
}
