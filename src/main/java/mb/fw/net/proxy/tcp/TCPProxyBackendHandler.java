/*
 * Handles the proxy's connection to the remote host and relays its bytes to the client channel.
 * Because auto read is off, it reads once when connected and then again only after the previous
 * write to the client succeeds, so a slow client throttles the remote side. When the remote side
 * closes, it flushes and closes the client channel.
 */
package mb.fw.net.proxy.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.util.ByteBufUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP Proxy 의 원격지 쪽 Handler 클래스입니다.
 * 원격지가 보낸 데이터를 클라이언트로 전달하고, 원격지가 닫으면 클라이언트도 닫습니다.
 */
public class TCPProxyBackendHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(TCPProxyBackendHandler.class);

    /**
     * 클라이언트 Channel.
     */
    Channel inboundChannel;
    /**
     * The label built by TCPProxyFrontendHandler, for example "9000 -> remote:8000", used in the
     * relay log.
     */
    String workName;
    boolean hexMode;

    public TCPProxyBackendHandler(Channel theInboundChannel, String theWorkName, boolean theHexMode) {
        inboundChannel = theInboundChannel;
        workName = theWorkName;
        hexMode = theHexMode;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The frontend bootstrap turns auto read off, so this first read is what starts data
        // flowing from the remote host.
        ctx.read();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBufUtils.printPretty(TransferType.INBOUND, (ByteBuf) msg, TCPProxyFrontendHandler.PROXY_CODE, workName, hexMode);
        // writeAndFlush takes ownership of msg. The next read is requested only after success; on
        // failure, the client channel that was being written to is closed.
        inboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                ctx.channel().read();
            } else {
                future.channel().close();
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.info("channelInactive : {}", ctx.channel().toString());
        // Does nothing if the client is already inactive.
        TCPProxyFrontendHandler.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("proxy error : ", cause);
        // Closes the remote channel; its channelInactive then closes the client as well.
        TCPProxyFrontendHandler.closeOnFlush(ctx.channel());
    }
}
