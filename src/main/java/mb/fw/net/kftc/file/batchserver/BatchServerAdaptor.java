/*
 * Runs the center side of batch file transfer as a Netty TCP server on bindPort. The setters are
 * called first from the properties under the annotation prefix, and then start runs. start creates
 * the three configured folders, then binds with a one-thread boss group and a default worker
 * group. Each accepted connection gets its own frame decoder and a new BatchServerHandler built
 * from the field values. stop shuts both groups down; it has no effect before start because both
 * groups are still null.
 */
package mb.fw.net.kftc.file.batchserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.nio.file.Files;
import java.nio.file.Paths;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 일괄전송 서버(센터 역할) 어댑터. bind-port 로 들어오는 연결마다 BatchServerHandler 를 새로 만든다
 * (Handler 가 전송 상태를 가지므로). 수신 파일은 recv-temp-file-path 를 거쳐 recv-file-path/기관코드 에,
 * 송신 파일은 send-file-path/기관코드 에서 가져간다.
 */
@ConfigurationProperties(prefix = "network.adaptor.kftc-file.batchserver", ignoreUnknownFields = true)
public class BatchServerAdaptor implements NetworkAdaptor {
	private static final Logger log = LoggerFactory.getLogger(BatchServerAdaptor.class);

	boolean enabled;
	int bindPort;
	// 센터 기관코드
	String orgCode;
	/**
	 * Passed unchanged to every BatchServerHandler. The decoder limit below is fixed, so it does
	 * not follow a change to this value.
	 */
	int dataframe = 4096;
	String recvTempFilePath;
	String recvFilePath;
	String sendFilePath;
	boolean hexMode = false;

	EventLoopGroup bossGroup;
	EventLoopGroup workerGroup;

	@Override
	public void start() throws Exception {
		// A null path is skipped. createDirectories also creates missing parent folders and does
		// nothing if the folder already exists.
		for (String dir : new String[] { recvTempFilePath, recvFilePath, sendFilePath }) {
			if (dir != null) {
				Files.createDirectories(Paths.get(dir));
			}
		}
		// The boss group accepts connections on one thread, and the worker group runs the I/O of
		// accepted channels. stop shuts down both of them.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_REUSEADDR, true)
				.childOption(ChannelOption.TCP_NODELAY, true)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						// Handlers are created per channel, so each connection has its own
						// transfer state. The decoder's first argument, 1024 * 4 + 4 = 4100,
						// equals the default dataframe of 4096 plus the 4-digit length prefix that
						// BatchServerMessage.frame writes.
						ch.pipeline().addLast(new ChannelHandler[] {
								new LengthFieldBasedFrameDecoder(1024 * 4 + 4, 0, 4, 0, 0, true),
								new BatchServerHandler(orgCode, dataframe, recvTempFilePath, recvFilePath, sendFilePath, hexMode)
						});
					}
				});
		// sync blocks until the bind completes, so a port that is already in use makes start throw
		// instead of failing silently.
		b.bind(bindPort).sync();
		log.info("Batch Server Bind Port : {}", bindPort);
	}

	@Override
	public void stop() {
		// The null checks let stop run even when start never ran or failed before creating the
		// groups. shutdownGracefully returns without waiting for termination.
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}

	/* Getter & Setter */

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(final int bindPort) {
		this.bindPort = bindPort;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(final String orgCode) {
		this.orgCode = orgCode;
	}

	public int getDataframe() {
		return dataframe;
	}

	public void setDataframe(final int dataframe) {
		this.dataframe = dataframe;
	}

	public String getRecvTempFilePath() {
		return recvTempFilePath;
	}

	public void setRecvTempFilePath(final String recvTempFilePath) {
		this.recvTempFilePath = recvTempFilePath;
	}

	public String getRecvFilePath() {
		return recvFilePath;
	}

	public void setRecvFilePath(final String recvFilePath) {
		this.recvFilePath = recvFilePath;
	}

	public String getSendFilePath() {
		return sendFilePath;
	}

	public void setSendFilePath(final String sendFilePath) {
		this.sendFilePath = sendFilePath;
	}

	public boolean isHexMode() {
		return hexMode;
	}

	public void setHexMode(final boolean hexMode) {
		this.hexMode = hexMode;
	}
}
