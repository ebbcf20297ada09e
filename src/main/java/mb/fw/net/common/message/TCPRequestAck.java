/*
 * Serializable result bean of six string fields. Lombok generates accessors, toString, equals and
 * hashCode over all of them, and the Schema annotations only document the fields for the API
 * description.
 */
package mb.fw.net.common.message;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * TCP/IP 전송(send) 결과. 응답 전문 없이 전송 성공 여부만 담는다.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Schema(description = "TCP/IP 전송 결과")
public class TCPRequestAck implements Serializable {

	private static final long serialVersionUID = 1L;

	@Schema(description = "연계_인터페이스", example = "")
	String lnk_interface_id;

	@Schema(description = "연계_트랜젝션", example = "")
	String lnk_transaction_id;

	/**
	 * The result code is kept as text rather than as CommonResultCode, so any code string can be
	 * carried.
	 */
	@Schema(description = "연계_처리결과_코드", example = "")
	String lnk_result_cd;

	@Schema(description = "연계_처리결과 메시지", example = "")
	String lnk_result_msg;

	@Schema(description = "연계_처리시간", example = "")
	String lnk_result_dt;

	@Schema(description = "연계_식별 alias", example = "")
	String lnk_alias;
}
