package fr.cysania.thd.sonyengine.web;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;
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

/**
 * Resource that access Segment (movie fragments)
 *
 */
@Path("segment")
public class MovieFragmentResource {

	/**
	 * Create one segment
	 * @param id unique id of the segment to create
	 * @param retrain retrain (as if new tags were added) if true
	 * @param context the servlet context
	 * @return the new segment
	 */
	private MovieFragment create(String id, boolean retrain, ServletContext context) {
		// The segment is created in the engine first, then stored in the database under the same
		// id.
		EngineAccessor.getInstance().createMovieFragment(id);
		
		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		MovieFragment fragment = new MovieFragment(id);
		da.movieFragmentById.put(fragment);

		// Synced before retraining, so the stored segment persists even if train() throws.
		dbenv.sync();

		// train() is the forced variant, so the untrained limit is not consulted.
		if(retrain) EngineAccessor.getInstance().train();
		
		return fragment;
	}
	
	/**
	 * Create one segment
	 * @param id unique id of the segment to create
	 * @param context the servlet context
	 * @return the segment
	 */
	@POST
	@Path("create/{id}")
	@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	public MovieFragment createPath(
			@PathParam("id") String id,
			@Context ServletContext context) {
		// This form has no flag and always retrains.
		return this.create(id, true, context); //force retraining !!! 
	}
	
	/**
	 * Create one segment, possibly without retraining
	 * @param id unique id of the segment to create
	 * @param retrain retrain flag; a null is treated as false (no retraining)
	 * @param context the servlet context
	 * @return the segment
	 */
	@POST
	@Path("create/{id}/{retrain}")
	@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	public MovieFragment createPath(
			@PathParam("id") String id,
			@PathParam("retrain") Boolean retrain,
			@Context ServletContext context) {
		// JAX-RS builds the Boolean with Boolean.valueOf, so any value other than "true" (any
		// case) gives false. A null also gives false.
		return this.create(id, retrain==null?false:retrain, context);
	}
	
	/**
	 * Create one segment
	 * @param id unique id of the segment to create
	 * @param retrain retrain flag; a null is treated as false (no retraining)
	 * @param context the servlet context
	 * @return the segment
	 */
	@POST
	@Path("create")
	@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public MovieFragment createForm(
			@FormParam("id") String id,
			@FormParam("retrain") Boolean retrain,
			@Context ServletContext context) {
		return this.create(id,retrain==null?false:retrain,context);
	}

	/**
	 * Create a list of segments
	 * @param xmldocstr a list of segments in xml format
	 * @param retrain should we retrain engine (as if new tags have been added)
	 * @param context the servlet context
	 * @return the list of segments
	 * @throws SonyengineException 
	 */
	@POST
	@Path("createall")
	@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public List<MovieFragment> createAll(
			@FormParam("xml") String xmldocstr, 
			@FormParam("retrain") Boolean retrain, 
			@Context ServletContext context) throws SonyengineException {
		Document doc = parse(xmldocstr);
		
		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		// Data accessor on the entity store
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
        // Takes every <segment> element at any depth, not only direct children of the root.
        NodeList nodes = doc.getElementsByTagName("segment");

        List<MovieFragment> list = new ArrayList<MovieFragment>();
        // With no segment elements the list stays empty, but sync and the optional retrain still
        // run.
        for(int i=0;i<nodes.getLength();++i) {
        	Element node = (Element)nodes.item(i);
        	String id = node.getAttribute("id");
        	MovieFragment sequence = new MovieFragment(id);
    		// Engine and database are written per segment. If one fails mid-loop, the earlier ones
    		// remain written, without the sync below.
    		EngineAccessor.getInstance().createMovieFragment(id);        		
    		da.movieFragmentById.put(sequence);
    		list.add(sequence);
        }
        
        dbenv.sync(); // Make the changes persistent
        
        // A missing retrain parameter means no retraining.
        if(retrain != null && retrain) EngineAccessor.getInstance().train();

		return list;
	}
	
	/**
	 * Parse an xml document
	 * @param xmldocstr the xml document
	 * @return the document
	 * @throws SonyengineException if the document is malformed or has a DOCTYPE
	 */
	static Document parse(String xmldocstr) throws SonyengineException {
		// Default factory settings apart from the DOCTYPE feature set below. Any failure is
		// rethrown as SonyengineException carrying the whole input text.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputSource source = new InputSource( new StringReader(xmldocstr) );
		Document doc = null;
		try {
			// Refuse DOCTYPE declarations to prevent external entity attacks
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(source);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new SonyengineException("Exception when parsing "+xmldocstr,e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SonyengineException("Exception when parsing "+xmldocstr,e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new SonyengineException("Exception when parsing "+xmldocstr,e);
		}
		return doc;
	}
	
	/**
	 * Clear all tags for a segment
	 * @param id name of segment for which a tag is cleared
	 * @param retrain should we retrain engine (as if some tags were removed)
	 * @param context the servlet context
	 */
	private void clearTags(String id, boolean retrain, ServletContext context) {
		// The engine call only clears tags. Retraining happens below, when requested.
		EngineAccessor.getInstance().clearTags(id);
		
		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		// Data accessor on the entity store
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		// Deletes every stored tag whose segment key equals id, through the secondary index.
		da.tagBySegment.delete(id);
		
		dbenv.sync(); // Make the changes persistent
		
		if(retrain) EngineAccessor.getInstance().train();
	}

	/**
	 * Remove all tags from a segment
	 * @param id name of segment for which a tag is removed
	 * @param context the servlet context
	 * @return the string ok
	 */
	@POST
	@Path("cleartags/{id}")
	@Produces(MediaType.TEXT_PLAIN)
	public String clearTagsPath(
			@PathParam("id") String id, 
			@Context ServletContext context) {
			// This form always retrains.
			this.clearTags(id, true, context);
			return "ok";
	}
	
	/**
	 * remove all tags from a segment
	 * @param id name of segment for which a tag is removed
	 * @param retrain a boolean to force retraining (as if we removed some tags). This allows to separate null from boolean
	 * @param context the servlet context
	 * @return the string ok
	 */
	@POST
	@Path("cleartags/{id}/{retrain}")
	@Produces(MediaType.TEXT_PLAIN)
	public String clearTagsPath(
			@PathParam("id") String id, 
			@PathParam("retrain") Boolean retrain, 
			@Context ServletContext context) {
			// Null or any value other than "true" means no retraining.
			this.clearTags(id, retrain==null?false:retrain, context);
			return "ok";
	}
	
	
	
	
	/**
	 * remove all tags from a segment
	 * @param id name of segment for which a tag is removed
	 * @param retrain a boolean to force retraining (as if we removed some tags). This allows to separate null from boolean
	 * @param context the servlet context
	 * @return the string ok
	 */
	@POST
	@Path("cleartags")
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String clearTagsForm(
			@FormParam("id") String id, 
			@FormParam("retrain") Boolean retrain, 
			@Context ServletContext context) {
			this.clearTags(id, retrain==null?false:retrain, context);
			return "ok";
	}
}
