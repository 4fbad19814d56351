package fr.cysania.thd.sonyengine.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * JUnit test suite
 *
 */
@RunWith(value = Suite.class)
@SuiteClasses(value = { TestEngineResource.class,
		TestMovieFragmentResource.class, TestTagResource.class, TestEngineAccessor.class,
		TestStatusResource.class })
public class AllTests {
}
