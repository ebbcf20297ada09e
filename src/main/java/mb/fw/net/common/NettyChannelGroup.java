/*
 * Keeps the server and client channel groups and the adaptor's connection settings in static
 * fields, and can publish their state on a schedule. sendStart runs a thread that calls
 * sendConnectionInfo, then sleeps, over and over. Each call builds one JSON array: one entry per
 * configured remote target, marked connected or not by matching the live client channels, plus one
 * entry per server channel. The array is sent to a JMS queue. remoteHosts and remotePorts are read
 * by the same index, so remotePorts must be at least as long as remoteHosts. destroy interrupts
 * the thread.
 */
package mb.fw.net.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mb.fw.net.common.util.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.jms.core.JmsTemplate;

/**
 * 서버 및 클라이언트 소켓의 채널(연결정보)을 관리하는 객체
 */
public class NettyChannelGroup implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(NettyChannelGroup.class);

    // 서버로 동작시 서버 채널
    public static final ChannelGroup serverChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    // 클라이언트로 동작시 클라이언트 채널
    public static final ChannelGroup clientChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    // 클라이언트 접속 정보들
    public static String[] remoteHosts = new String[0];
    public static int[] remotePorts = new int[0];
    public static int[] bindPorts = new int[0];

    public static boolean sendConnectInfo = false;

    public static String adaptorName = "none";

    static Thread sendThread = null;
    static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * An interrupt during the sleep ends the loop. An interrupt during a send leaves the flag set,
     * so the next sleep throws at once and the loop ends after that send. A runtime exception from
     * the send is not caught and ends the thread.
     */
    public static void sendStart(long sleepTime,JmsTemplate jmsTemplate) {
        sendThread = new Thread(() -> {
            log.info("NettyChannelGroup.Thread.run");
            while (true) {
                try {
                    sendConnectionInfo(jmsTemplate);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    log.info("NettyChannelGroup.Thread.run Interrupted stop");
                    break;
                }
            }
        });
        sendThread.start();
    }

    public NettyChannelGroup() {
        log.info("NettyChannelGroup.NettyChannelGroup");
    }


    public static void sendConnectionInfo(JmsTemplate jmsTemplate) {

        // The time is read once, so every entry in one message carries the same evntTime.
        String eventTime = DateUtils.today17();
        List<Map<String, String>> connInfoList = new ArrayList<>();
        Map<String, String> connInfoMap = null;
        Set<String> connectedChannels = new LinkedHashSet<>();
        for (Channel clientChannel : clientChannels) {
            InetSocketAddress remoteAddress = (InetSocketAddress) clientChannel.remoteAddress();
            connectedChannels.add(remoteAddress.getHostString() + ":" + remoteAddress.getPort());
        }

        for (int i = 0; i < remoteHosts.length; i++) {
            connInfoMap = new LinkedHashMap<>();
            connInfoMap.put("adaptorName", adaptorName);
            connInfoMap.put("connInfo", remoteHosts[i] + ":" + remotePorts[i]);
            if (connectedChannels.contains(remoteHosts[i] + ":" + remotePorts[i])) {
                connInfoMap.put("status", "C");	// connected to remote target
            } else {
                connInfoMap.put("status", "D");
            }
            connInfoMap.put("evntTime", eventTime);
            connInfoMap.put("connType", "CLIENT");
            connInfoList.add(connInfoMap);
        }

        for (Channel serverChannel : serverChannels) {
            connInfoMap = new LinkedHashMap<>();
            connInfoMap.put("adaptorName", adaptorName);
            // The InetSocketAddress toString form is not the host:port text used for client
            // entries.
            connInfoMap.put("connInfo", serverChannel.remoteAddress().toString());
            connInfoMap.put("status", "C");
            connInfoMap.put("evntTime", eventTime);
            connInfoMap.put("connType", "SERVER");
            connInfoList.add(connInfoMap);
        }

        log.info("serverChannels: {}", serverChannels);

        try {
            // The LinkedHashMap entries keep their insertion order as JSON field order. If
            // serialization throws, the error is logged and nothing is sent for this cycle.
            String connInfo = objectMapper.writer().withDefaultPrettyPrinter().writeValueAsString(connInfoList);
            log.info("NettyChannelGroup.sendConnectionInfo");
            jmsTemplate.convertAndSend("QU.CONN_INFO", connInfo);
            log.info("NettyChannelGroup.sendConnectionInfo end");

        } catch (JsonProcessingException e) {
            log.error("NettyChannelGroup.sendConnectionInfo",e);
        }
    }

    public static void main(String[] args) {
        System.out.println("NettyChannelGroup.main");
    }

    @Override
    public void destroy() throws Exception {
        // sendThread is null when sendStart was never called.
        if (sendThread != null) {
            sendThread.interrupt();
        }
    }
}
