/*
 * Serves POST tag/add. It parses the xml form field, and for each tag element it registers the tag
 * with the engine, stores it as an untrained Tag and collects it for the answer. After flushing
 * the store, it asks the engine to train, and it answers the list as XML or JSON through the Tag
 * JAXB mapping.
 */
package fr.cysania.thd.sonyengine.web;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;
import fr.cysania.thd.sonyengine.core.SonyengineException;
import fr.cysania.thd.sonyengine.core.Tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resource that access tags
 *
 */
@Path("tag")
public class TagResource {

	/**
	 * Add a list of tags to their segments, and retrain if there are too many untrained tags
	 * @param xmldocstr a list of tags in xml format
	 * @param context the servlet context
	 * @return the list of tags
	 * @throws SonyengineException 
	 */
	@POST
	@Path("add")
	@Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public List<Tag> add(
			@FormParam("xml") String xmldocstr, 
			@Context ServletContext context) throws SonyengineException {
		Document doc = MovieFragmentResource.parse(xmldocstr);
		
		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		// Data accessor on the entity store
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		// getElementsByTagName walks the whole document, so tag elements at any depth count, not
		// only children of the root.
		NodeList nodes = doc.getElementsByTagName("tag");
		List<Tag> list = new ArrayList<Tag>();
		for(int i=0;i<nodes.getLength();++i) {
			Element node = (Element)nodes.item(i);
			// Stored untrained, until the engine is retrained
			Tag tag = new Tag(node.getAttribute("name"), node.getAttribute("segment"));
			EngineAccessor.getInstance().addTag(tag.getName(), tag.getSegment());
			// put replaces a stored tag with the same name and segment, which marks it untrained
			// again.
			da.tagById.put(tag);
			list.add(tag);
		}
		
		// The sync comes before training, so the stored tags are on disk even if training throws.
		dbenv.sync(); // Make the changes persistent
		
		// Retrains only past the untrained limit
		EngineAccessor.getInstance().train(false);
		
		return list;
	}
}
