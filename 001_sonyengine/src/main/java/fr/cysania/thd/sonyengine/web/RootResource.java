package fr.cysania.thd.sonyengine.web;

import com.sun.jersey.api.view.Viewable;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The base resource
 *
 */
@Path("")
public class RootResource {
	
	/**
	 * Render the index page
	 * @param servlet servlet context
	 * @return the index view
	 */
	@GET 
	@Produces(MediaType.TEXT_HTML)	
	public Viewable index(@Context ServletContext servlet) {
		// The index view receives an empty variable map.
		Map<String,Object> vars = new HashMap<String,Object>();
		Viewable view = new Viewable("/index", vars);
		return view;
	}
}
