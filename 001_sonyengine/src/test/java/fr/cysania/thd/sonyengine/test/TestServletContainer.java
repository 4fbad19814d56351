package fr.cysania.thd.sonyengine.test;

import static org.junit.Assert.assertNotNull;

import fr.cysania.thd.sonyengine.web.ServletContainer;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Tests of the start of the servlet, run in this process
 */
public class TestServletContainer {

	/**
	 * A start refused for a non-numeric untrained limit leaves the database closed, so its lock
	 * file is free
	 * @throws Exception
	 */
	@Test
	public void testRefusedStartClosesDatabase() throws Exception {
		File home = new File(System.getProperty("java.io.tmpdir"), "sonyengine-refused" + System.nanoTime());
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.setInitParameter(ServletContainer.INIT_DATABASE_PATH, home.getPath());
		context.setInitParameter(ServletContainer.UNTRAINED_LIMIT, "five");
		ServletHolder holder = context.addServlet(ServletContainer.class, "/*");
		holder.setInitParameter("com.sun.jersey.config.property.packages", "fr.cysania.thd.sonyengine.web");
		holder.setInitOrder(1);
		try {
			server.start();
		} catch (Exception e) {
			// the start is refused
		} finally {
			server.stop();
		}
		
		FileChannel channel = FileChannel.open(new File(home, "je.lck").toPath(), StandardOpenOption.WRITE);
		try {
			assertNotNull(channel.tryLock());
		} finally {
			channel.close();
		}
	}
}
