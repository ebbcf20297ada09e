package mb.fw.net.common.et;

/**
 * TCP 통신 모드. Sync : 요청마다 연결 후 같은 채널로 응답 수신, ASync : 연결된 채널로 송수신.
 */
public enum TCPMode {
    Sync, ASync
}
