/*
 * Groups the engine, movie fragment and tag resource test classes into one JUnit suite, run in the
 * listed order.
 */
package fr.cysania.thd.sonyengine.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({TestEngineResource.class, TestMovieFragmentResource.class, TestTagResource.class})
public class AllTests {

}
