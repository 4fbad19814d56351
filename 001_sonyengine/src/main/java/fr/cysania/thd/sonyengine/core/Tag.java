/*
 * Berkeley DB entity and JAXB root element for one tag placed on one segment. The constructor
 * derives the primary key from the name and segment, so storing the same pair again writes over
 * the stored tag rather than adding one. Three secondary keys let DataAccessor find tags by name,
 * segment or trained flag.
 */
package fr.cysania.thd.sonyengine.core;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A tag on a segment, as stored and answered
 *
 */
@Entity
@XmlRootElement(name = "tag")
@XmlAccessorType(XmlAccessType.FIELD)
public class Tag {
	@PrimaryKey
	@XmlTransient
	private String id;	//one per (name, segment) pair
	
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	@XmlAttribute
	private String name;	//name of the tag
	
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	@XmlAttribute
	private String segment;	//id of the tagged segment
	
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	@XmlAttribute
	private Boolean trained;	//has the engine been trained with this tag ?

	/**
	 * For the store and JAXB
	 */
	private Tag() {
	}

	/**
	 * Create an untrained tag
	 * @param name name of the tag
	 * @param segment id of the tagged segment
	 */
	public Tag(String name, String segment) {
		// For example, name a on segment movie1 gives the key a@movie1.
		this.id = name + "@" + segment;
		this.name = name;
		this.segment = segment;
		// A new tag always starts untrained, so a put over an existing pair also sets its stored
		// flag back to false.
		this.trained = Boolean.FALSE;
	}

	/**
	 * @return the name of the tag
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the id of the tagged segment
	 */
	public String getSegment() {
		return segment;
	}

	/**
	 * @param trained has the engine been trained with this tag ?
	 */
	public void setTrained(Boolean trained) {
		this.trained = trained;
	}
}
