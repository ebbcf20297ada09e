/*
 * Serializable request bean. Lombok builds accessors, toString, equals and hashCode from all six
 * string fields, and the Schema annotations only describe the fields for the generated API
 * documentation.
 */
package mb.fw.net.common.message;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * TCP/IP 전송 요청. JMS 리스너(NetworkAdaptorAPI)를 통해서도 전달되므로 Serializable 이다.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Schema(description = "TCP/IP 전송 요청")
public class TCPRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@Schema(description = "연계_인터페이스", example = "")
	String lnk_interface_id;

	@Schema(description = "연계_트랜젝션", example = "")
	String lnk_transaction_id;

	@Schema(description = "연계_패턴", example = "")
	String lnk_pattern;

	@Schema(description = "연계_이용기관(시스템)", example = "")
	String lnk_src_org;

	@Schema(description = "연계_목적지기관(시스템)", example = "")
	String lnk_trg_org;

	/**
	 * FixedLengthNetworkAdaptor decodes this Base64 text into the bytes it writes; send answers
	 * LNK_E004 when the text is null or empty.
	 */
	@Schema(description = "전문_내용 (Base64)", example = "")
	String data;
}
