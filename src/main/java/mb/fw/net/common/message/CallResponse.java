package mb.fw.net.common.message;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 업무 시스템이 NetworkAdaptorCallback 으로 돌려주는 응답. data 가 기관으로 회신된다.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CallResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	String lnk_interface_id;

	String lnk_transaction_id;

	String lnk_result_cd;

	String lnk_result_msg;

	String lnk_result_dt;

	String data;
}
