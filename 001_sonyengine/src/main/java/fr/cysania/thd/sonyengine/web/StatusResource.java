package fr.cysania.thd.sonyengine.web;

import com.sun.jersey.api.view.Viewable;

import fr.cysania.thd.sonyengine.Constants;
import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Resource that gives the status of the service
 *
 */
@Path("status")
public class StatusResource {
	
	/**
	 * Render the status page with database and engine counts
	 * @param context the servlet context
	 * @return the status view
	 */
	@GET 
	@Produces(MediaType.TEXT_HTML)	
	public Viewable info(@Context ServletContext context) {

		//We query the status here
		String dbpath = (String) context.getAttribute(ServletContainer.DB_PATH_ATTRIBUTE);
		// The limit as read at start-up.
		Integer untrained_limit = (Integer) context.getAttribute(ServletContainer.UNTRAINED_LIMIT_ATTRIBUTE);
		// The untrained count comes from the database, but segments_nb comes from the engine.
		// Comparing it with segments_db_nb shows whether the two disagree.
		Long untrained_count = new Long(EngineAccessor.getInstance().getUntrainedCount());
		int segments_nb = EngineAccessor.getInstance().getAllMovieFragments().size();

		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		long segments_db_nb = da.movieFragmentById.count();
		long tags_nb = da.tagById.count();
		
		Map<String,Object> vars = new HashMap<String,Object>();
		vars.put("dbpath", dbpath);
		vars.put("untrained_limit", untrained_limit);
		vars.put("untrained_count", untrained_count);
		vars.put("segments_nb", segments_nb);
		vars.put("segments_db_nb", segments_db_nb);
		vars.put("tags_nb", tags_nb);
		vars.put("version", Constants.VERSION);
		
		Viewable view = new Viewable("/status", vars);
		
		return view;	
	}
}
