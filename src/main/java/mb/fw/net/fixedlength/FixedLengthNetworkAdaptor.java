/*
 * Runs fixed-length TCP links. start binds the server ports and, in ASync mode, keeps one client
 * connection alive per configured remote host and port, optionally probing each with polling
 * messages. Server and kept-client initializers are given the shared recvQueue. Consumer loops
 * drain it and either hand a frame to a waiting deque keyed by its message id or forward it
 * through AsyncService over HTTP or JMS. Outbound traffic goes through send, either round-robin
 * over kept connections or over a fresh connection, and through request, which opens its own
 * connection and waits for one reply. stop ends the loops through volatile flags and poison
 * entries.
 */
package mb.fw.net.fixedlength;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mb.indigo2.springsupport.AdaptorConfigBean;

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

import java.nio.charset.Charset;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import mb.fw.net.common.ChannelManager;
import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.NetworkAdaptorCallback;
import mb.fw.net.common.NetworkAdaptorCallbackConfig;
import mb.fw.net.common.constant.AdaptorPropPrefix;
import mb.fw.net.common.et.TCPMode;
import mb.fw.net.common.et.TCPPattern;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.message.TCPRemoteRequest;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.common.util.NetworkAdaptorInitializer;
import mb.fw.net.common.util.TransactionIdGenerator;
import mb.fw.net.external.PollingPolicy;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.product.logging.ProductLoggingService;
import mb.fw.net.service.AsyncService;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * Properties under the fixed-length adaptor prefix are bound through the setters, and unknown keys
 * are ignored. The class also supplies the callback queue settings required by
 * NetworkAdaptorCallbackConfig.
 */
@ConfigurationProperties(prefix = AdaptorPropPrefix.TCP_FIXED_LENGTH_ADAPTOR_PREFIX, ignoreUnknownFields=true)
public class FixedLengthNetworkAdaptor implements NetworkAdaptor, NetworkAdaptorCallbackConfig {
    private static final Logger log = LoggerFactory.getLogger(FixedLengthNetworkAdaptor.class);
    boolean enabled;
    boolean jmsListenerUse;
    String jmsListenerQueueName;
    int jmsConcurrentConsumers;
    @Autowired
    AdaptorConfigBean bean;
    /**
     * Read by every connection task on each loop pass; once stop sets it, those tasks leave within
     * about one reconnect sleep.
     */
    volatile boolean serviceStop = false;
    // 동기 통신을 위한 LRU Map 정의작업
    LRUMap<String, LinkedBlockingDeque<ChannelMessage>> requestUsageLRUCache = new LRUMap<>(100000);  // 통신 이용시 사용
    /**
     * Maps a received message id to the transaction id that the receive loop substitutes when the
     * same id is a key of requestUsageLRUCache. As an LRUMap it drops the least recently used
     * entry once 100000 are held.
     */
    LRUMap<String, String> transactionIdLRUCache = new LRUMap<>(100000);
    /**
     * How long request blocks on its private queue before answering LNK_E003.
     */
    int requestWaitTimeOutSec = 40;                      // 요청시 응답을 대기하는 시간
    /**
     * Only records the size last passed to setRequestUsageSize; the initial cache is built with
     * the literal capacity above.
     */
    int requestUsageSize = 100000;                       // RequestUsage Map 크기

    /**
     * Polling tasks loop while this is true; stop clears it.
     */
    volatile boolean isPollingRun = true;
    /**
     * Number of one-second checks a poll makes for a reply time in finalTimeMap before it closes
     * the channel.
     */
    int pollingWaitTimeOutSec = 10;    //default 10s
    /**
     * Count of roughly one-second idle passes an answered channel waits before it is polled again.
     */
    int pollingCycleSec = 30;
    // 주소 및 커넥션 변수
    String alias;
    /**
     * Multiplied by 1000 into CONNECT_TIMEOUT_MILLIS in every bootstrap this class builds.
     */
    int connectTimeoutSec = 30;
    /**
     * Only ASync makes start build the kept connections; any other mode leaves sendChannelMap and
     * indexSet empty.
     */
    TCPMode tcpMode = TCPMode.ASync;

    /**
     * Read in parallel with remotePorts, so index i pairs remoteHosts[i] with remotePorts[i].
     * sendNClose, and request for a plain TCPRequest, use element 0.
     */
    @NotNull(message = "properties 파일에  network.adaptor.tcp-message.fixed-length.remote-host 등록하여주세요")
    String[] remoteHosts;
    @NotNull(message = "properties 파일에 network.adaptor.tcp-message.fixed-length.remote-port 등록하여주세요")
    int[] remotePorts;
    /**
     * Each entry gets its own server bootstrap and boss and worker groups; null skips server
     * binding.
     */
    @NotNull(message = "properties 파일에 network.adaptor.tcp-message.fixed-length.bind-port 등록하여주세요")
    int[] bindPorts;
    // Polling 클래스명
    String pollingImplClass = null;
    /**
     * Seconds each connection task sleeps between checks, both after a successful connect and
     * after a failure.
     */
    int reconnectSec = 20;

    // 커넥션을 위한 추출기 ( 송/수신 별 전/후처리) -- 필수사항
    @Autowired
    public Environment env;
    /**
     * Supplies the message id and work code of each received buffer, and is also passed on to the
     * AsyncService calls.
     */
    @Autowired
    public FixedLengthExtractor extractor;

    /**
     * Replaces the cache with a new, empty LRUMap of the given capacity, so any entries held
     * before the call are dropped.
     */
    public void setRequestUsageSize(int lruMaxSize) {
        requestUsageSize = lruMaxSize;
        requestUsageLRUCache = new LRUMap<>(requestUsageSize);
    }

    /**
     * Stored through setNetworkAdaptorCallback and passed only to the JMS call path of the receive
     * loop.
     */
    public NetworkAdaptorCallback networkAdaptorCallback;

    @Override
    public void setNetworkAdaptorCallback(NetworkAdaptorCallback networkAdaptorCallback) {
        this.networkAdaptorCallback = networkAdaptorCallback;
    }

    @Autowired
    AsyncService asyncService;
    /**
     * Number of consumer loops started on recvQueue, and the number of poison entries stop offers.
     */
    int recvTaskCount = 1;

    // 기타 모듈 schedule 및 commons
    ConcurrentTaskExecutor sendConnectionTaskExecutor;
    ConcurrentTaskExecutor recvTaskExecutor;
    /**
     * Created only when pollingImplClass is set; it stays null otherwise, which stop checks for.
     */
    ConcurrentTaskExecutor pollingTaskExecutor;

    /**
     * Compared by identity in the receive loop, so an equal-looking empty message built elsewhere
     * does not stop a consumer.
     */
    public static ChannelMessage RECV_POISON_INSTANCE = ChannelMessage.builder().build();
    /**
     * Shared inbound queue. It is handed to the server and kept-client initializers and drained by
     * the consumer loops; no capacity is set, so offers do not block.
     */
    BlockingQueue<ChannelMessage> recvQueue = new LinkedBlockingQueue<>();
    // 소켓 그리고 채널(실제 연결정보를 가지는 객체)
    Map<Integer, Channel> sendChannelMap = new LinkedHashMap<>();
    Map<Integer, Channel> recvChannelMap = new LinkedHashMap<>();
    //마지막 메세지 수신시간을 담는 Map
    Map<Integer, LocalTime> finalTimeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * One event loop group shared by every kept client connection; stop shuts it down.
     */
    EventLoopGroup asyncSendWorkGroup = new NioEventLoopGroup();
    /**
     * Used with indexSet by ChannelManager.getRoundrobinChannel to pick among sendChannelMap keys;
     * indexSet holds 1 to remotePorts.length once initAsyncClient has run.
     */
    Iterator<Integer> indexIterator = NetworkAdaptorInitializer.mockIterator();
    LinkedHashSet<Integer> indexSet = new LinkedHashSet<>();
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Parallel arrays with one slot per bind port, kept so stop can shut down each boss and worker
     * group.
     */
    ServerBootstrap[] serverBootstraps = null;
    EventLoopGroup[] serverBossGroups = null;
    EventLoopGroup[] serverWorkerGroups = null;

    ObjectMapper objMapper = new ObjectMapper();
    // 로깅 variables
    int loggingTaskCount = 3;
    String loggingBasePath;
    /**
     * Chooses the forward path in the receive loop. Any value other than "HTTP" or "JMS" matches
     * no case, so the message is not forwarded.
     */
    String callType = "HTTP";          // 수신 시 호출 타입 default HTTP
    String callBasePath;
    // 고정 전문 길이 (FixedLengthFrameDecoder)
    int fixedlength;
    /**
     * Passed to printPretty for every send and receive dump, and on to the AsyncService calls.
     */
    boolean hexMode = false;
    /**
     * Retry count and pause, passed through to the AsyncService calls and not used directly here.
     */
    int callRetry = 3;
    int callRetrySleepms = 300;
    String srcOrg;
    String trgOrg;
    /**
     * Passed to loggingStart along with jmsTemplate, which may be null because its injection is
     * optional.
     */
    String loggingType = "NONE";
    @Autowired(required = false)
    JmsTemplate jmsTemplate;
    /**
     * Created here rather than injected; start starts it and stop stops it.
     */
    ProductLoggingService service = new ProductLoggingService();

    /**
     * Included in every log record the receive loop writes and passed to the AsyncService calls.
     */
    String groupId = null;
    // 리퀘스트 방식 클로즈 여부
    boolean sendClose = false;
    //콜백 큐명
    String callbackQueueName = null;
    /**
     * Returned through callbackReceiveTimeout.
     */
    long callbackReceiveTimeout = 10000L;


    /**
     * The logging service starts before any consumer loop can write records. Server ports are
     * bound before client connections are started, and the consumer loops start last. A bind
     * failure other than an interrupt is rethrown by sync and leaves start early.
     */
    @Override
    public void start() throws Exception {
        // Polling 구현체
        PollingPolicy policy = NetworkAdaptorInitializer.getPollingPolicy(pollingImplClass);

        // 로그 서비스 스타트
        NetworkAdaptorInitializer.loggingStart(service, loggingBasePath, loggingTaskCount, loggingType, jmsTemplate);
        // Bind 설정시 ServerPortBind
        if (bindPorts != null) {
            serverPortBind(policy);
        }
        // 아웃바운드 => ASYNC 설정시 AsyncBinding
        if(tcpMode == TCPMode.ASync){
            // Only this mode builds the kept connections and the round-robin index set that send
            // uses.
            initAsyncClient(policy);
        }

        // Thread Recv
        for (int i = 1; i <= recvTaskCount; i++) {
            // Starts recvTaskCount consumer loops, numbered from 1 only for the ready log.
            receiveTaskProcess(i);
        }
    }

    /**
     * Starts one consumer loop on a new fixed pool of recvTaskCount threads and assigns the pool
     * to recvTaskExecutor. The loop blocks on recvQueue and ends only when it takes the poison
     * sentinel.
     */
    private void receiveTaskProcess(int i){
        //Thread Recv
        recvTaskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(recvTaskCount));
        recvTaskExecutor.execute(() -> {
            ChannelMessage channelMessage = null;
            while (true) {
                try {
                    channelMessage = recvQueue.take();
                    if (channelMessage == RECV_POISON_INSTANCE) {
                        log.info("Recv Task Executor Shutdown");
                        break;
                    }
                    ByteBuf recvBuf = channelMessage.getBytebuf();
                    // The message id is matched against pending synchronous requests, and the work
                    // code selects the interface.
                    String refTransactionId = extractor.extractMessageId(recvBuf);
                    String refInterfaceId = extractor.extractWorkCode(recvBuf);
                    ByteBufUtils.printPretty(TransferType.INBOUND,recvBuf, TCPPattern.FIXED_LENGTH.getCode(), "RECV_MESSAGE",hexMode, Charset.forName("euc-kr"));
                    // The work code resolves to an interface id through the property
                    // interface-id.<code>; for example, code A100 reads interface-id.A100, and a
                    // missing property yields null.
                    String interfaceId = env.getProperty("interface-id." + refInterfaceId);
                    String msgCreDt = DateUtils.today17();
                    // A fresh transaction id with flag N, replaced below when the message answers
                    // a pending request.
                    String transactionId = TransactionIdGenerator.generate(interfaceId, "N", msgCreDt);
                    String recvMsg = ByteBufUtils.base64EncodeByteBuff(recvBuf);
                    channelMessage.setTransactionId(transactionId);
                    channelMessage.setInterfaceId(interfaceId);
                    log.info("수신받은 메시지 : "+recvMsg);
                    // A message whose id is a key in requestUsageLRUCache answers a waiting
                    // synchronous request. It takes the stored transaction id, is logged as
                    // RECEIVE with LNK_0001, goes to that deque and is not forwarded.
                    if (requestUsageLRUCache.containsKey(refTransactionId)) {
                        log.info("동기에 의한 응답 데이터 확인 => " + refTransactionId);
                        transactionId = transactionIdLRUCache.get(refTransactionId);
                        channelMessage.setTransactionId(transactionId);
                        LinkedBlockingDeque<ChannelMessage> deq = requestUsageLRUCache.get(refTransactionId);
                        service.logging(bean.getAdaptorName(), interfaceId, transactionId, TCPPattern.FIXED_LENGTH.getCode(), srcOrg, trgOrg, null, "RECEIVE", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), recvMsg, refInterfaceId, refTransactionId, groupId, DateUtils.today17());
                        deq.offer(channelMessage);
                        continue;
                    }
                    // With no interface for the work code, the message is recorded under
                    // unknown_<code> with LNK_E103 and dropped.
                    if (interfaceId == null){
                        log.error("수신 데이터로부터 참조할 interface 정보가 없음 Call 불가 ==> " + refInterfaceId);
                        service.logging(bean.getAdaptorName(), "unknown_" + refInterfaceId, transactionId, TCPPattern.FIXED_LENGTH.getCode(), getSrcOrg(), getTrgOrg(), null, "RECEIVE", CommonResultCode.LNK_E103.getCode(), CommonResultCode.LNK_E103.getMessage(), recvMsg, refInterfaceId, refTransactionId, groupId, DateUtils.today17());
                        continue;
                    }
                    // 콜 처리부
                    switch (callType) {
                        case "HTTP":
                            asyncService.httpCall(channelMessage, refTransactionId, refInterfaceId, interfaceId, transactionId, recvMsg, service, bean, srcOrg, trgOrg, callRetry, callBasePath, callRetrySleepms, extractor, hexMode,groupId,TCPPattern.FIXED_LENGTH.getCode() );
                            break;
                        case "JMS":
                            // Only the JMS path receives networkAdaptorCallback.
                            asyncService.jmsCall(channelMessage, refTransactionId, refInterfaceId, interfaceId, transactionId, recvMsg, service, bean, srcOrg, trgOrg, callRetry, callBasePath, networkAdaptorCallback, callRetrySleepms, extractor, hexMode,groupId, TCPPattern.FIXED_LENGTH.getCode() );
                            break;
                    }
                } catch (Exception e) {
                    // A failure on one message is logged and the loop goes back to take, so one
                    // bad frame does not end the consumer.
                    log.error("Recv Processing Error , ", e);
                }
            }
        });
        log.info("recvTaskReady.. " + i);

    }

    /**
     * Runs only when remote hosts are configured and sendClose is off. It starts one connection
     * task per remote port and, with a polling class, one polling task per port, then fills
     * indexSet for round-robin sends.
     */
    private void initAsyncClient(PollingPolicy policy) {
        if (remoteHosts != null && sendClose == false) {
            sendConnectionTaskExecutor = connectReadyExecutor("send", sendChannelMap, policy);
            if (pollingImplClass != null) {
                // One thread per remote port, since each polling task holds its thread for as long
                // as polling runs.
                pollingTaskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(remotePorts.length));
                for (int i = 1; i <= remotePorts.length; i++) {
                    // Channel numbers start at 1 to match the keys connectReadyExecutor stores in
                    // sendChannelMap.
                    Integer nowChannelNumber = i;
                    pollingTaskExecutor.execute(() -> {
                        // Holds the id of the channel last polled, so a new id, such as after a
                        // reconnect, triggers an immediate poll.
                        String lastPollingId = "";
                        int cycleCount = 0;
                        while (isPollingRun) {
                            try {
                                Channel myChannel = sendChannelMap.get(nowChannelNumber);
                                if (myChannel != null && myChannel.isActive()) {
                                    String pollingId = myChannel.id().asLongText();
                                    if (!lastPollingId.equals(pollingId)) {
                                        lastPollingId = pollingId;
                                        log.info("[" + nowChannelNumber + "] 통신상태 전문 발송 ==> " + myChannel);
                                        // Clearing the entry before the poll means the wait below
                                        // treats any non-null time stored afterwards as the reply.
                                        // The same map is given to FixedLengthAsyncInitializer.
                                        finalTimeMap.put(nowChannelNumber, null);
                                        LocalTime startTime = LocalTime.now();
                                        policy.pollingEvent(myChannel);

                                        // With pollingWaitTimeOutSec 10 and no reply, passes 1 to
                                        // 9 each sleep one second and pass 10 closes the channel,
                                        // about nine seconds after the poll. With 0 the loop never
                                        // runs and nothing is closed.
                                        for (int waitCount = 1; waitCount <= pollingWaitTimeOutSec; waitCount++){
                                            // A dropped connection ends the wait after one second;
                                            // the connection task then reconnects, and the new
                                            // channel id causes a fresh poll.
                                            if(myChannel == null || !myChannel.isActive()) {
                                                log.debug("연결 끊어져 있음 대기");
                                                Thread.sleep(1000);
                                                break;
                                            }
                                            LocalTime finalTime = finalTimeMap.get(nowChannelNumber);
                                            if (finalTime != null) {
                                                log.debug("POLL Waited Time Mills : " + ChronoUnit.MILLIS.between(startTime, finalTime));
                                                log.info("[" + nowChannelNumber + "] 통신상태 응답 확인 ==> " + myChannel);
                                                cycleCount = 0;
                                                break;
                                            } else {
                                                if (waitCount >= pollingWaitTimeOutSec) {
                                                    log.info("[" + nowChannelNumber + "] 타임아웃 발생 연결을 끊는다. ==> " + myChannel );
                                                    cycleCount = 0;
                                                    // Closing the channel makes the connection task
                                                    // reconnect on its next check.
                                                    myChannel.close();
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else {
                                        log.debug("cyclewaitCount : " + cycleCount);
                                        // cycleCount counts one-second idle passes. With
                                        // pollingCycleSec 30, the pass that sees 30 sets a
                                        // placeholder id, so the next pass polls again about 31
                                        // seconds after the last answer.
                                        if (cycleCount >= pollingCycleSec) {
                                            lastPollingId = "continueSession";
                                        }
                                        cycleCount++;
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else {
                                    // No live channel under this number yet, so the task checks
                                    // again after one second.
                                    log.debug("연결 끊어져 있음 대기");
                                    Thread.sleep(1000);
                                }
                            } catch (Exception e) {
                                // Any error, including an interrupted sleep, is logged and polling
                                // continues while isPollingRun holds.
                                log.error("error : ", e);
                            }
                        }
                    });
                }
            }
            // Filled even without a polling class; the keys match those of sendChannelMap.
            for (int i = 1; i <= remotePorts.length; i++) {
                indexSet.add(i);
            }
        }
    }

    /**
     * Binds each bind port with its own boss and worker groups and a SERVER-mode
     * FixedLengthInitializer that shares recvQueue and the polling policy. An interrupted bind is
     * logged and the next port is tried, while a failed bind is rethrown by sync out of start.
     */
    private void serverPortBind(PollingPolicy policy) {
        serverBootstraps = new ServerBootstrap[bindPorts.length];
        serverBossGroups = new EventLoopGroup[bindPorts.length];
        serverWorkerGroups = new EventLoopGroup[bindPorts.length];
        for (int i = 0; i < bindPorts.length; i++) {
            serverBootstraps[i] = new ServerBootstrap();
            serverBossGroups[i] = new NioEventLoopGroup();
            serverWorkerGroups[i] = new NioEventLoopGroup();
            serverBootstraps[i].group(serverBossGroups[i], serverWorkerGroups[i])
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new FixedLengthInitializer(recvQueue, fixedlength, policy,"SERVER"));
            try {
                serverBootstraps[i].bind(bindPorts[i]).sync();
                log.info("serverPort : " + bindPorts[i] + " Bind Ready");
            } catch (InterruptedException e3) {
                log.error("serverPortBind error : ", e3);
            }
        }
    }

    /**
     * 비동기 송신기능(연결된 채널로 전송하고 전송 결과 코드를 반환한다. 응답은 기다리지 않는다)
     */
    public CommonResultCode send(TCPRequest request) {
        // With sendClose the message goes over a fresh connection instead of a kept one.
        if(sendClose == true){
            return sendNClose(request);
        }
        // Null or empty data is refused with LNK_E004 before any decoding.
        if(StringUtils.isEmpty(request.getData())){
            return CommonResultCode.LNK_E004;
        }
        ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
        Channel channel = ChannelManager.getRoundrobinChannel(indexSet, indexIterator, sendChannelMap);
        // The copy is taken before the write because Netty releases a written buffer after
        // flushing it, while the listener still dumps the bytes.
        ByteBuf logbuf =  Unpooled.copiedBuffer(writeBuf);
        // Without a live kept channel the call answers LNK_E001 and writes nothing.
        if (channel == null || !channel.isActive()) {
            return CommonResultCode.LNK_E001;
        } else {
            // The caller blocks on the latch until the write completes; the listener records
            // LNK_0000 or LNK_E002 and counts down once.
            ChannelFuture f = channel.writeAndFlush(writeBuf);
            CountDownLatch latch = new CountDownLatch(1);
            HashSet<CommonResultCode> resultSet = new HashSet<CommonResultCode>();
            f.addListener(future1 -> {
                if (future1.isSuccess()) {
                    ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE S", hexMode, Charset.forName("euc-kr"));
                    resultSet.add(CommonResultCode.LNK_0000);
                    latch.countDown();
                } else {
                    ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE F", hexMode, Charset.forName("euc-kr"));
                    resultSet.add(CommonResultCode.LNK_E002);
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch(InterruptedException e){
                e.printStackTrace();
            }
            log.info("set size : "+resultSet.size());
            log.info("hasNext : "+resultSet.iterator().hasNext());
            // Once the latch opens, the set holds the single code the listener recorded.
            return resultSet.iterator().next();
        }
    }

    /**
     * Connects to the first configured host and port on a new two-thread event loop group, writes
     * once, waits for the write result and closes everything in finally. No reply is read, and a
     * failed connect returns LNK_E002.
     */
    public CommonResultCode sendNClose(TCPRequest request) {
        String remoteHost = remoteHosts[0];
        int remotePort = remotePorts[0];
        ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
        Bootstrap b = new Bootstrap();
        EventLoopGroup sendWorkGroup = new NioEventLoopGroup(2);
        Channel channel = null;
        ChannelFuture cf = null;
        // This local queue shadows the shared field, so frames arriving on this short connection
        // never reach the consumer loops.
        BlockingQueue<ChannelMessage> recvQueue = new LinkedBlockingQueue<>();
        try {
                b.group(sendWorkGroup)
                        .channel(NioSocketChannel.class)
                        .option(ChannelOption.TCP_NODELAY, true)
                        .option(ChannelOption.SO_KEEPALIVE, true)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
                        .handler(new FixedLengthInitializer(recvQueue, fixedlength, null, "CLIENT"));
            try {
                log.info("연결 시도 ==> {} : {}", remoteHost, remotePort);
                // syncUninterruptibly rethrows a failed connect, which the catch below turns into
                // LNK_E002.
                cf = b.connect(remoteHost, remotePort).syncUninterruptibly();
                channel = cf.channel();
                if (channel.isActive()) {
                    log.info("Connected Channel ==> " + channel);
                }
            } catch (Exception e) {
                log.error("error : ", e);
                return CommonResultCode.LNK_E002;
            }
            ByteBuf logbuf =  Unpooled.copiedBuffer(writeBuf);
            ChannelFuture f = channel.writeAndFlush(writeBuf);
            CountDownLatch latch = new CountDownLatch(1);
            HashSet<CommonResultCode> resultSet = new HashSet<CommonResultCode>();
            f.addListener(future1 -> {
                if (future1.isSuccess()) {
                    ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE S", hexMode, Charset.forName("euc-kr"));
                    resultSet.add(CommonResultCode.LNK_0000);
                    latch.countDown();
                } else {
                    ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE F", hexMode, Charset.forName("euc-kr"));
                    resultSet.add(CommonResultCode.LNK_E002);
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch(InterruptedException e){
                e.printStackTrace();
            }
            log.info("set size : "+resultSet.size());
            log.info("hasNext : "+resultSet.iterator().hasNext());
            return resultSet.iterator().next();
        } finally {
            if (channel != null && channel.isActive()) {
                channel.close();
            }
            if (!sendWorkGroup.isShutdown()) {
                sendWorkGroup.shutdownGracefully();
            }
        }
    }


    /**
     * 동기송신기능(Recv Queue 가 기록되는 시점에 Polling하여 응답이 온다. Queue에 응답이 회신되지 않으면 LNK_E003 응답)
     */
    public ChannelMessage request(TCPRequest request) {
        String remoteHost;
        int remotePort;
        // A TCPRemoteRequest names its own target; any other request goes to the first configured
        // host and port.
        if(request instanceof TCPRemoteRequest){
            remoteHost = ((TCPRemoteRequest) request).getLnk_remote_host();
            remotePort =((TCPRemoteRequest) request).getLnk_remote_port();
        } else {
            remoteHost = remoteHosts[0];
            remotePort = remotePorts[0];
        }
        Bootstrap b = new Bootstrap();
        EventLoopGroup sendWorkGroup = new NioEventLoopGroup(2);
        Channel channel = null;
        ChannelFuture cf = null;
        // A private queue for this connection's initializer, so the reply is read here by poll
        // rather than by the shared consumer loops.
        BlockingQueue<ChannelMessage> recvQueue = new LinkedBlockingQueue<>();
        try {
            b.group(sendWorkGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
                    .handler(new FixedLengthInitializer(recvQueue, fixedlength, null, "CLIENT"));
            try {
                log.info("연결 시도 ==> {} : {}", remoteHost, remotePort);
                cf = b.connect(remoteHost, remotePort).syncUninterruptibly();
                channel = cf.channel();
                if (channel.isActive()) {
                    log.info("Connected Channel ==> " + channel);
                }
            } catch (Exception e) {
                // A failed connect is only logged; the inactive-channel check below turns it into
                // LNK_E002.
                log.error("error : ", e);
            }
            ChannelMessage recvMsg = null;
            if (channel == null || !channel.isActive()) {
                 return ChannelMessage.builder().resultCode(CommonResultCode.LNK_E002).build();
            } else {
                ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
                ByteBuf logBuf = Unpooled.copiedBuffer(writeBuf);
                // The write is awaited first, so the listener added next runs as soon as it is
                // added, on an already completed future.
                ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
                CountDownLatch latch = new CountDownLatch(1);
                HashSet<CommonResultCode> resultSet = new HashSet<CommonResultCode>();
                f.addListener(future1 -> {
                    if (future1.isSuccess()) {
                        ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE S", hexMode, Charset.forName("euc-kr"));
                        resultSet.add(CommonResultCode.LNK_0000);
                        latch.countDown();
                    } else {
                        ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, TCPPattern.FIXED_LENGTH.getCode(), "SEND_MESSAGE F", hexMode, Charset.forName("euc-kr"));
                        resultSet.add(CommonResultCode.LNK_E002);
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
                // The write result is kept, and the reply is still awaited even when the write
                // failed.
                CommonResultCode rstCode = resultSet.iterator().next();
                try {
                    // Waits at most requestWaitTimeOutSec for the first frame; with the default
                    // 40, no reply within 40 seconds yields LNK_E003. An interrupt also leaves
                    // recvMsg null, which gives LNK_E003 as well.
                    recvMsg = recvQueue.poll(requestWaitTimeOutSec, TimeUnit.SECONDS);
                } catch (InterruptedException e2) {
                    log.warn("InterruptedException ", e2);
                }
                if(recvMsg == null){
                    return ChannelMessage.builder().resultCode(CommonResultCode.LNK_E003).build();
                }
                // The reply carries the write result as its result code, and only this first frame
                // is returned.
                recvMsg.setResultCode(rstCode);
            }
            return recvMsg;
        } finally {
            // The connection and its event loop group exist only for this call and are torn down
            // on every path.
            if (channel != null && channel.isActive()) {
                channel.close();
            }
            if (!sendWorkGroup.isShutdown()) {
                sendWorkGroup.shutdownGracefully();
            }
        }
    }

    /**
     * 지정된 host:port 조합으로 연결을 시도하는 일종의 명령을 부여하는 Executor
     */
    private ConcurrentTaskExecutor connectReadyExecutor(String name, Map<Integer, Channel> channelMap, PollingPolicy pollingPolicy) {
        // One thread per remote port. Each runs a reconnect loop for the pair at index i and
        // stores its channel in channelMap under i + 1.
        ConcurrentTaskExecutor taskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(remotePorts.length));
        for (int i = 0; i < remotePorts.length; i++) {
            int remotePort = remotePorts[i];
            String remoteHost = remoteHosts[i];
            Integer nowIndex = i + 1;
            taskExecutor.execute(() -> {
                Channel channel = null;
                while(!serviceStop) {
                    try {
                        try {
                            channel = channelMap.get(nowIndex);
                        } catch (IndexOutOfBoundsException e) {
                            channel = null;
                        }
                        if (channel == null || !channel.isActive()) {
                            finalTimeMap.put(nowIndex, LocalTime.now());
                            log.info("연결 시도 ==> {} - {} : {}", name, remoteHost, remotePort);
                            Bootstrap b = new Bootstrap();
                            b.group(asyncSendWorkGroup)
                                    .channel(NioSocketChannel.class)
                                    .option(ChannelOption.TCP_NODELAY, true)
                                    .option(ChannelOption.SO_KEEPALIVE, true)
                                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
                                    .handler(new FixedLengthAsyncInitializer(recvQueue, fixedlength, nowIndex, pollingPolicy, finalTimeMap));
                            // A failed connect is rethrown here and logged as a warning by the
                            // outer catch before the reconnect sleep.
                            ChannelFuture cf = b.connect(remoteHost, remotePort).syncUninterruptibly();
                            channel = cf.channel();
                            if (channel.isActive()) {
                                log.info(nowIndex +" "+ name +" Channel is Connected ==> " + channel);
                                // Replaces any dead channel under this index; send and the polling
                                // task read it from here.
                                channelMap.put(nowIndex, channel);
                                if(serviceStop){
                                    break;
                                }
                                Thread.sleep(1000L * reconnectSec);
                                continue;
                            }
                        }
                        // Reached when the stored channel was still active, or when a new
                        // connection came back inactive.
                        if (channel.isActive()) {
                            log.info(nowIndex +" "+ name +" Channel is Already Connected ==> " + channel);
                        } else {
                            log.info(nowIndex +" "+ name + " Channel is not Connected");
                        }
                    } catch (Exception e) {
                        log.warn(nowIndex +" "+ name + " Channel : {} ", e.getMessage());
                    }
                    try {
                        if(serviceStop){
                            break;
                        }
                        Thread.sleep(1000L * reconnectSec);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            log.info(name+"ConnectionTask Ready "+i);
        }
        return taskExecutor;
    }

    /**
     * Logging stops first, then the flags end the connection and polling loops, and one poison
     * entry per consumer loop ends those. The server groups and the shared client group are shut
     * down, and the executors are shut down without interrupting their running tasks.
     */
    @Override
    public void stop() {
        service.stop();
        serviceStop = true;
        isPollingRun = false;
        // One sentinel per consumer loop, since each loop ends after taking one.
        for (int i = 0; i < recvTaskCount; i++) {
            recvQueue.offer(RECV_POISON_INSTANCE);
        }
        // The boss and worker groups exist only when bindPorts was set at start.
        if (bindPorts != null) {
            for (int i =0; i < bindPorts.length; i++){
                serverBossGroups[i].shutdownGracefully();
                serverWorkerGroups[i].shutdownGracefully();
            }
        }
        // 비동기 송신 채널과 연결/폴링/수신 Task 종료 (연결/폴링 Task 는 위 플래그로 루프를 끝낸다)
        asyncSendWorkGroup.shutdownGracefully();
        // An executor is null when its feature never started, for example pollingTaskExecutor
        // without a polling class.
        for (ConcurrentTaskExecutor executor : new ConcurrentTaskExecutor[]{sendConnectionTaskExecutor, pollingTaskExecutor, recvTaskExecutor}) {
            if (executor != null) {
                ((ExecutorService) executor.getConcurrentExecutor()).shutdown();
            }
        }

    }

    /**
     * Both callback settings come straight from the configured properties, with the queue name
     * null unless set.
     */
    @Override
    public String callbackQueueName() {
        return callbackQueueName;
    }

    @Override
    public long callbackReceiveTimeout() {
        return callbackReceiveTimeout;
    }
    /* Getter & Setter */

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isJmsListenerUse() {
        return jmsListenerUse;
    }

    public void setJmsListenerUse(final boolean jmsListenerUse) {
        this.jmsListenerUse = jmsListenerUse;
    }

    public String getJmsListenerQueueName() {
        return jmsListenerQueueName;
    }

    public void setJmsListenerQueueName(final String jmsListenerQueueName) {
        this.jmsListenerQueueName = jmsListenerQueueName;
    }

    public int getJmsConcurrentConsumers() {
        return jmsConcurrentConsumers;
    }

    public void setJmsConcurrentConsumers(final int jmsConcurrentConsumers) {
        this.jmsConcurrentConsumers = jmsConcurrentConsumers;
    }

    public LRUMap<String, LinkedBlockingDeque<ChannelMessage>> getRequestUsageLRUCache() {
        return requestUsageLRUCache;
    }

    public LRUMap<String, String> getTransactionIdLRUCache() {
        return transactionIdLRUCache;
    }

    public int getRequestWaitTimeOutSec() {
        return requestWaitTimeOutSec;
    }

    public void setRequestWaitTimeOutSec(final int requestWaitTimeOutSec) {
        this.requestWaitTimeOutSec = requestWaitTimeOutSec;
    }

    public int getRequestUsageSize() {
        return requestUsageSize;
    }

    public int getPollingWaitTimeOutSec() {
        return pollingWaitTimeOutSec;
    }

    public void setPollingWaitTimeOutSec(final int pollingWaitTimeOutSec) {
        this.pollingWaitTimeOutSec = pollingWaitTimeOutSec;
    }

    public int getPollingCycleSec() {
        return pollingCycleSec;
    }

    public void setPollingCycleSec(final int pollingCycleSec) {
        this.pollingCycleSec = pollingCycleSec;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public int getConnectTimeoutSec() {
        return connectTimeoutSec;
    }

    /**
     * Read each time a bootstrap is built, so a change affects later connects only.
     */
    public void setConnectTimeoutSec(final int connectTimeoutSec) {
        this.connectTimeoutSec = connectTimeoutSec;
    }

    public TCPMode getTcpMode() {
        return tcpMode;
    }

    /**
     * Read once in start; changing it later neither starts nor stops kept connections.
     */
    public void setTcpMode(final TCPMode tcpMode) {
        this.tcpMode = tcpMode;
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

    /**
     * The length sets how many connection tasks, polling tasks and round-robin indexes are
     * created, and remoteHosts is read at each of those indexes.
     */
    public void setRemotePorts(final int[] remotePorts) {
        this.remotePorts = remotePorts;
    }

    public int[] getBindPorts() {
        return bindPorts;
    }

    public void setBindPorts(final int[] bindPorts) {
        this.bindPorts = bindPorts;
    }

    public String getPollingImplClass() {
        return pollingImplClass;
    }

    public void setPollingImplClass(final String pollingImplClass) {
        this.pollingImplClass = pollingImplClass;
    }

    public int getReconnectSec() {
        return reconnectSec;
    }

    /**
     * Read on every loop pass, so a change applies from the next sleep.
     */
    public void setReconnectSec(final int reconnectSec) {
        this.reconnectSec = reconnectSec;
    }

    public int getRecvTaskCount() {
        return recvTaskCount;
    }

    /**
     * stop offers as many sentinels as the value at that time, so changing it after start makes
     * the count differ from the loops started.
     */
    public void setRecvTaskCount(final int recvTaskCount) {
        this.recvTaskCount = recvTaskCount;
    }

    public boolean isHexMode() {
        return hexMode;
    }

    public void setHexMode(final boolean hexMode) {
        this.hexMode = hexMode;
    }

    public int getLoggingTaskCount() {
        return loggingTaskCount;
    }

    public void setLoggingTaskCount(final int loggingTaskCount) {
        this.loggingTaskCount = loggingTaskCount;
    }

    public String getLoggingBasePath() {
        return loggingBasePath;
    }

    public void setLoggingBasePath(final String loggingBasePath) {
        this.loggingBasePath = loggingBasePath;
    }

    public String getCallType() {
        return callType;
    }

    /**
     * Read for every received message, so a change applies to the next one.
     */
    public void setCallType(final String callType) {
        this.callType = callType;
    }

    public String getCallBasePath() {
        return callBasePath;
    }

    public void setCallBasePath(final String callBasePath) {
        this.callBasePath = callBasePath;
    }

    public int getFixedlength() {
        return fixedlength;
    }

    /**
     * Read when initializers are built: at start for server and kept connections, and on each call
     * for request and sendNClose.
     */
    public void setFixedlength(final int fixedlength) {
        this.fixedlength = fixedlength;
    }

    public int getCallRetry() {
        return callRetry;
    }

    public void setCallRetry(final int callRetry) {
        this.callRetry = callRetry;
    }

    public int getCallRetrySleepms() {
        return callRetrySleepms;
    }

    public void setCallRetrySleepms(final int callRetrySleepms) {
        this.callRetrySleepms = callRetrySleepms;
    }

    public String getSrcOrg() {
        return srcOrg;
    }

    public void setSrcOrg(final String srcOrg) {
        this.srcOrg = srcOrg;
    }

    public String getTrgOrg() {
        return trgOrg;
    }

    public void setTrgOrg(final String trgOrg) {
        this.trgOrg = trgOrg;
    }

    public String getLoggingType() {
        return loggingType;
    }

    public void setLoggingType(final String loggingType) {
        this.loggingType = loggingType;
    }

    public ProductLoggingService getService() {
        return service;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public boolean isSendClose() {
        return sendClose;
    }

    /**
     * When true, start builds no kept connections and send hands every message to sendNClose.
     */
    public void setSendClose(final boolean sendClose) {
        this.sendClose = sendClose;
    }

    public String getCallbackQueueName() {
        return callbackQueueName;
    }

    public void setCallbackQueueName(final String callbackQueueName) {
        this.callbackQueueName = callbackQueueName;
    }

    public long getCallbackReceiveTimeout() {
        return callbackReceiveTimeout;
    }

    public void setCallbackReceiveTimeout(final long callbackReceiveTimeout) {
        this.callbackReceiveTimeout = callbackReceiveTimeout;
    }

}
