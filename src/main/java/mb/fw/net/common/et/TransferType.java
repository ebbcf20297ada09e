package mb.fw.net.common.et;

/**
 * 전문 방향. INBOUND : 수신, OUTBOUND : 송신.
 */
public enum TransferType {
    INBOUND, OUTBOUND
}
