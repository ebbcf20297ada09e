/*
 * Reads a Spring-style XML file into a SpringConfigBean with Jackson's XmlMapper, ignoring
 * elements the model does not declare. main shows the intended use: it loads bean.xml from the
 * classpath and turns the beans into plain maps. It then takes the adaptor settings from the first
 * bean whose class is AdaptorConfigBean.
 */
package mb.fw.net.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

public class SpringConfigBeanUtil {

    public static void main(String[] args) throws IOException {

        // ClassPathResource.getFile only works when the resource sits on the file system, not
        // inside a jar.
        File file = new ClassPathResource("bean.xml").getFile();

        SpringConfigBean springBeans = SpringConfigBeanUtil.parse(file);
        ObjectMapper mapper = new ObjectMapper();
        // Converting to plain maps lets the loop read the "clazz" and "property" keys without
        // typed accessors.
        List<Map<String,Object>> list = mapper.convertValue(springBeans.getBean(), List.class);


        String adaptorName = null;
        String port = null;
        String heartBeatInterval = null;
        String heartbeatMsgType = null;
        for (Map<String,Object> map : list) {
            if (!map.get("clazz").equals("com.mb.indigo2.springsupport.AdaptorConfigBean")) {
                continue;
            }
            ArrayList<LinkedHashMap> propList = (ArrayList<LinkedHashMap>)map.get("property");
            for (LinkedHashMap propMap : propList) {
                if (propMap.get("name").equals("adaptorName")) {
                    adaptorName =(String) propMap.get("value");
                }
                if (propMap.get("name").equals("port")) {
                    port =(String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartBeatInterval")) {
                    heartBeatInterval =(String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartbeatMsgType")) {
                    heartbeatMsgType =(String) propMap.get("value");
                }
            }
            // Only the first AdaptorConfigBean entry is read; any later ones are ignored.
            break;
        }

    }

    public static SpringConfigBean parse(File file) throws IOException {
        XmlMapper xmlMapper = new XmlMapper();
        // Turning this off lets XML attributes and children that the model does not declare pass
        // without errors.
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The file is read into one string first; the stream is closed by inputStreamToString.
        String xml = inputStreamToString(new FileInputStream(file));
        return xmlMapper.readValue(xml, SpringConfigBean.class);
    }

    /**
     * Joins the lines without their line terminators, so "a\nb" becomes "ab". It reads with the
     * platform default charset and closes the stream once the end is reached.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();

        return sb.toString();
    }
}
