/*
 * Jackson XML binding target: every repeated, unwrapped "bean" element becomes one array entry,
 * and Lombok generates the accessors.
 */
package mb.fw.net.common.util;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

@Data
public class SpringConfigBean {

    @JacksonXmlProperty(localName = "bean")
    @JacksonXmlElementWrapper(useWrapping = false)
    Bean[] bean;

}
