/*
 * Adds a target host and port to TCPRequest. Because equals and hashCode include the superclass,
 * requests match only when both inherited and remote fields agree.
 */
package mb.fw.net.common.message;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 원격지(host/port)를 지정한 TCP/IP 동기 요청.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Schema(description = "TCP/IP 원격 전송 요청")
public class TCPRemoteRequest extends TCPRequest {

	private static final long serialVersionUID = 1L;

	@Schema(description = "원격_호스트", example = "127.0.0.1")
	String lnk_remote_host;

	/**
	 * An unset port stays 0, since int fields default to zero.
	 */
	@Schema(description = "원격_포트", example = "0")
	int lnk_remote_port;
}
