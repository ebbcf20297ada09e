package mb.fw.net.common;

import io.netty.buffer.ByteBuf;

/**
 * Socket 통신시 메시지 정보 추출을 위해 구현되야하는 interface
 */
public interface NetworkExtractor {

    /**
     * 메시지에서 추출한 메시지Id 인터페이스
     * @param byteBuf
     * @return
     */
    String extractMessageId(ByteBuf byteBuf);

    /**
     * 메시지에 메시지 Id 심기
     * @param byteBuf
     * @param messageId
     */
    void injectMessageId(ByteBuf byteBuf, byte[] messageId);

    /**
     * 메시지에서 업무코드 추출 Interface
     * @param byteBuf
     * @return
     */
    String extractWorkCode(ByteBuf byteBuf);
}
