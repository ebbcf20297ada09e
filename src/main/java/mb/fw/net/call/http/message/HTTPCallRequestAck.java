/*
 * Acknowledgement returned by the call endpoint, either parsed from the remote reply or built
 * locally on failure from the request's ids, an error code and a timestamp.
 */
package mb.fw.net.call.http.message;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "httpCallResponse", description = "httpCall 응답")
public class HTTPCallRequestAck {

	@ApiModelProperty(value = "연계_인터페이스", example = "")
	String lnk_interface_id;


	@ApiModelProperty(value = "연계_트랜젝션", example = "")
	String lnk_transaction_id;


	@ApiModelProperty(value = "연계_처리결과_코드", example = "")
	String lnk_result_cd;

	@ApiModelProperty(value = "연계_처리결과 메시지", example = "")
	String lnk_result_msg;

	/**
	 * On error paths this is filled locally from DateUtils.today17(); on success it is whatever
	 * the remote side sent.
	 */
	@ApiModelProperty(value = "연계_처리시간", example = "")
	String lnk_result_dt;


	/**
	 * Set only when the remote reply carries it; locally built error acks leave it null.
	 */
	@ApiModelProperty(value = "응답전문 ", example = "")
	String responsedata;


}
