/*
 * Boots the network adaptor. main reads the adaptor name, port and heartbeat settings from the
 * AdaptorConfigBean entry in bean.xml into static fields, records the process ID under
 * ../../im/pid, runs init, and only then starts the Spring context. init copies product.properties
 * into system properties and reads HA settings from application.properties or, if that is absent,
 * from application.yml. With HA enabled, healthChk blocks startup while it polls a remote host
 * over TCP, running a heartbeat agent and CmcsServer built from the static fields; once a probe
 * fails it stops them and returns so Spring can start. Without HA, an optional secondary stop URL
 * gets a POST before startup.
 */
package mb.fw.net;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.mb.indigo2.imagent.CmcsServer;
import com.mb.indigo2.imagent.DefaultHeartbeatAgent;
import com.mb.indigo2.springsupport.AdaptorConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.yaml.snakeyaml.Yaml;

/**
 * bean.xml is read twice: by hand in main, before any context exists, for the values the PID file
 * and HA phase need, and again by Spring through ImportResource once the context starts.
 */
@SpringBootApplication
@EnableScheduling
@ImportResource("classpath:bean.xml")
public class NetworkAdaptorApplication {

    private final static Logger log = LoggerFactory.getLogger(NetworkAdaptorApplication.class);
    /**
     * Set in main just before init, so it is still null while init and healthChk run.
     */
    public static String[] args;

    URL fileUrl;

    String separator = FileSystems.getDefault().getSeparator();

    /**
     * main fills these from bean.xml and healthChk reads them. Any of them stays null if its bean
     * or property is missing, and Integer.parseInt on null then throws inside healthChk's startup
     * block.
     */
    static String adaptorName = null;
    static String adaptorPort = null;
    static String heartBeatInterval = null;
    static String heartbeatMsgType = null;

    static Yaml yaml = new Yaml();

    public static void main(String[] args) throws InterruptedException, IOException {

        InputStream beanXml = new ClassPathResource("bean.xml").getInputStream();
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(beanXml));
        String line;
        // Lines are joined without separators, so the parsed XML text has no line breaks.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();

        String xml = sb.toString();

        // Reading the document as a List makes Jackson map each child element of the root to a
        // LinkedHashMap, keyed by its attributes, such as class, and by its nested elements, such
        // as property.
        List<Map<String, Object>> list = xmlMapper.readValue(xml, List.class);
        log.info("SpringConfigBean ==> {}", list);

        for (Map<String, Object> map : list) {
            if (!map.containsKey("class")) {
                continue;
            }
            if (!map.get("class").equals("com.mb.indigo2.springsupport.AdaptorConfigBean")) {
                continue;
            }
            Object obj = map.get("property");
            // Several property elements under one bean come back as an ArrayList of maps, and a
            // single property element comes back as one map, so both shapes get the same four name
            // checks.
            if (obj instanceof ArrayList) {
                ArrayList<LinkedHashMap> propList = (ArrayList<LinkedHashMap>) obj;
                for (LinkedHashMap propMap : propList) {
                    log.info("propMap {}", propMap);
                    if (propMap.get("name").equals("adaptorName")) {
                        adaptorName = (String) propMap.get("value");
                    }
                    if (propMap.get("name").equals("port")) {
                        adaptorPort = (String) propMap.get("value");
                    }
                    if (propMap.get("name").equals("heartBeatInterval")) {
                        heartBeatInterval = (String) propMap.get("value");
                    }
                    if (propMap.get("name").equals("heartbeatMsgType")) {
                        heartbeatMsgType = (String) propMap.get("value");
                    }
                }
            } else {
                LinkedHashMap propMap = (LinkedHashMap) obj;
                log.info("propMap {}", propMap);
                if (propMap.get("name").equals("adaptorName")) {
                    adaptorName = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("port")) {
                    adaptorPort = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartBeatInterval")) {
                    heartBeatInterval = (String) propMap.get("value");
                }
                if (propMap.get("name").equals("heartbeatMsgType")) {
                    heartbeatMsgType = (String) propMap.get("value");
                }
            }
            // Only the first AdaptorConfigBean is used; later matches are ignored.
            break;
        }

        AdaptorConfig.getInstance().setAdaptorName(adaptorName);

        String pidName = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name has the form pid@host on common JVMs, so 12345@server gives 12345.
        String pidNumber = pidName.substring(0, pidName.indexOf("@"));
        log.info("Start PID : " + pidNumber);

        Path pidPath = Paths.get("../../im/pid/" + adaptorName);
        Path pidDir = Paths.get("../../im/pid");

        if (Files.notExists(pidDir)) {
            Files.createDirectories(pidDir);
        }

        // The file named after the adaptor is only read here; writes go to the _tmp file beside
        // it. A matching PID writes nothing, while a different or absent record puts the current
        // PID in <name>_tmp and truncates any earlier content.
        if (Files.exists(pidPath)) {
            byte[] pidBytes = Files.readAllBytes(pidPath);
            String existsPid = new String(pidBytes);
            log.info("old Pid File : " + existsPid + " , new pid : " + pidNumber);

            // PID differs from the recorded one: write the new PID to a temporary file
            if (!pidNumber.equals(existsPid)) {
                log.info("create tmp file");
                Path tmpPidPath = Paths.get("../../im/pid/" + adaptorName + "_tmp");
                Files.write(tmpPidPath, pidNumber.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }

        } else {
            log.info("create tmp file");
            Path tmpPidPath = Paths.get("../../im/pid/" + adaptorName + "_tmp");
            if (Files.notExists(tmpPidPath)) {
                Files.createFile(tmpPidPath);
            }
            Files.write(tmpPidPath, pidNumber.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        NetworkAdaptorApplication.args = args;

        // init must run before the Spring context: in HA mode it does not return until the remote
        // target stops answering.
        init();

        SpringApplication app = new SpringApplication(NetworkAdaptorApplication.class);
        app.run(args);
    }

    private static void init() throws InterruptedException {

        boolean isProperties = new ClassPathResource("application.properties").exists();

        CmcsServer cmcsServer = new CmcsServer();
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);

        boolean first = true;

        String haEnabled = "false";
        String targetIp = "";
        int port = 0;
        try {
            Properties prop = PropertiesLoaderUtils.loadProperties(new ClassPathResource("product.properties"));
            // Each product property is set twice, under its own key and under the key prefixed
            // with --. A missing or unreadable file is only printed, and startup continues.
            prop.keySet().forEach(key -> {
                System.setProperty("--" + key, prop.getProperty((String) key));
                System.setProperty((String) key, prop.getProperty((String) key));
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        String secondStopUrl = null;

        if (isProperties) {
            Properties prop = null;
            try {
                prop = PropertiesLoaderUtils.loadProperties(new ClassPathResource("application.properties"));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // A missing ha-enabled key gives null, which Boolean.parseBoolean treats as false;
            // ha-remote-port defaults to 0 when absent.
            haEnabled = prop.getProperty("network.adaptor.ha-enabled");
            targetIp = prop.getProperty("network.adaptor.ha-remote-ip");
            port = Integer.parseInt(prop.getProperty("network.adaptor.ha-remote-port", "0"));
            secondStopUrl = prop.getProperty("network.adaptor.secondary-stop-url");
        } else {
            Map<String, Object> map = null;
            try {
                map = yaml.load(new ClassPathResource("application.yml").getInputStream());
            } catch (IOException e) {
                log.error("application.yml file not found1", e);
            }
            try {
                // Every value comes from the nested network.adaptor map. ha-enabled must be a YAML
                // boolean and ha-remote-port an integer; a missing map or a wrong type lands in
                // the catch, which turns HA off. secondary-stop-url is read first, so it stays set
                // even when a later key fails, and the stop-URL branch then uses it.
                secondStopUrl = (String) ((Map<String, Object>) ((Map<String, Object>) map.get("network")).get("adaptor")).get("secondary-stop-url");
                boolean haEnableBool = (boolean) ((Map<String, Object>) ((Map<String, Object>) map.get("network")).get("adaptor")).get("ha-enabled");
                haEnabled = String.valueOf(haEnableBool);
                targetIp = (String) ((Map<String, Object>) ((Map<String, Object>) map.get("network")).get("adaptor")).get("ha-remote-ip");
                port = ((Map<String, Object>) ((Map<String, Object>) map.get("network")).get("adaptor")).get("ha-remote-port") == null ? 0 : (int) ((Map<String, Object>) ((Map<String, Object>) map.get("network")).get("adaptor")).get("ha-remote-port");
            } catch (Exception e) {
                log.error("ha config load ==> ", e);
                haEnabled = "false";
            }
        }

        // HA monitoring and the secondary stop URL exclude each other: the URL is called only when
        // HA is off.
        if (Boolean.parseBoolean(haEnabled)) {
            healthChk(cmcsServer, pool, first, targetIp, port);
        } else {
            log.info("SECOND STOP URL ==> " + secondStopUrl);
            if (secondStopUrl != null) {
                try {
                    URL url = new URL(secondStopUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    String auth = "USERNAME:PASSWORD";
                    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
                    conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
                    conn.setRequestMethod("POST");
                    // getResponseCode is what actually sends the POST, which has an empty body.
                    // Only the status code is logged, and any failure is logged without stopping
                    // startup.
                    log.info("SECOND STOP URL RESPONSE CODE ==> " + conn.getResponseCode());
                } catch (Exception e) {
                    log.error("SECOND STOP URL CONNECTION ERROR ==> " + e.getMessage());
                }

            }
        }
    }


    private static void healthChk(CmcsServer cmcsServer, ScheduledThreadPoolExecutor pool, boolean first, String targetIp, int port) throws InterruptedException {
        log.info("[MCI_HA_CHK] Target Master ==> " + targetIp + ":" + port);

        // Each round takes up to 3000 ms for the connect plus this 4000 ms pause, so probes repeat
        // about every 4 s or more.
        int sleep = 4000;

        // count is a byte, so after 127 it wraps to -128. count % 10 == 0 still matches negative
        // multiples such as -120, so the alive message keeps appearing about once every ten
        // probes.
        byte count = 0;
        while (true) {
            count++;
            try (Socket socket = new Socket()) {
                SocketAddress socketAddress = new InetSocketAddress(targetIp, port);
                socket.connect(socketAddress, 3000);

                // The heartbeat agent and server start only in the first round, and only if that
                // first connect succeeds. If the first probe fails, the loop ends without starting
                // them.
                if (first) {
                    log.info("[MCI_HA_CHK] TARGET ADAPTOR ALIVE...");
                    try {
                        AdaptorConfig.getInstance().setAdaptorName(adaptorName);

                        // The agent runs every heartBeatInterval seconds, first after one
                        // interval. The server timeout is the same interval in milliseconds, so 30
                        // gives 30000.
                        pool.scheduleAtFixedRate(new DefaultHeartbeatAgent(), Integer.parseInt(heartBeatInterval), Integer.parseInt(heartBeatInterval), TimeUnit.SECONDS);
                        cmcsServer.setPort(Integer.parseInt(adaptorPort));
                        cmcsServer.setTimeOut(Integer.parseInt(heartBeatInterval) * 1000);
                        cmcsServer.setReuseAddress(false);
                        cmcsServer.setHeartbeatMsgType(heartbeatMsgType);
                        cmcsServer.start();
                    } catch (Exception e) {
                        log.error("exception : ", e);
                        // A startup failure pauses 3000 ms, resets count and skips the 4000 ms
                        // sleep. The finally block still runs on continue, so first becomes false
                        // and later rounds only probe.
                        Thread.sleep(3000);
                        count = 0;
                        continue;
                    }
                }

                if (count % 10 == 0) {
                    log.info("[MCI_HA_CHK] TARGET ADAPTOR ALIVE...");
                }
            } catch (ConnectException e) {
                // A refused connection ends monitoring: the server and heartbeat pool are stopped
                // and the method returns, which lets main start the Spring context.
                log.info("[MCI_HA_CHK] TARGET ADAPTOR SHUTDOWN DETECTED : " + e.getMessage());
                cmcsServer.stopServer();
                pool.shutdown();
                log.info("[MCI_HA_CHK] SLAVE ADAPTOR STARTING.. ");
                break;
            } catch (Exception e) {
                // Any other failure, such as a connect timeout after 3000 ms or an unresolvable
                // host, is handled the same way as a refused connection.
                log.info("[MCI_HA_CHK] TARGET ADAPTOR SHUTDOWN DETECTED : " + e.getMessage());
                cmcsServer.stopServer();
                pool.shutdown();
                log.info("[MCI_HA_CHK] SLAVE ADAPTOR STARTING.. ");
                break;
            } finally {
                // Cleared after the first round, whatever its outcome.
                if (first) {
                    first = false;
                }
            }

            Thread.sleep(sleep);
        }
    }
}
