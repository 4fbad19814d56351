package fr.cysania.thd.sonyengine.web;

import com.sleepycat.persist.EntityCursor;

import fr.cysania.thd.sonyengine.core.DataAccessor;
import fr.cysania.thd.sonyengine.core.DbEnv;
import fr.cysania.thd.sonyengine.core.EngineAccessor;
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

/**
 * The one and only servlet
 * 
 *
 */
public class ServletContainer extends com.sun.jersey.spi.container.servlet.ServletContainer {

	/**
	 * The path to the database
	 */
	public static final String INIT_DATABASE_PATH = "initDatabasePath";
	
	/**
	 * This is the number of untrained tag allowed before we retrain
	 */
	public static final String UNTRAINED_LIMIT = "untrainedLimit";
	
	private static final long serialVersionUID = -447765110849619632L;
	
	/**
	 * attribute containing the bdb wrapper
	 */
	public static final String DB_ENV_ATTRIBUTE = "DB_ENV";
	
	/**
	 * attribute for the db path
	 */
	public static final String DB_PATH_ATTRIBUTE = "DB_PATH";
	
	/**
	 * Attribute for the limit of untrained tags allowed before a retrain
	 */
	public static final String UNTRAINED_LIMIT_ATTRIBUTE = "UNTRAINED_LIMIT";

	/**
	 * Simple constructor
	 */
	public ServletContainer() {
	}
	
	/**
	 * Construct from webapp configuration. Calls the construtor in super
	 * @param appClass a webapp configuration
	 */
	public ServletContainer(Class<? extends Application> appClass) {
		super(appClass);
	}
	
	/**
	 * Construct from a WebApp (ie. one servlet - one resource), calls the constructor of super
	 * @param app a WebApp
	 */
	public ServletContainer(Application app) {
		super(app);
	}
	
	/**
	 * Initialize this servlet
	 * @throws javax.servlet.ServletException
	 */

	@Override
	public void init() throws ServletException {
		// log4j is configured before super.init(), so Jersey's own start-up logging goes through
		// it.
		String log4jLocation = getInitParameter("log4j-properties-location");
		ServletContext sc = getServletContext();
		
		if (log4jLocation == null) {
			System.err.println("*** No log4j-properties-location init param, so initializing log4j with BasicConfigurator");
			BasicConfigurator.configure();
		} else {
			Properties prop = new Properties();
			//Read properties for logging from a servlet context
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
					} catch (IOException e) {}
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
		
		// A missing or empty path stops the servlet from starting.
		if (databasePath == null || databasePath.length() == 0) {
			throw new ServletException("Database path not found (null or empty)");
		}
		
		//Create file for database
		File databasePathFile = new File(databasePath);
		
		try {
			// mkdirs also creates any missing parent directories.
			if (!databasePathFile.exists()) databasePathFile.mkdirs();
		} catch (Exception e) {
			throw new ServletException("Unable to create database path " + databasePath, e);
		}
		
		// Initialize the environment
		DbEnv env = new DbEnv();
		try {
			env.setup(databasePathFile, false, true);
		
			// Store the environment so it can be closed
			sc.setAttribute(DB_ENV_ATTRIBUTE, env);
		
			// Store the path
			sc.setAttribute(DB_PATH_ATTRIBUTE, databasePath);
		
			// Store the untrained borne		
			String untrainedLimitStr = getServletContext().getInitParameter(UNTRAINED_LIMIT);
		
			int untrainedLimit = 0; //default value for retraining
			if (untrainedLimitStr != null) {
				// A non-numeric value throws NumberFormatException and aborts init. The default 0 lets
				// a single untrained tag trigger retraining when not forced.
				untrainedLimit = Integer.parseInt(untrainedLimitStr);
			}
			// Kept in the context for the status page.
			sc.setAttribute(UNTRAINED_LIMIT_ATTRIBUTE, new Integer(untrainedLimit));
		
			//Configure engine accessor
			EngineAccessor.getInstance().setUntrainedLimit(untrainedLimit);
			// Ignored if the accessor already holds an environment.
			EngineAccessor.getInstance().setDbEnv(env);
		
		
			//Load Movie Fragments and tags 
			DataAccessor da = new DataAccessor(env.getEntityStore());
		
			//We load movie fragments
			EntityCursor<MovieFragment> movieFragmentItems = da.movieFragmentById.entities();
			try {
				// Rebuilds the in-memory engine from the database. Segments come first, so each tag's
				// segment is already in the engine when addTag names it.
				for (MovieFragment item : movieFragmentItems) {
					EngineAccessor.getInstance().createMovieFragment(item.getId());
				}
			} finally {
				movieFragmentItems.close();
			}
		
			//We load tags
			EntityCursor<Tag> tagItems = da.tagById.entities();
			try {
				for (Tag item : tagItems) {
					EngineAccessor.getInstance().addTag(item.getName(), item.getSegment());
				}
			} finally {
				tagItems.close();
			}

			// Forced retrain after reloading, whatever the limit. It also marks every stored tag
			// trained.
			EngineAccessor.getInstance().train();		
		} catch (RuntimeException e) {
			// A failed init is never followed by destroy, so the environment is closed here
			env.close();
			throw e;
		}
	}

	/**
	 * Close the database wrapper 
	 */
	@Override
	public void destroy() {
		// Jersey's web application is destroyed first, while the environment is still open
		super.destroy();
		// Closes the environment stored by init, if init got that far.
		DbEnv env = (DbEnv)getServletContext().getAttribute(DB_ENV_ATTRIBUTE);
		if (env != null) {
			env.close();
		}
	}
}
