package fr.cysania.thd.sonyengine.web;

import com.sleepycat.persist.EntityCursor;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.MovieFragment;
import fr.cysania.thd.sonyengine.core.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.ws.rs.core.Application;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

import thd.ThdEngine;

/**
 * This servlet container initializes log4j.
 * <ul> 
 * <li>Either you mention a log4j configuration file url:
 * <pre>&lt;init-param&gt;
 *  &lt;param-name&gt;log4j-properties-location&lt;/param-name&gt;
 *  &lt;param-value&gt;/WEB-INF/log4j.properties&lt;/param-value&gt;
 *&lt;/init-param&gt;</pre>
 * <li>Or if there is no such declaration it initializes the properties with the {@link BasicConfigurator}.
 * </ul> 
 * The servlet container also access the Berkley DB database connection and closes it when tomcat exits
 * <pre>&lt;init-param&gt;
 *    &lt;param-name&gt;initDatabasePath&lt;/param-name&gt;
 *    &lt;param-value&gt;/path/to/db&lt;/param-value&gt;
 *&lt;/init-param&gt;</pre>
 */
public class ServletContainer extends
		com.sun.jersey.spi.container.servlet.ServletContainer {
  
  /**
   * Read from the context init parameters, not the servlet's own, unlike the log4j location.
   */
  final static public String INIT_DATABASE_PATH = "initDatabasePath";
  
	private static final long serialVersionUID = -447765110849619632L;
  /**
   * MovieFragmentResource looks this attribute up by the literal "DB_ENV", so both must stay
   * equal.
   */
  final static public String DB_ENV_ATTRIBUTE = "DB_ENV";
  final static public String DB_PATH_ATTRIBUTE = "DB_PATH";
	
	public ServletContainer() {
	}

	public ServletContainer(Class<? extends Application> appClass) {
		super(appClass);
	}

	public ServletContainer(Application app) {
		super(app);
	}

	/**
	 * Log4j is configured before super.init and the database setup, so anything logged later uses
	 * that configuration.
	 */
	@Override
	public void init() throws ServletException{
		String log4jLocation = getInitParameter("log4j-properties-location");
		ServletContext sc = getServletContext();
		
    if (log4jLocation == null) {
      System.err.println("*** No log4j-properties-location init param, so initializing log4j with BasicConfigurator");
      BasicConfigurator.configure();        
    } else {
      Properties prop = new Properties();
      InputStream propStream = sc.getResourceAsStream(log4jLocation);
      if (propStream != null) {
        try {
					prop.load(propStream);
				} catch (IOException e) {
		      System.err.println("*** " + log4jLocation + " file not found, so initializing log4j with BasicConfigurator");                
		      BasicConfigurator.configure();                    
				} finally {
					try {
						propStream.close();
					} catch (IOException e) {
					}
				}
        System.out.println("Initializing log4j with: " + log4jLocation);
        PropertyConfigurator.configure(prop);
      } else {
        System.err.println("*** " + log4jLocation + " file not found, so initializing log4j with BasicConfigurator");                
        BasicConfigurator.configure();        
      }
    }

		super.init();
		
		String databasePath = getServletContext().getInitParameter(INIT_DATABASE_PATH);
		
		// A missing or empty path aborts startup, so later code never handles a null path.
		if ( databasePath == null || databasePath.length() == 0 ) {
			throw new ServletException("Database path not found (null or empty)");
		}
		
		File databasePathFile = new File(databasePath);
		try {
			if ( ! databasePathFile.exists() ) {
				databasePathFile.mkdirs();
			}
		} catch ( Exception e ) {
			throw new ServletException("Unable to create database path " + databasePath, e);
		}
		
		DbEnv env = new DbEnv();
		try {
			env.setup(databasePathFile,false,true);
		
			sc.setAttribute(DB_ENV_ATTRIBUTE, env);
			sc.setAttribute(DB_PATH_ATTRIBUTE, databasePath);
		
			// Retrieve tags and sequences already provided and create them
			DataAccessor da = new DataAccessor(env.getEntityStore());
		
			// Rebuilds engine state from the store. Fragments are replayed before tags, so each tag's
			// segment already exists in the engine when the tag is added.
			EntityCursor<MovieFragment> movieFragmentItems = da.movieFragmentById.entities();
			try {
	  		for ( MovieFragment item : movieFragmentItems ) {
	  			ThdEngine.getEngine().createMovieFragment(item.getId());
	  		}
			} finally {
				// Cursors are closed in finally so an engine exception does not leave them open.
				movieFragmentItems.close();
			}

			EntityCursor<Tag> tagItems = da.tagById.entities();
			try {
	  		for ( Tag item : tagItems ) {
	  			ThdEngine.getEngine().addTag(item.getName(),item.getSegment());
	  		}
			} finally {
				tagItems.close();
			}
			// Retrains once after all items are loaded instead of once per item.
			ThdEngine.getEngine().reTrain();
		} catch (RuntimeException e) {
			// A failed init is never followed by destroy, so the environment is closed here
			env.close();
			throw e;
		}
	}

	public void destroy() {
	  // Jersey's web component is destroyed first, while the environment is still open
	  super.destroy();
    // The attribute is absent if init failed before storing it, hence the null check.
    DbEnv env = (DbEnv) getServletContext().getAttribute(DB_ENV_ATTRIBUTE);
	  if (env != null) {
	    env.close();
	  }
	}
}
