/*
 * Plain serializable holder. Lombok generates getters, setters, toString, equals and hashCode over
 * its six package-private string fields, so every field takes part in equality.
 */
package mb.fw.net.common.message;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 기관에서 수신한 전문을 업무 시스템으로 전달하는 요청 (NetworkAdaptorCallback, JMS).
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CallRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	String lnk_interface_id;

	String lnk_transaction_id;

	String lnk_pattern;

	String lnk_src_org;

	String lnk_trg_org;

	String data;
}
