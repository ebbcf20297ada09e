/*
 * Carries a call request as received in JSON and, unchanged, as the body posted to the remote
 * endpoint. Lombok @Data generates the accessors and toString, and the controller logs each
 * incoming request through that toString.
 */
package mb.fw.net.call.http.message;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "httpCallRequest", description = "httpCall요청")
public class HTTPCallRequest {

	@ApiModelProperty(value = "연계_인터페이스", example = "")
	String lnk_interface_id;


	@ApiModelProperty(value = "연계_트렌젝션", example = "")
	String lnk_transaction_id;


	@ApiModelProperty(value = "연계_패턴", example = "")
	String lnk_pattern;


	@ApiModelProperty(value = "연계_목적지기관(시스템)", example = "")
	String lnk_trg_org;



	@ApiModelProperty(value = "연계_이용기관(시스템)", example = "")
	String lnk_src_org;

	/**
	 * Passed on as part of the serialized body; the controller itself never reads it.
	 */
	@ApiModelProperty(value = "이용 Adaptor aliias", example = "")
	String lnk_Adaptor;




	/**
	 * Payload carried through to the remote side inside the serialized request.
	 */
	@ApiModelProperty(value = "전문 ", example = "")
	String data;


}
