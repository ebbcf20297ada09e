/*
 * Serializable value object for the synchronous reply to a TCP/IP send. All seven fields are
 * strings: interface and transaction ids, result code, message and time, an alias and the message
 * body. Lombok generates accessors, toString and field-based equals/hashCode, and the Swagger
 * annotations document each field.
 */
package mb.fw.net.common.message;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Schema(description = "TCP/IP 전송 동기 응답")
public class TCPResponse implements Serializable {
	/**
	 * Java serialization checks this id when reading a stream back, so changing it makes earlier
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	@Schema(description = "연계_인터페이스", example = "")
	String lnk_interface_id;

	@Schema(description = "연계_트랜젝션", example = "")
	String lnk_transaction_id;

	@Schema(description = "연계_처리결과_코드", example = "")
	String lnk_result_cd;

	@Schema(description = "연계_처리결과 메시지", example = "")
	String lnk_result_msg;

	@Schema(description = "연계_처리시간", example = "")
	String lnk_result_dt;

	@Schema(description = "연계_식별 alias", example = "")
	String lnk_alias;

	@Schema(description = "전문_내용", example = "")
	String data;
}
