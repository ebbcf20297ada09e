package mb.fw.net.common.util;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

/**
 * bean.xml 의 &lt;property name="" value=""/&gt; 요소.
 */
@Data
class Property {

	@JacksonXmlProperty(isAttribute = true)
	String name;

	@JacksonXmlProperty(isAttribute = true)
	String value;
}
