/*
 * Runs the shared TcpPairSyncCases against the delimiter profile in Sync mode, ending each message
 * with a newline. Two more tests cover an adaptor with no bind ports and a peer that resets the
 * connection in the middle of a large write.
 */
package mb.fw.net.tcpdelimiter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.et.TCPMode;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.test.TcpPairSyncCases;
import mb.fw.net.test.delimiter.DelimiterTestAdaptor;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** application-delimiter.yml + application-delimiter-sim.yml, Sync 모드. 전문 끝은 0x0a. */
class TcpdelimiterSyncTest extends TcpPairSyncCases {
    protected String profile() { return "delimiter"; }
    protected String key() { return "delimiter"; }
    protected String adaptorPath() { return "/tcp/delimiter"; }
    protected String simPath() { return "/tcp/delimiter"; }
    protected String wire(String text) { return text + "\n"; }
    protected int httpBase() { return 8163; }
    protected int tcpBase() { return 22112; }

    @Test
    void adaptorWithoutBindPortsStops() throws Exception {
        // A plain instance, not the Spring bean, with no bind ports set; start() followed by
        // stop() must not throw.
        TcpdelimiterNetworkAdaptor clientOnly = new TcpdelimiterNetworkAdaptor();
        clientOnly.setTcpMode(TCPMode.Sync);
        clientOnly.start();
        assertThatCode(clientOnly::stop).doesNotThrowAnyException();
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void simulatorSendAnswersE002WhenThePeerResetsDuringTheWrite() {
        // 어댑터 쪽 연결이 읽기를 멈추고 1초 뒤 RST 로 끊는다. 소켓 버퍼보다 큰 전문의 쓰기는 끝나지 못하고 실패한다
        Channel peer = NettyChannelGroup.serverChannels.stream().filter(Channel::isActive)
                .filter(c -> ((InetSocketAddress) c.localAddress()).getPort() == tcpBase()).findFirst().orElseThrow();
        // Once reads stop, the adaptor side stops draining, so socket buffers fill and the large
        // write stalls.
        peer.config().setAutoRead(false);
        // SO_LINGER 0 makes close() send RST instead of a normal FIN.
        peer.config().setOption(ChannelOption.SO_LINGER, 0);
        // The close is scheduled on the channel's own event loop, 1 second in, while the write is
        // still stalled.
        peer.eventLoop().schedule(() -> peer.close(), 1, TimeUnit.SECONDS);
        // 8 << 20 is 8,388,608 'X' characters after the 14-character header, far more than the
        // socket buffers hold.
        String big = "0200MSG0000017" + "X".repeat(8 << 20);
        // The simulator must report the failed write as LNK_E002 rather than hang or throw.
        assertThat(simulator.getBean(DelimiterTestAdaptor.class).send(request(big, false))).isEqualTo(CommonResultCode.LNK_E002);
    }
}
