/*
 * Simulates a fixed-length counterpart for testing: it listens on every bind port, keeps one
 * outbound connection per remote host and port pair, and answers each received frame with a reply
 * text looked up in the Spring environment under the frame's work code. The inbound and outbound
 * pipelines share recvQueue, which recvTaskCount worker threads drain. start() must run before
 * send(), and stop() ends each worker with one poison message. Outbound channels live in
 * sendChannelMap under keys 1..N and are kept connected by one reconnect thread per remote port.
 * send() and ASync replies both choose among those channels under this object's lock.
 */
package mb.fw.net.test.fixedlength;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.validation.constraints.NotNull;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.constant.AdaptorPropPrefix;
import mb.fw.net.common.et.TCPMode;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.common.util.NetworkAdaptorInitializer;
import mb.fw.net.fixedlength.FixedLengthInitializer;
import mb.fw.net.product.et.CommonResultCode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * 고정길이 모의모듈. bind 포트마다 수신하고 remote host/port 로 송신 채널을 유지한다.
 * 수신한 고정길이 전문에 업무코드(work code) 로 설정된 응답 전문을 회신한다.
 */
@ConfigurationProperties(prefix = AdaptorPropPrefix.TEST_FIXED_LENGTH_ADAPTOR_PREFIX, ignoreUnknownFields = true)
public class FixedlengthTestAdaptor implements NetworkAdaptor {
    private static final Logger log = LoggerFactory.getLogger(FixedlengthTestAdaptor.class);
    boolean enabled;
    @NotNull(message = "properties 파일에  network.simulator.tcp-message.fixed-length.remote-host 등록하여주세요")
    String[] remoteHosts;
    @NotNull(message = "properties 파일에 network.simulator.tcp-message.fixed-length.remote-port 등록하여주세요")
    int[] remotePorts;
    @NotNull(message = "properties 파일에 network.simulator.tcp-message.fixed-length.bind-port 등록하여주세요")
    int[] bindPorts;
    /**
     * Seconds between connection checks in each reconnect thread; it is multiplied by 1000 for
     * Thread.sleep.
     */
    int reconnectSec = 20;
    /**
     * Number of receive worker threads started by start(), and also the number of poison messages
     * stop() queues, one per worker.
     */
    int recvTaskCount = 1;

    /**
     * Passed to ByteBufUtils.printPretty for every logged inbound and outbound frame.
     */
    boolean hexMode = false;

    // 고정 전문 길이 (FixedLengthFrameDecoder)
    int fixedlength;

    /**
     * Decides where replies go: ASync sends them on an outbound connection picked in turn, and any
     * other mode answers on the channel the frame arrived on.
     */
    TCPMode tcpMode = TCPMode.ASync;

    /**
     * Looked up with the received work code as the property key to find the reply text.
     */
    @Autowired
    Environment env;

    @Autowired
    FixedlengthTestExtractor fixedlengthTestExtractor;

    ConcurrentTaskExecutor sendConnectionTaskExecutor;

    ConcurrentTaskExecutor recvTaskExecutor;

    /**
     * Set by stop(), so the connection threads leave their reconnect loops; start() clears it.
     */
    volatile boolean serviceStop = false;

    /**
     * Compared by identity in the receive loop, so only this exact instance stops a worker; any
     * other empty ChannelMessage is handled like a frame.
     */
    public static ChannelMessage RECV_POISON_INSTANCE = ChannelMessage.builder().build();

    /**
     * Given to both the server and client pipelines through FixedLengthInitializer, and drained by
     * the receive workers in FIFO order.
     */
    BlockingQueue<ChannelMessage> recvQueue = new LinkedBlockingQueue<>();
    /**
     * Outbound channels keyed 1..N by remote-port position. The reconnect threads write it while
     * send() and the receive workers read it, hence the concurrent map.
     */
    Map<Integer, Channel> sendChannelMap = new ConcurrentHashMap<>();
    Map<Integer, Channel> recvChannelMap = new LinkedHashMap<>();
    EventLoopGroup sendWorkGroup = new NioEventLoopGroup();

    /**
     * Current round-robin cursor. Once it is exhausted it is replaced by a fresh iterator over
     * indexSet, and it is only read or advanced under this object's lock.
     */
    Iterator<Integer> indexIterator = NetworkAdaptorInitializer.mockIterator();

    /**
     * Holds keys 1..N in insertion order, so each fresh iterator yields 1, 2, ..., N.
     */
    LinkedHashSet<Integer> indexSet = new LinkedHashSet<>();

    ObjectMapper mapper = new ObjectMapper();

    /**
     * Indexed like bindPorts: start() builds one bootstrap, boss group and worker group per bind
     * port, and stop() walks them by the same index.
     */
    ServerBootstrap[] serverBootstraps = null;
    EventLoopGroup[] serverBossGroups = null;
    EventLoopGroup[] serverWorkerGroups = null;

    ObjectMapper objMapper = new ObjectMapper();

    @Override
    public void start() {
        // A restart after stop() needs the reconnect loops and a live client event loop group again.
        serviceStop = false;
        // A group shut down by an earlier stop() can't serve new connections, so a new group
        // replaces it.
        if (sendWorkGroup.isShuttingDown()) {
            sendWorkGroup = new NioEventLoopGroup();
        }
        serverBootstraps = new ServerBootstrap[bindPorts.length];
        serverBossGroups = new EventLoopGroup[bindPorts.length];
        serverWorkerGroups = new EventLoopGroup[bindPorts.length];

        for (int i = 0; i < bindPorts.length; i++) {
            serverPortBind(i);
        }

        // Outbound connections and the round-robin key set exist only when remote ports are
        // configured.
        if (remotePorts != null) {
            initAsyncClient();
        }
        // A fixed pool of exactly recvTaskCount threads, each occupied for its whole life by one
        // receive loop.
        recvTaskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(recvTaskCount));
        for (int i = 1; i <= recvTaskCount; i++) {
            receiveTaskProcess(i);
        }
    }

    private void receiveTaskProcess(int i) {
        recvTaskExecutor.execute(() -> {

            ChannelMessage channelMessage = null;

            while (true) {
                try {
                    channelMessage = recvQueue.take();
                    // Poison messages queue behind pending frames, so frames already queued are
                    // still answered before a worker exits.
                    if (channelMessage == RECV_POISON_INSTANCE) {
                        log.info("Recv Task Executor Shutdown");
                        break;
                    }

                    ByteBuf recvBuf = channelMessage.getBytebuf();
                    ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, "TCP_FIXED_LENGTH", "RECV_MESSAGE", hexMode, Charset.forName("euc-kr"));

                    Channel channel = null;

                    // ASync replies go out on outbound connections in round-robin over keys 1..N,
                    // e.g. with three remote ports: 1, 2, 3, 1, ... Any other mode replies on the
                    // connection the frame arrived on.
                    // The pick holds the same lock as send(), which advances the same iterator.
                    if (tcpMode == TCPMode.ASync) {
                        synchronized (this) {
                            if (remotePorts.length > 1) {
                                if (indexIterator.hasNext()) {
                                    channel = sendChannelMap.get(indexIterator.next());
                                } else {
                                    // After start(), indexSet holds keys 1..N with N greater than
                                    // 1, so the fresh iterator restarts the cycle at key 1.
                                    indexIterator = indexSet.iterator();
                                    channel = sendChannelMap.get(indexIterator.next());
                                }
                            } else {
                                // With one remote port, the single outbound connection is stored
                                // under key 1.
                                channel = sendChannelMap.get(1);
                            }
                        }
                    } else {
                        channel = channelMessage.getChannel();
                    }

                    // Both fields are read at offsets configured in FixedlengthTestExtractor; the
                    // message ID is kept so that the reply can echo it.
                    String workCode = fixedlengthTestExtractor.extractWorkCode(recvBuf);
                    String messageId = fixedlengthTestExtractor.extractMessageId(recvBuf);
                    // The reply text is the property whose key is the work code itself; for
                    // example, work code 0100 is answered with the value of property 0100.
                    String message = env.getProperty(workCode);
                    if (message == null) {
                        log.error("properties 파일에 " + workCode + " 등록하여주세요");
                        // A frame without a configured reply gets no answer, and the worker moves
                        // on to the next message.
                        continue;
                    }

                    log.info("request workCode : [" + workCode + "]");
                    log.info("응답할 data : " + message);

                    // Surrounding whitespace and every square bracket are removed, so the property
                    // value [ABC 123] is sent as ABC 123. Brackets inside the text are stripped as
                    // well.
                    message = message.trim();
                    message = message.replace("[", "");
                    message = message.replace("]", "");

                    // The reply is encoded in EUC-KR, and its length is that of the configured
                    // text, not the fixedlength setting.
                    ByteBuf writeBuf = Unpooled.wrappedBuffer(message.getBytes(Charset.forName("euc-kr")));

                    // Overwrites the reply at the configured message-ID offset with the request's
                    // ID. If the reply is shorter than that offset plus the ID length, setBytes
                    // throws, and the catch below logs it.
                    fixedlengthTestExtractor.injectMessageId(writeBuf, messageId.getBytes(Charset.forName("euc-kr")));

                    // Netty releases writeBuf once it is written, so a copy is taken first for the
                    // log.
                    ByteBuf logbuf = Unpooled.copiedBuffer(writeBuf);
                    // Blocks this worker until the write finishes. The listener is added to a
                    // completed future, so the log entry is written after the write whether or not
                    // it succeeded.
                    ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
                    f.addListener((future) -> {
                        ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, "TCP_FIXED_LENGTH", "SEND_MESSAGE", hexMode, Charset.forName("euc-kr"));
                    });
                } catch (Exception e) {
                    // Any failure while handling one message is logged, and the loop keeps taking
                    // from the queue.
                    log.error("Recv Processing Error , ", e);
                }
            }
        });
        log.info("recvTaskReady.. " + i);
    }

    private void initAsyncClient() {
        // Starts the reconnect threads, then registers keys 1..N, the same keys under which those
        // threads store their channels.
        sendConnectionTaskExecutor = connectReadyExecutor("send", sendChannelMap);
        for (int i = 1; i <= remotePorts.length; i++) {
            indexSet.add(i);
        }
    }

    private void serverPortBind(int i) {

        serverBootstraps[i] = new ServerBootstrap();
        serverBossGroups[i] = new NioEventLoopGroup();
        serverWorkerGroups[i] = new NioEventLoopGroup();

        // Each accepted connection gets a pipeline built by FixedLengthInitializer with the shared
        // recvQueue and the fixedlength setting.
        serverBootstraps[i].group(serverBossGroups[i], serverWorkerGroups[i])
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new FixedLengthInitializer(recvQueue, fixedlength, null, "SERVER"));

        // sync() waits for the bind. A failed bind, such as a port already in use, is rethrown out
        // of start(), while an interrupt is only logged.
        try {
            // Bind and start to accept incoming connections.
            serverBootstraps[i].bind(bindPorts[i]).sync();
        } catch (InterruptedException e3) {
            log.error("serverPortBind error : ", e3);
        }
    }

    /**
     * Returns LNK_E004 for null or empty data, and LNK_E001 when the picked connection is absent
     * or inactive. Once the write has completed it returns LNK_0000, or LNK_E002 when the write
     * failed.
     */
    public synchronized CommonResultCode send(TCPRequest request) {

        if (StringUtils.isEmpty(request.getData())) {
            return CommonResultCode.LNK_E004;
        }

        ByteBuf writeBuf = null;
        try {
            writeBuf = Unpooled.wrappedBuffer(request.getData().getBytes("euc-kr"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Channel channel = null;
        // Same key choice as the ASync reply path, made under the same monitor.
        if (remotePorts.length > 1) {
            if (indexIterator.hasNext()) {
                channel = sendChannelMap.get(indexIterator.next());
            } else {
                indexIterator = indexSet.iterator();
                channel = sendChannelMap.get(indexIterator.next());
            }
        } else {
            channel = sendChannelMap.get(1);
        }

        // Copied before the write because Netty releases the written buffer. The copy is made even
        // when no write follows.
        ByteBuf logbuf = Unpooled.copiedBuffer(writeBuf);

        if (channel != null && channel.isActive()) {
            // The wait happens inside this synchronized method, so concurrent send() calls and
            // ASync reply picks wait behind this write.
            ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
            f.addListener(future -> ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, "TCP_FIXED_LENGTH", "SEND_MESSAGE", hexMode, Charset.forName("euc-kr")));
            return f.isSuccess() ? CommonResultCode.LNK_0000 : CommonResultCode.LNK_E002;
        } else {
            return CommonResultCode.LNK_E001;
        }
    }

    /**
     * One thread per remote port, each looping until stop(). It keeps the stored channel while that
     * stays active, and otherwise connects and stores the new one. Checks repeat every
     * reconnectSec seconds (20 by default).
     */
    private ConcurrentTaskExecutor connectReadyExecutor(String name, Map<Integer, Channel> channelMap) {

        // The pool is sized to the remote-port count because every task holds its thread until
        // stop().
        ConcurrentTaskExecutor taskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(remotePorts.length));

        for (int i = 0; i < remotePorts.length; i++) {
            int remotePort = remotePorts[i];
            String remoteHost = remoteHosts[i];
            // Keys start at 1, matching indexSet and the key 1 used when there is only one remote
            // port.
            Integer nowIndex = i + 1;
            taskExecutor.execute(() -> {
                Channel channel = null;
                while (!serviceStop) {
                    try {
                        // Reconnect until the channel for this index is active
                        while (!serviceStop) {
                            try {
                                channel = channelMap.get(nowIndex);
                            } catch (IndexOutOfBoundsException e) {
                                channel = null;
                            }
                            if (channel != null && channel.isActive()) {
                                break;
                            }
                            log.info("연결 시도 ==> {} - {} : {}", name, remoteHost, remotePort);
                            Bootstrap b = new Bootstrap();
                            b.group(sendWorkGroup)
                                    .channel(NioSocketChannel.class)
                                    .option(ChannelOption.TCP_NODELAY, true)
                                    .option(ChannelOption.SO_KEEPALIVE, true)
                                    .handler(new FixedLengthInitializer(recvQueue, fixedlength, null, "CLIENT"));

                            // syncUninterruptibly() rethrows a failed connect, such as a refused
                            // connection. The outer catch logs it, and the thread waits
                            // reconnectSec before trying again.
                            ChannelFuture cf = b.connect(remoteHost, remotePort).syncUninterruptibly();
                            channel = cf.channel();

                            if (!channel.isActive()) {
                                break;
                            }
                            log.info(nowIndex + " " + name + " Channel is Connected ==> " + channel);
                            channelMap.put(nowIndex, channel);
                            // After connecting, the thread sleeps and then checks again; a channel
                            // that is still active ends the inner loop.
                            Thread.sleep(1000L * reconnectSec);
                        }

                        // While the channel stays active, each cycle ends here, so this line is
                        // logged once per reconnectSec interval.
                        if (channel.isActive()) {
                            log.info(nowIndex + " " + name + " Channel is Already Connected ==> " + channel);
                        } else {
                            log.info(nowIndex + " " + name + " Channel is not Connected");
                        }
                    } catch (Exception e) {
                        log.warn(nowIndex + " " + name + " Channel : {} ", e.getMessage());
                    }

                    // This pause spaces out both the retries after a failure and the checks on a
                    // live channel.
                    try {
                        Thread.sleep(1000L * reconnectSec);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            });
            log.info(name + "ConnectionTask Ready " + i);
        }
        return taskExecutor;
    }

    @Override
    public void stop() {
        for (int i = 0; i < recvTaskCount; i++) {
            // One poison per worker: each worker consumes exactly one and exits, so queuing fewer
            // would leave threads blocked in take().
            recvQueue.offer(RECV_POISON_INSTANCE);
        }

        for (int i = 0; i < bindPorts.length; i++) {
            // Closing both groups of every bind port releases the listening sockets and the
            // connections they accepted.
            serverBossGroups[i].shutdownGracefully();
            serverWorkerGroups[i].shutdownGracefully();
        }

        // The connection threads end at their next check of the flag; closing the client group
        // closes the outbound channels.
        serviceStop = true;
        sendWorkGroup.shutdownGracefully();
        // shutdown() does not interrupt running tasks. The reconnect threads end on the flag, and
        // the receive workers end on the poison already queued.
        if (sendConnectionTaskExecutor != null) {
            ((ExecutorService) sendConnectionTaskExecutor.getConcurrentExecutor()).shutdown();
        }
        ((ExecutorService) recvTaskExecutor.getConcurrentExecutor()).shutdown();
    }

    /**
     * Spring binds the configuration through these setters. stop() reuses bindPorts and
     * recvTaskCount to walk the server arrays and queue poisons, so neither may change between
     * start() and stop().
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getRemoteHosts() {
        return this.remoteHosts;
    }

    public void setRemoteHosts(final String[] remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    public int[] getRemotePorts() {
        return this.remotePorts;
    }

    public void setRemotePorts(final int[] remotePorts) {
        this.remotePorts = remotePorts;
    }

    public int[] getBindPorts() {
        return this.bindPorts;
    }

    public void setBindPorts(final int[] bindPorts) {
        this.bindPorts = bindPorts;
    }

    public int getReconnectSec() {
        return this.reconnectSec;
    }

    public void setReconnectSec(final int reconnectSec) {
        this.reconnectSec = reconnectSec;
    }

    public int getRecvTaskCount() {
        return this.recvTaskCount;
    }

    public void setRecvTaskCount(final int recvTaskCount) {
        this.recvTaskCount = recvTaskCount;
    }

    public boolean isHexMode() {
        return this.hexMode;
    }

    public void setHexMode(final boolean hexMode) {
        this.hexMode = hexMode;
    }

    public int getFixedlength() {
        return this.fixedlength;
    }

    public void setFixedlength(final int fixedlength) {
        this.fixedlength = fixedlength;
    }

    public TCPMode getTcpMode() {
        return this.tcpMode;
    }

    public void setTcpMode(final TCPMode tcpMode) {
        this.tcpMode = tcpMode;
    }
}
