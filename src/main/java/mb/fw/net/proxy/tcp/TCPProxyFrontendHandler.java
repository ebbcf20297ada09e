/*
 * Handles the client side of one proxied connection. When the client connects, it opens a
 * connection to the remote host on the same event loop and starts reading from the client only
 * after that connect succeeds. Client data is then written to the remote host, one read per
 * successful write. Closing either side closes the other through closeOnFlush, which this class
 * also provides to TCPProxyBackendHandler.
 */
package mb.fw.net.proxy.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.util.ByteBufUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP Proxy 의 클라이언트(bind port) 쪽 Handler 클래스입니다.
 * 연결이 들어오면 원격지로 연결을 맺고, 클라이언트가 보낸 데이터를 원격지로 전달합니다.
 */
public class TCPProxyFrontendHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(TCPProxyFrontendHandler.class);

    /**
     * 로깅 코드.
     */
    static final String PROXY_CODE = "TCP_PROXY";

    String remoteHost;
    int remotePort;
    int connectTimeoutSec;
    boolean hexMode;
    String workName;

    /**
     * 원격지 Channel.
     */
    Channel outboundChannel;

    public TCPProxyFrontendHandler(int theBindPort, String theRemoteHost, int theRemotePort, int theConnectTimeoutSec, boolean theHexMode) {
        remoteHost = theRemoteHost;
        remotePort = theRemotePort;
        connectTimeoutSec = theConnectTimeoutSec;
        hexMode = theHexMode;
        workName = theBindPort + " -> " + theRemoteHost + ":" + theRemotePort;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Channel inboundChannel = ctx.channel();
        log.info("channelActive : {}", inboundChannel.toString());
        Bootstrap b = new Bootstrap();
        // Reusing the client channel's event loop puts both channels on one thread, so the two
        // handlers touch each other's channels without extra locking.
        b.group(inboundChannel.eventLoop())
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
                .option(ChannelOption.AUTO_READ, false)
                .handler(new TCPProxyBackendHandler(inboundChannel, workName, hexMode));
        ChannelFuture f = b.connect(remoteHost, remotePort);
        outboundChannel = f.channel();
        f.addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                log.info("원격지 연결 ==> {}", outboundChannel.toString());
                // The first client read happens only here, once the remote connection exists.
                inboundChannel.read();
            } else {
                log.warn("원격지 연결 실패 ==> {}:{} : {}", remoteHost, remotePort, future.cause().getMessage());
                // Closing the client triggers channelInactive, whose closeOnFlush does nothing
                // because the remote channel never became active.
                inboundChannel.close();
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // When the remote channel is not active, the message is released here because nothing else
        // will take ownership of it. No further read is requested, so the client stops being read.
        if (outboundChannel.isActive()) {
            ByteBufUtils.printPretty(TransferType.OUTBOUND, (ByteBuf) msg, PROXY_CODE, workName, hexMode);
            outboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    ctx.channel().read();
                } else {
                    future.channel().close();
                }
            });
        } else {
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.info("channelInactive : {}", ctx.channel().toString());
        // outboundChannel is null only if channelActive never ran for this channel.
        if (outboundChannel != null) {
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("proxy error : ", cause);
        closeOnFlush(ctx.channel());
    }

    /**
     * 남은 데이터를 보낸 뒤 Channel 을 닫는다.
     */
    static void closeOnFlush(Channel ch) {
        // Writing an empty buffer with the CLOSE listener closes the channel once the writes
        // already queued ahead of it are flushed. An inactive channel is left alone.
        if (ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
