/*
 * Berkeley DB entity and JAXB root element for a segment that holds only its id, which is both the
 * primary key and the id attribute of the XML answer.
 */
package fr.cysania.thd.sonyengine.core;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A segment (movie fragment), as stored and answered
 *
 */
@Entity
@XmlRootElement(name = "segment")
@XmlAccessorType(XmlAccessType.FIELD)
public class MovieFragment {
	/**
	 * With field access, JAXB reads this private field without a setter, and the caller must
	 * supply the key.
	 */
	@PrimaryKey
	@XmlAttribute
	private String id;	//unique id of the segment

	/**
	 * For the store and JAXB
	 */
	private MovieFragment() {
	}

	/**
	 * Create a segment
	 * @param id unique id of the segment
	 */
	public MovieFragment(String id) {
		this.id = id;
	}

	/**
	 * @return the id of the segment
	 */
	public String getId() {
		return id;
	}
}
