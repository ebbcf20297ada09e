/*
 * Tests static channel state shared by the TCP adaptors. The first test calls round robin twice
 * over two embedded channels. The second connects a real Netty client to a local ServerSocket,
 * registers it and the remote target in NettyChannelGroup's static fields, and reads the report
 * that sendStart() sends to QU.CONN_INFO over an in-VM ActiveMQ broker. The finally block destroys
 * the group and empties the remote arrays so later tests start clean.
 */
package mb.fw.net.common;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mb.fw.net.common.util.NetworkAdaptorInitializer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jms.core.JmsTemplate;

/**
 * Channels the TCP adaptors share: round robin over the remote connections and the connection report on QU.CONN_INFO.
 */
class ChannelGroupTest {

    @Test
    void roundRobinMovesToTheNextChannelOnEachCall() {
        // LinkedHashSet keeps the order 1, 2, so the expected channel order is fixed.
        Set<Integer> indexSet = new LinkedHashSet<>(List.of(1, 2));
        Map<Integer, Channel> channelMap = Map.of(1, new EmbeddedChannel(), 2, new EmbeddedChannel());
        // 어댑터처럼 매번 같은 (빈) Iterator 를 넘긴다
        Channel first = ChannelManager.getRoundrobinChannel(indexSet, NetworkAdaptorInitializer.mockIterator(), channelMap);
        // The iterator passed carries no position, so the test expects ChannelManager itself to
        // advance to channel 2 between calls.
        Channel second = ChannelManager.getRoundrobinChannel(indexSet, NetworkAdaptorInitializer.mockIterator(), channelMap);
        assertThat(List.of(first, second)).containsExactly(channelMap.get(1), channelMap.get(2));
    }

    @Test
    void reportsConnectedRemoteTargets() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try (ServerSocket remote = new ServerSocket(0)) {
            // The no-op handler is enough for the connection to count; sync() waits until the
            // connect completes.
            Channel client = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInboundHandlerAdapter())
                    .connect("localhost", remote.getLocalPort()).sync().channel();
            NettyChannelGroup.clientChannels.add(client);
            NettyChannelGroup.remoteHosts = new String[]{"localhost"};
            NettyChannelGroup.remotePorts = new int[]{remote.getLocalPort()};
            JmsTemplate jms = new JmsTemplate(new ActiveMQConnectionFactory("vm://conninfo?broker.persistent=false&broker.useJmx=false"));
            // receiveAndConvert waits up to 10 seconds for the report and returns null if none
            // arrives.
            jms.setReceiveTimeout(10000);

            NettyChannelGroup.sendStart(60000, jms);
            Object report = jms.receiveAndConvert("QU.CONN_INFO");
            // Checks that the report names the connected host:port and marks it with status C.
            assertThat((String) report).contains("\"connInfo\" : \"localhost:" + remote.getLocalPort() + "\"", "\"status\" : \"C\"");
        } finally {
            new NettyChannelGroup().destroy();
            NettyChannelGroup.remoteHosts = new String[0];
            NettyChannelGroup.remotePorts = new int[0];
            group.shutdownGracefully();
        }
    }
}
