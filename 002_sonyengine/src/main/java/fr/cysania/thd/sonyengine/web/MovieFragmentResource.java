/*
 * JAX-RS endpoints under segment that create movie fragments and clear their tags, keeping the
 * engine from ThdEngine.getEngine() and the persistent store in step. Every endpoint funnels into
 * create, createAll or clearTags. Each of these updates the engine, writes to the entity store
 * held in the servlet context under DB_ENV, syncs that store, and retrains only when asked.
 * Variants differ only in how the id and retrain flag arrive. A missing or false flag means no
 * retraining, except on the plain path forms, which always retrain.
 */
package fr.cysania.thd.sonyengine.web;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.MovieFragment;
import fr.cysania.thd.sonyengine.core.SonyengineException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import thd.ThdEngine;

@Path("segment")
public class MovieFragmentResource {	

	/**
	 * Callers resolve retrain to a primitive, so null never reaches here. The DB_ENV attribute
	 * must already be set in the context before any request.
	 */
	private MovieFragment create(String id, boolean retrain, ServletContext context) {
		ThdEngine.getEngine().createMovieFragment(id);
		DbEnv dbenv = (DbEnv) context.getAttribute("DB_ENV");
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		MovieFragment fragment = new MovieFragment(id);
		da.movieFragmentById.put(fragment);
		// Syncing before retraining leaves the new fragment on disk even if retraining then fails.
		dbenv.sync();	
		if ( retrain ) {
			ThdEngine.getEngine().reTrain();
		}
		
		return fragment;
	}
	
	@POST
	@Path("create/{id}")
	@Produces({"application/xml","application/json"})
	public MovieFragment createPath(@PathParam("id") String id, @Context ServletContext context) {
		return create(id, true, context);
	}

	@POST
	@Path("create/{id}/{retrain}")
	@Produces({"application/xml","application/json"})
	public MovieFragment createPath(@PathParam("id") String id, @PathParam("retrain") Boolean retrain, @Context ServletContext context) {
		// Null and false both yield false, so unboxing never meets a null.
		return create(id, retrain!=null&&retrain, context);
	}

	@POST
	@Path("create")
	@Produces({"application/xml","application/json"})
	@Consumes("application/x-www-form-urlencoded")
	public MovieFragment createForm(@FormParam("id") String id, @FormParam("retrain") Boolean retrain, @Context ServletContext context) {
		// Unlike create/{id}, omitting the retrain field here means no retraining.
		return create(id, retrain!=null&&retrain, context);
	}
	
	@POST
	@Path("createall")
	@Produces({"application/xml","application/json"})
	@Consumes("application/x-www-form-urlencoded")
	public List<MovieFragment> createAll(@FormParam("xml") String xmldocstr, @FormParam("retrain") Boolean retrain, @Context ServletContext context) throws SonyengineException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputSource source = new InputSource(new StringReader(xmldocstr));
		Document doc = null;
		try {
			// reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(source);
		} catch (SAXException e) {
			e.printStackTrace();
			// All three parse failures become one checked SonyengineException whose message
			// carries the full input text.
			throw new SonyengineException("Exception when parsing " + xmldocstr, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SonyengineException("Exception when parsing " + xmldocstr, e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new SonyengineException("Exception when parsing " + xmldocstr, e);
		}				
		
		DbEnv dbenv = (DbEnv) context.getAttribute("DB_ENV");
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		// Matches segment elements at any depth in document order, so the root name is not
		// checked; a document with none yields an empty list.
		NodeList tags = doc.getElementsByTagName("segment");
		List<MovieFragment> list = new ArrayList<MovieFragment>();
		for ( int i = 0 ; i < tags.getLength() ; i++ ) {
			Element node = (Element)tags.item(i);
			String id = node.getAttribute("id");

			MovieFragment sequence = new MovieFragment(id);
			
			// Each fragment is registered in the engine and put into the index one at a time, but
			// the store is synced only once, after the loop.
			ThdEngine.getEngine().createMovieFragment(id);
			
			da.movieFragmentById.put(sequence);
			
			list.add(sequence);
		}	
		
		dbenv.sync();	
		// Retraining happens at most once for the whole batch.
		if ( retrain != null && retrain ) {
			ThdEngine.getEngine().reTrain();
		}
		return list;
	}

	/**
	 * Clears the engine's tags for the segment first, then deletes the stored tags under that
	 * segment key through tagBySegment.
	 */
	private void clearTags(String id, boolean retrain, ServletContext context) {
    ThdEngine.getEngine().clearTags(id); 

		DbEnv dbenv = (DbEnv) context.getAttribute("DB_ENV");
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		da.tagBySegment.delete(id);
		
		dbenv.sync();
		if ( retrain ) {
			ThdEngine.getEngine().reTrain();
		}
	}
	
  @POST
  @Path("cleartags/{id}")
  @Produces(MediaType.TEXT_PLAIN)
  public String clearTagsPath(@PathParam("id") String id, @Context ServletContext context) {
  	// The plain path form always retrains.
  	clearTags(id, true, context);
  	return "ok";
  }
	
  @POST
  @Path("cleartags/{id}/{retrain}")
  @Produces(MediaType.TEXT_PLAIN)
  public String clearTagsPath(@PathParam("id") String id, @PathParam("retrain") Boolean retrain, @Context ServletContext context) {
  	clearTags(id, retrain != null && retrain,context);
  	return "ok";
  }
	
	
  @POST
  @Path("cleartags")
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes("application/x-www-form-urlencoded")
  public String clearTagsForm(@FormParam("id") String id, @FormParam("retrain") Boolean retrain, @Context ServletContext context) {
  	// Form variant: omitting retrain clears without retraining.
  	clearTags(id,retrain!=null&&retrain,context);
  	return "ok";
  }
}
