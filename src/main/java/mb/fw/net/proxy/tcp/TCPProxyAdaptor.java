/*
 * Starts one listening TCP server for each entry of bindPorts and relays every accepted connection
 * to the remote host and port at the same index. The three arrays are read in parallel, so
 * remoteHosts and remotePorts need at least as many entries as bindPorts. Each accepted connection
 * gets a new TCPProxyFrontendHandler, which opens the remote connection and pairs it with a
 * TCPProxyBackendHandler. Auto read is off on both sides, so each side is read again only after
 * its previous write succeeds. stop shuts down the groups of every port that was started.
 */
package mb.fw.net.proxy.tcp;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.constant.AdaptorPropPrefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * TCP Proxy Adaptor.
 * bind-ports[i] 로 들어온 연결마다 remote-hosts[i]:remote-ports[i] 로 연결을 맺고 양방향으로 바이트를 중계한다.
 * 중계하는 데이터는 ByteBufUtils 로 로깅한다 (hex-mode 이면 hex dump).
 */
@ConfigurationProperties(prefix = AdaptorPropPrefix.TCP_PROXY_ADAPTOR_PREFIX, ignoreUnknownFields = true)
public class TCPProxyAdaptor implements NetworkAdaptor {
    private static final Logger log = LoggerFactory.getLogger(TCPProxyAdaptor.class);
    boolean enabled;
    /**
     * Given in seconds; the frontend handler multiplies it by 1000 for the connect timeout.
     */
    int connectTimeoutSec = 30;
    boolean hexMode = false;
    String[] remoteHosts;
    int[] remotePorts;
    int[] bindPorts;

    /**
     * The arrays stay null until start, which lets stop return early when start never ran.
     */
    EventLoopGroup[] serverBossGroups = null;
    EventLoopGroup[] serverWorkerGroups = null;

    @Override
    public void start() throws Exception {
        serverBossGroups = new EventLoopGroup[bindPorts.length];
        serverWorkerGroups = new EventLoopGroup[bindPorts.length];
        // If binding port i fails, sync throws and the loop ends. Groups for earlier ports keep
        // running, and later entries stay null, which stop skips.
        for (int i = 0; i < bindPorts.length; i++) {
            // Copied into locals so the anonymous initializer captures this index's values rather
            // than the loop variable.
            String remoteHost = remoteHosts[i];
            int remotePort = remotePorts[i];
            int bindPort = bindPorts[i];
            // One boss thread per port is enough because it only accepts connections.
            serverBossGroups[i] = new NioEventLoopGroup(1);
            serverWorkerGroups[i] = new NioEventLoopGroup();
            ServerBootstrap b = new ServerBootstrap();
            b.group(serverBossGroups[i], serverWorkerGroups[i])
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.AUTO_READ, false)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new TCPProxyFrontendHandler(bindPort, remoteHost, remotePort, connectTimeoutSec, hexMode));
                        }
                    });
            // Blocks until the port is bound and throws if the bind fails.
            b.bind(bindPort).sync();
            log.info("proxy : " + bindPort + " ==> " + remoteHost + ":" + remotePort + " Bind Ready");
        }
    }

    @Override
    public void stop() {
        if (serverBossGroups == null) {
            return;
        }
        for (int i = 0; i < serverBossGroups.length; i++) {
            if (serverBossGroups[i] != null) {
                serverBossGroups[i].shutdownGracefully();
                // Set in the same loop iteration as the boss group, so it is non-null whenever the
                // boss entry is.
                serverWorkerGroups[i].shutdownGracefully();
            }
        }
    }

    /* Getter & Setter */

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public int getConnectTimeoutSec() {
        return connectTimeoutSec;
    }

    public void setConnectTimeoutSec(final int connectTimeoutSec) {
        this.connectTimeoutSec = connectTimeoutSec;
    }

    public boolean isHexMode() {
        return hexMode;
    }

    public void setHexMode(final boolean hexMode) {
        this.hexMode = hexMode;
    }

    public String[] getRemoteHosts() {
        return remoteHosts;
    }

    public void setRemoteHosts(final String[] remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    public int[] getRemotePorts() {
        return remotePorts;
    }

    public void setRemotePorts(final int[] remotePorts) {
        this.remotePorts = remotePorts;
    }

    public int[] getBindPorts() {
        return bindPorts;
    }

    public void setBindPorts(final int[] bindPorts) {
        this.bindPorts = bindPorts;
    }

}
