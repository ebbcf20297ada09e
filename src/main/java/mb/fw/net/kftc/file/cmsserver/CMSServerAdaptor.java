/*
 * Runs the CMS center as a Netty TCP server on bindPort. Spring Boot fills the fields through the
 * setters from the properties under the adaptor prefix. start creates the boss and worker event
 * loop groups and binds, blocking until the port is bound. Each accepted connection gets its own
 * frame decoder followed by a new CMSServerHandler built from the current field values. stop shuts
 * both groups down and does nothing if start never ran.
 */
package mb.fw.net.kftc.file.cmsserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;
import mb.fw.net.common.constant.AdaptorPropPrefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * CMS(자금관리서비스) 센터 역할 서버. bind-port 로 접속한 채널마다 CMSServerHandler 를 하나씩 붙인다.
 */
@ConfigurationProperties(prefix = AdaptorPropPrefix.CMS_SERVER_ADAPTOR_PREFIX, ignoreUnknownFields = true)
public class CMSServerAdaptor implements NetworkAdaptor {
	private static final Logger log = LoggerFactory.getLogger(CMSServerAdaptor.class);

	boolean enabled;
	int bindPort;
	// 센터 기관코드 (응답 전문 공통부)
	String orgCode;
	// 센터 전문 크기 (길이부 제외, 최대 4096)
	int dataframe = 4096;
	/**
	 * The three paths and hexMode are passed unchanged to every CMSServerHandler this server
	 * creates.
	 */
	String recvTempFilePath;
	String recvFilePath;
	String sendFilePath;
	boolean hexMode = false;

	/**
	 * Both groups stay null until start, which is why stop checks them before shutting down.
	 */
	EventLoopGroup serverBossGroup;
	EventLoopGroup serverWorkerGroup;

	@Override
	public void start() throws Exception {
		// Created without a thread count, so Netty picks its default size for both groups.
		serverBossGroup = new NioEventLoopGroup();
		serverWorkerGroup = new NioEventLoopGroup();
		ServerBootstrap serverBootstrap = new ServerBootstrap();
		// SO_BACKLOG 128 applies to the listening socket, while SO_KEEPALIVE applies to each
		// accepted connection.
		serverBootstrap.group(serverBossGroup, serverWorkerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG, 128)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						// Runs once per accepted connection, so every connection has its own
						// decoder and handler state. The fields are read here rather than in
						// start, so a setter called after start only affects connections accepted
						// afterwards. The first decoder argument works out to 1024 * 4 + 4 = 4100.
						ch.pipeline().addLast(new ChannelHandler[] {
								new LengthFieldBasedFrameDecoder(1024 * 4 + 4, 0, 4, 0, 0, true),
								new CMSServerHandler(orgCode, dataframe, recvTempFilePath, recvFilePath, sendFilePath, hexMode)
						});
					}
				});
		// sync waits for the bind to finish and rethrows the bind failure, for example when the
		// port is taken, so start fails instead of logging Bind Ready.
		serverBootstrap.bind(bindPort).sync();
		log.info("CMS serverPort : " + bindPort + " Bind Ready");
	}

	@Override
	public void stop() {
		if (serverBossGroup != null) {
			// shutdownGracefully is not awaited, so stop returns before the event loop threads
			// have finished.
			serverBossGroup.shutdownGracefully();
		}
		if (serverWorkerGroup != null) {
			serverWorkerGroup.shutdownGracefully();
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
