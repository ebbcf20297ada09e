package mb.fw.net.test.tcplength;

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
import mb.fw.net.common.et.TCPMode;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.product.et.CommonResultCode;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * <pre>
 * 클래스명 : NetworkAdaptor : tcp Length Message Client
 * 설 명 : Tcp Client / Tcp Server 모의모듈, Header 길이 Message ,  Async or Sync Message
 * </pre>
 */
@ConfigurationProperties(prefix = "network.simulator.tcp-message.length", ignoreUnknownFields = true)
public class TcplengthTestAdaptor implements NetworkAdaptor {

    /**
     * 로거
     */
    private static final Logger log = LoggerFactory.getLogger(TcplengthTestAdaptor.class);

    /**
     * 사용여부
     */
    boolean enabled;

    /**
     * 연결 IP, PORT
     */
    @NotNull(message = "properties 파일에  network.adaptor.tcp-message.length.remote-host 등록하여주세요")
    String[] remoteHosts;

    @NotNull(message = "properties 파일에 network.adaptor.tcp-message.length.remote-port 등록하여주세요")
    int[] remotePorts;

    @NotNull(message = "properties 파일에 network.adaptor.tcp-message.length.bind-port 등록하여주세요")
    int[] bindPorts;

    //최대 프레임 길이
    int maxFrameLength = 4096;
    //길이정보 필드 시작위치
    int lengthFieldOffset = 0;
    //길이정보 필드 길이
    int lengthFieldLength = 4;
    //길이정보 필드에 더 더할 길이
    int lengthAdjustment = 0;
    //길이정보 빼고 가져오는 길이
    int initialBytesToStrip = 0;
    // 길이 바이트 중에 스트링이면 true, Binary 형태면 false
    boolean stringValueUse = true;

    //재연결 시간간격 (Sec)
    int reconnectSec = 20;

    //수신 Task 개수
    int recvTaskCount = 1;

    //Hex 모드 여부   true 설정시 Hex 형태로 전향 전환하여 로그 찍음
    boolean hexMode = false;

    //송신 Mode  SYNC ASYNC 설정, ASYNC 설정시 송신 채널로 응답함
    TCPMode tcpMode = TCPMode.ASync;

    /**
     * 스프링환경 설정
     */
    @Autowired
    Environment env;

    /**
     * TCP 전용 Extractor
     */
    @Autowired
    TcplengthTestExtractor tcplengthTestExtractor;

    /**
     * 멀티 Send 채널 관리 Task
     */
    ConcurrentTaskExecutor sendConnectionTaskExecutor;

    /**
     * 수신 Task
     */
    ConcurrentTaskExecutor recvTaskExecutor;

    /**
     * 중지 여부 (stop 에서 설정, 연결 Task 의 재연결 루프 종료)
     */
    volatile boolean serviceStop = false;

    /**
     * 종료
     */
    public static ChannelMessage RECV_POISON_INSTANCE = ChannelMessage.builder().build();
    /**
     * 수신큐
     */
    BlockingQueue<ChannelMessage> recvQueue = new LinkedBlockingQueue<>();
    /**
     * 송신 채널
     */
    Map<Integer, Channel> sendChannelMap = new ConcurrentHashMap<>();
    /**
     * 연결대기 채널
     */
    Map<Integer, Channel> recvChannelMap = new LinkedHashMap<>();
    /**
     * 전송시 사용할 그룹 워커
     */
    EventLoopGroup sendWorkGroup = new NioEventLoopGroup();
    /**
     * 멀티 채널 선택 Iterator,set
     */
    Iterator<Integer> indexIterator = mockIterator();

    @org.jetbrains.annotations.NotNull
    private static Iterator<Integer> mockIterator() {
        return new Iterator<Integer>() {
            @Override
            public Integer next() {
                return null;
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };
    }

    LinkedHashSet<Integer> indexSet = new LinkedHashSet<>();

    /**
     * 콘텐츠 처리용 MAPPER
     */
    ObjectMapper mapper = new ObjectMapper();

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    ServerBootstrap[] serverBootstraps = null;
    /**
     * default accept thread group
     */
    EventLoopGroup[] serverBossGroups = null;
    /**
     * default io thread group
     */
    EventLoopGroup[] serverWorkerGroups = null;

    ObjectMapper objMapper = new ObjectMapper();


    /**
     * 네트워크 클라이언트 시작
     */
    @Override
    public void start() {
        //stop 이후 다시 시작할 때 재연결 루프와 송신 그룹 워커를 되살린다
        serviceStop = false;
        if (sendWorkGroup.isShuttingDown()) {
            sendWorkGroup = new NioEventLoopGroup();
        }
        //서버 수신기 생성
        serverBootstraps = new ServerBootstrap[bindPorts.length];
        serverBossGroups = new EventLoopGroup[bindPorts.length];
        serverWorkerGroups = new EventLoopGroup[bindPorts.length];
        for (int i = 0; i < bindPorts.length; i++) {
            serverPortBind(i);
        }
        //송신 채널 연결
        if (remotePorts != null) {
            initAsyncClient();
        }
        //수신 Task 준비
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
                    //정지 처리
                    channelMessage = recvQueue.take();
                    if (channelMessage == RECV_POISON_INSTANCE) {
                        log.info("Recv Task Executor Shutdown");
                        break;
                    }
                    //데이터 버퍼 처리
                    ByteBuf recvBuf = channelMessage.getBytebuf();
                    ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, "TCP_LENGTH", "RECV_MESSAGE", hexMode, Charset.forName("euc-kr"));
                    //Index Iterator 를 사용하여 송신 채널을 선택한다.
                    Channel channel = null;
                    //Async 모드이면 미리 받은 Channel 이 아닌 송신쪽 에 붙어있는 수신을 담당하는 Async 송신 채널을 찾아서 송신처리한다.
                    //Index Iterator 는 send 와 같은 잠금 안에서 넘긴다
                    if (tcpMode == TCPMode.ASync) {
                        synchronized (this) {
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
                        }
                    } else {
                        //생성시 바인딩되어있던 채널객체 사용
                        channel = channelMessage.getChannel();
                    }
                    //workCode,messageId 로 Properties 에서 값을 읽어와서 ByteBuf 를 만들고 그 ByteBuf 를 이용해 MessageId 를 삽입한다.
                    String workCode = tcplengthTestExtractor.extractWorkCode(recvBuf);
                    String messageId = tcplengthTestExtractor.extractMessageId(recvBuf);
                    String message = env.getProperty(workCode);
                    if (message == null) {
                        log.error("properties 파일에 " + workCode + " 등록하여주세요");
                        continue;
                    }
                    log.info("request workCode : [" + workCode + "]");
                    log.info("응답할 data : " + message);
                    message = message.trim();
                    message = message.replace("[", "");
                    message = message.replace("]", "");
                    ByteBuf writeBuf = Unpooled.wrappedBuffer(message.getBytes(Charset.forName("euc-kr")));
                    tcplengthTestExtractor.injectMessageId(writeBuf, messageId.getBytes(Charset.forName("euc-kr")));
                    //송신 버퍼 처리
                    ByteBuf logbuf = Unpooled.copiedBuffer(writeBuf);
                    //송신 (send 에 동기처리를 이유로 awaitUninterruptibly 사용함)
                    ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
                    f.addListener(future -> ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, "TCP_LENGTH", "SEND_MESSAGE", hexMode, Charset.forName("euc-kr")));
                } catch (Exception e) {
                    //예외처리
                    log.error("Recv Processing Error , ", e);
                }
            }
        });
        log.info("recvTaskReady.. " + i);
    }

    /**
     * 클라이언트 초기화
     */
    private void initAsyncClient() {
        sendConnectionTaskExecutor = connectReadyExecutor("send", sendChannelMap);
        for (int i = 1; i <= remotePorts.length; i++) {
            indexSet.add(i);
        }
    }

    /**
     * 서버 채널 바인딩
     */
    private void serverPortBind(int i) {
        serverBootstraps[i] = new ServerBootstrap();
        serverBossGroups[i] = new NioEventLoopGroup();
        serverWorkerGroups[i] = new NioEventLoopGroup();
        serverBootstraps[i].group(serverBossGroups[i], serverWorkerGroups[i])
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(new TcplengthTestInitializer(recvQueue, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, stringValueUse));
        try {
            serverBootstraps[i].bind(bindPorts[i]).sync();
        } catch (InterruptedException e) {
            log.error("serverPortBind error : ", e);
        }
    }

    /**
     * 서버 메세지 전송 (실제 전송 모듈)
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
        //Async 모드이면 미리 받은 Channel 이 아닌 송신쪽 에 붙어있는 수신을 담당하는 Async 송신 채널을 찾아서 송신처리한다.
        Channel channel = null;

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

        //송신 버퍼 처리
        ByteBuf logbuf = Unpooled.copiedBuffer(writeBuf);

        if (channel != null && channel.isActive()) {
            //송신 (send 에 동기처리를 이유로 awaitUninterruptibly 사용함)
            ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
            f.addListener(future -> ByteBufUtils.printPretty(TransferType.OUTBOUND, logbuf, "TCP_LENGTH", "SEND_MESSAGE", hexMode, Charset.forName("euc-kr")));
            if (!f.isSuccess()) {
                return CommonResultCode.LNK_E002;
            }
        } else {
            return CommonResultCode.LNK_E001;
        }
        return CommonResultCode.LNK_0000;
    }


    /**
     * 연결 및 채널 관리 모듈 (ReConnect)
     */
    private ConcurrentTaskExecutor connectReadyExecutor(String name, Map<Integer, Channel> channelMap) {
        //채널별 연결 관리 Task
        ConcurrentTaskExecutor taskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(remotePorts.length));
        for (int i = 0; i < remotePorts.length; i++) {
            int remotePort = remotePorts[i];
            String remoteHost = remoteHosts[i];
            Integer nowIndex = i + 1;
            taskExecutor.execute(() -> {
                Channel channel = null;
                while (!serviceStop) {
                    try {
                        try {
                            channel = channelMap.get(nowIndex);
                        } catch (IndexOutOfBoundsException e) {
                            channel = null;
                        }
                        //기 접속 채널 다시 사용하도록
                        if (channel == null || !channel.isActive()) {
                            log.info("연결 시도 ==> {} - {} : {}", name, remoteHost, remotePort);

                            //타겟 서버에 대해 연결한다.
                            Bootstrap b = new Bootstrap();
                            b.group(sendWorkGroup)
                                    .channel(NioSocketChannel.class)
                                    .option(ChannelOption.TCP_NODELAY, Boolean.TRUE)
                                    .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE)
                                    .handler(new TcplengthTestInitializer(recvQueue, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip, stringValueUse));
                            //접속 처리
                            ChannelFuture cf = b.connect(remoteHost, remotePort).syncUninterruptibly();
                            //접속한 채널을 따논다.
                            channel = cf.channel();
                            //채널이 활성화 되지 않았을때 endLessLoop 방지용 delay 를 줌
                            if (channel.isActive()) {
                                //채널 정상 연결
                                log.info(nowIndex + " " + name + " Channel is Connected ==> " + channel);
                                channelMap.put(nowIndex, channel);
                                Thread.sleep(1000L * reconnectSec);
                                continue;
                            }
                        }
                        if (channel.isActive()) {
                            //채널이 이미 연결 되어있음
                            log.info(nowIndex + " " + name + " Channel is Already Connected ==> " + channel);
                        } else {
                            //채널이 Active 되지 않음
                            log.info(nowIndex + " " + name + " Channel is not Connected");
                        }
                    } catch (Exception e) {
                        //예외처리
                        log.warn(nowIndex + " " + name + " Channel : {} ", e.getMessage());
                    }
                    //재연결 대기
                    try {
                        Thread.sleep(1000L * reconnectSec);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            log.info(name + "ConnectionTask Ready " + i);
        }
        return taskExecutor;
    }

    /**
     * 네트워크 클라이언트 중지
     */
    @Override
    public void stop() {

        //수신 태스크 종료
        for (int i = 0; i < recvTaskCount; i++) {
            recvQueue.offer(RECV_POISON_INSTANCE);
        }
        //서버채널 종료
        for (int i = 0; i < bindPorts.length; i++) {
            serverBossGroups[i].shutdownGracefully();
            serverWorkerGroups[i].shutdownGracefully();
        }
        //연결 Task 는 플래그로 루프를 끝내고, 송신 그룹 워커 종료로 송신 채널이 닫힌다
        serviceStop = true;
        sendWorkGroup.shutdownGracefully();
        if (sendConnectionTaskExecutor != null) {
            ((ExecutorService) sendConnectionTaskExecutor.getConcurrentExecutor()).shutdown();
        }
        ((ExecutorService) recvTaskExecutor.getConcurrentExecutor()).shutdown();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <pre>
     * 사용 여부
     * </pre>
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * <pre>
     * 사용 여부
     * </pre>
     *
     * @param enabled the enabled to set
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * <pre>
     * 연결 IP, Port
     * </pre>
     *
     * @return the remoteHosts
     */
    public String[] getRemoteHosts() {
        return remoteHosts;
    }

    /**
     * <pre>
     * 연결 IP, Port
     * </pre>
     *
     * @param remoteHosts the remoteHosts to set
     */
    public void setRemoteHosts(final String[] remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    /**
     * <pre>
     * 연결 IP, Port
     * </pre>
     *
     * @return the remotePorts
     */
    public int[] getRemotePorts() {
        return remotePorts;
    }

    /**
     * <pre>
     * 연결 IP, Port
     * </pre>
     *
     * @param remotePorts the remotePorts to set
     */
    public void setRemotePorts(final int[] remotePorts) {
        this.remotePorts = remotePorts;
    }

    /**
     * <pre>
     * 바인드 Port
     * </pre>
     *
     * @return the bindPorts
     */
    public int[] getBindPorts() {
        return bindPorts;
    }

    /**
     * <pre>
     * 바인드 Port
     * </pre>
     *
     * @param bindPorts the bindPorts to set
     */
    public void setBindPorts(final int[] bindPorts) {
        this.bindPorts = bindPorts;
    }

    /**
     * <pre>
     * 최대 프레임 길이
     * </pre>
     *
     * @return the maxFrameLength
     */
    public int getMaxFrameLength() {
        return maxFrameLength;
    }

    /**
     * <pre>
     * 최대 프레임 길이
     * </pre>
     *
     * @param maxFrameLength the maxFrameLength to set
     */
    public void setMaxFrameLength(final int maxFrameLength) {
        this.maxFrameLength = maxFrameLength;
    }

    /**
     * <pre>
     * 길이정보 필드 시작위치
     * </pre>
     *
     * @return the lengthFieldOffset
     */
    public int getLengthFieldOffset() {
        return lengthFieldOffset;
    }

    /**
     * <pre>
     * 길이정보 필드 시작위치
     * </pre>
     *
     * @param lengthFieldOffset the lengthFieldOffset to set
     */
    public void setLengthFieldOffset(final int lengthFieldOffset) {
        this.lengthFieldOffset = lengthFieldOffset;
    }

    /**
     * <pre>
     * 길이정보 필드 길이
     * </pre>
     *
     * @return the lengthFieldLength
     */
    public int getLengthFieldLength() {
        return lengthFieldLength;
    }

    /**
     * <pre>
     * 길이정보 필드 길이
     * </pre>
     *
     * @param lengthFieldLength the lengthFieldLength to set
     */
    public void setLengthFieldLength(final int lengthFieldLength) {
        this.lengthFieldLength = lengthFieldLength;
    }

    /**
     * <pre>
     * 길이정보 필드에 더 더할 길이
     * </pre>
     *
     * @return the lengthAdjustment
     */
    public int getLengthAdjustment() {
        return lengthAdjustment;
    }

    /**
     * <pre>
     * 길이정보 필드에 더 더할 길이
     * </pre>
     *
     * @param lengthAdjustment the lengthAdjustment to set
     */
    public void setLengthAdjustment(final int lengthAdjustment) {
        this.lengthAdjustment = lengthAdjustment;
    }

    /**
     * <pre>
     * 길이정보 빼고 가져오는 길이
     * </pre>
     *
     * @return the initialBytesToStrip
     */
    public int getInitialBytesToStrip() {
        return initialBytesToStrip;
    }

    /**
     * <pre>
     * 길이정보 빼고 가져오는 길이
     * </pre>
     *
     * @param initialBytesToStrip the initialBytesToStrip to set
     */
    public void setInitialBytesToStrip(final int initialBytesToStrip) {
        this.initialBytesToStrip = initialBytesToStrip;
    }

    /**
     * <pre>
     * 길이 바이트 중에 스트링이면 true, Binary 형태면 false
     * </pre>
     *
     * @return the stringValueUse
     */
    public boolean isStringValueUse() {
        return stringValueUse;
    }

    /**
     * <pre>
     * 길이 바이트 중에 스트링이면 true, Binary 형태면 false
     * </pre>
     *
     * @param stringValueUse the stringValueUse to set
     */
    public void setStringValueUse(final boolean stringValueUse) {
        this.stringValueUse = stringValueUse;
    }

    /**
     * <pre>
     * 재연결 시간간격 (Sec)
     * </pre>
     *
     * @return the reconnectSec
     */
    public int getReconnectSec() {
        return reconnectSec;
    }

    /**
     * <pre>
     * 재연결 시간간격 (Sec)
     * </pre>
     *
     * @param reconnectSec the reconnectSec to set
     */
    public void setReconnectSec(final int reconnectSec) {
        this.reconnectSec = reconnectSec;
    }

    /**
     * <pre>
     * 수신 Task 개수
     * </pre>
     *
     * @return the recvTaskCount
     */
    public int getRecvTaskCount() {
        return recvTaskCount;
    }

    /**
     * <pre>
     * 수신 Task 개수
     * </pre>
     *
     * @param recvTaskCount the recvTaskCount to set
     */
    public void setRecvTaskCount(final int recvTaskCount) {
        this.recvTaskCount = recvTaskCount;
    }

    /**
     * <pre>
     * Hex 모드 여부   true 설정시 Hex 형태로 전향 전환하여 로그 찍음
     * </pre>
     *
     * @return the hexMode
     */
    public boolean isHexMode() {
        return hexMode;
    }

    /**
     * <pre>
     * Hex 모드 여부   true 설정시 Hex 형태로 전향 전환하여 로그 찍음
     * </pre>
     *
     * @param hexMode the hexMode to set
     */
    public void setHexMode(final boolean hexMode) {
        this.hexMode = hexMode;
    }

    /**
     * <pre>
     * 송신 Mode  SYNC ASYNC 설정, ASYNC 설정시 송신 채널로 응답함
     * </pre>
     *
     * @return the tcpMode
     */
    public TCPMode getTcpMode() {
        return tcpMode;
    }

    /**
     * <pre>
     * 송신 Mode  SYNC ASYNC 설정, ASYNC 설정시 송신 채널로 응답함
     * </pre>
     *
     * @param tcpMode the tcpMode to set
     */
    public void setTcpMode(final TCPMode tcpMode) {
        this.tcpMode = tcpMode;
    }


}
