/*
 * Serves an HTML status page comparing the movie-fragment count reported by ThdEngine with the
 * count stored in the database, plus the tag count and database path. The DB_PATH and DB_ENV
 * servlet-context attributes must be set before the first request.
 */
package fr.cysania.thd.sonyengine.web;

import com.sun.jersey.api.view.Viewable;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import thd.ThdEngine;

@Path("status")
public class StatusResource {

	@GET
	@Produces(MediaType.TEXT_HTML)
	public Viewable info(@Context ServletContext context) {

		String dbpath = (String) context.getAttribute("DB_PATH");

		int segments_nb = ThdEngine.getEngine().getAllMovieFragments().size();
		

		DbEnv dbenv = (DbEnv) context.getAttribute("DB_ENV");
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());

		long segments_db_nb = da.movieFragmentById.count();

		long tags_nb = da.tagById.count();

		Map<String,Object> vars = new HashMap<String, Object>();
		
		// The "/status" template reads these exact keys.
		vars.put("dbpath", dbpath);
		vars.put("segments_nb", segments_nb);
		vars.put("segments_db_nb", segments_db_nb);
		vars.put("tags_nb", tags_nb);
		
		Viewable view = new Viewable("/status", vars);
		return view;
	}

}
