/*
 * Jackson XML binding target for a bean element: the XML name class maps to clazz, id binds by its
 * own name, and repeated property elements without a wrapper collect into the Property array.
 */
package mb.fw.net.common.util;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
class Bean {
	@JacksonXmlProperty(localName = "class")
	String clazz;

	String id;

	@JacksonXmlProperty(localName = "property")
	@JacksonXmlElementWrapper(useWrapping = false)
	Property[] property;

}
