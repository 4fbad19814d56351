/*
 * Serves POST engine/reset: it empties the engine, then both primary indexes of the store, and
 * flushes the store so that later read-only opens see it empty. It answers ok as plain text.
 */
package fr.cysania.thd.sonyengine.web;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;

import javax.servlet.ServletContext;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Resource that access the engine as a whole
 *
 */
@Path("engine")
public class EngineResource {

	/**
	 * Get rid of every segment and tag, in the engine and in the database
	 * @param context the servlet context
	 * @return the string ok
	 */
	@POST
	@Path("reset")
	@Produces(MediaType.TEXT_PLAIN)
	public String reset(@Context ServletContext context) {
		EngineAccessor.getInstance().clearAll();
		
		// Retrieve the database connection
		DbEnv dbenv = (DbEnv)context.getAttribute(ServletContainer.DB_ENV_ATTRIBUTE);
		// Data accessor on the entity store
		DataAccessor da = new DataAccessor(dbenv.getEntityStore());
		
		// Deleting from the primary indexes also empties the secondary ones.
		da.tagById.map().clear();
		da.movieFragmentById.map().clear();
		
		dbenv.sync(); // Make the changes persistent
		return "ok";
	}
}
