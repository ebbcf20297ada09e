package mb.fw.net.test.tcplength;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import mb.fw.net.common.util.ByteBufExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 전송 메시지 송수신 메시지 추출 모듈
 */
@ConfigurationProperties(prefix = "network.simulator.tcp-message.length.extractor", ignoreUnknownFields = true)
@Getter
@Setter
@ToString
public class TcplengthTestExtractor {

    /**
     * 로거
     */
    private static final Logger log= LoggerFactory.getLogger(TcplengthTestExtractor.class);

    //messageId [0] 위치, messageIdLen [0] 길이
    int[] messageId;
    int[] messageIdLen;

    //workCode [0] 위치, workCodeLen [0] 길이
    int[] workCode;
    int[] workCodeLen;

    /**
     * ByteBuf 에서 MessageId 를 추출합니다.
     * @param buf 데이터 바이트 버퍼
     * @return MessageId (String)
     */
    public String extractMessageId(ByteBuf buf){
        return ByteBufExtractor.getString(buf,messageId[0],messageIdLen[0]);
    }

    /**
     * 데이터 바이트 버퍼에 MessageId 를 삽입니다.
     * @param buf 데이터 바이트 버퍼
     * @param bytes  MessageId 바이트
     */
    public void injectMessageId(ByteBuf buf, byte[] bytes) {
        buf.setBytes(messageId[0], bytes );
    }

    /**
     * ByteBuf 에서 workCode 를 추출합니다.
     * @param buf 데이터 바이트 버퍼
     * @return workCode (String)
     */
    public String extractWorkCode(ByteBuf buf){
        //workCode
        return ByteBufExtractor.getString(buf,workCode[0],workCodeLen[0]);
    }
}
