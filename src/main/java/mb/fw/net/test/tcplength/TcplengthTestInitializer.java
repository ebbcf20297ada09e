package mb.fw.net.test.tcplength;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.concurrent.BlockingQueue;

import lombok.ToString;

import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;
import mb.fw.net.common.message.ChannelMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 클래스명 : TcplengthTestInitializer
 * 설 명 : Tcp 채널 Initializer (Client , Server 공통)
 * </pre>
 */
@ToString
public class TcplengthTestInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log= LoggerFactory.getLogger(TcplengthTestInitializer.class);

    BlockingQueue<ChannelMessage> responseQueue;

    ///////////////////////////////////////////////////////////////////////////////

    //최대 프레임 길이
    int maxFrameLength;
    //길이정보 필드 시작위치
    int lengthFieldOffset;
    //길이정보 필드 길이
    int lengthFieldLength;
    //길이정보 필드에 더 더할 길이
    int lengthAdjustment;
    //길이정보 빼고 가져오는 길이
    int initialBytesToStrip;
    // 길이 바이트 중에 스트링이면 true, Binary 형태면 false
    boolean stringValueUse;

    /**
     * Job Queue 를 입력받아 Decoder , handler 를 설정한다.
     * @param responseQueue job Queue
     * @param maxFrameLength 최대 프레임 길이
     * @param lengthFieldOffset 길이정보 필드 시작위치
     * @param lengthFieldLength 길이정보 필드 길이
     * @param lengthAdjustment 길이정보 필드에 더 더할 길이
     * @param initialBytesToStrip 길이정보 빼고 가져오는 길이, 0 이면 전체 사용
     * @param stringValueUse 길이 바이트 중에 스트링이면 true, Binary 형태면 false
     */
    public TcplengthTestInitializer(BlockingQueue<ChannelMessage> responseQueue, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip, boolean stringValueUse) {
        this.maxFrameLength = maxFrameLength;
        this.lengthFieldOffset = lengthFieldOffset;
        this.lengthFieldLength = lengthFieldLength;
        this.lengthAdjustment = lengthAdjustment;
        this.initialBytesToStrip = initialBytesToStrip;
        this.stringValueUse = stringValueUse;
        this.responseQueue = responseQueue;

    }

    /**
     * 채널 연결시 실행됨
     * @param ch 등록된 채널
     */
    @Override
    public void initChannel(SocketChannel ch)  {
        log.info(this.toString());
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(maxFrameLength, lengthFieldOffset, lengthFieldLength,lengthAdjustment,initialBytesToStrip,stringValueUse),
                new TcplengthTestHandler(responseQueue));
    }
}
