/*
 * Acknowledgement model that returns the interface and transaction IDs with a result code, a
 * result message and a processing time.
 */
package mb.fw.net.test.fixedlength.message;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates the accessors and the toString used when the ack is logged.
 */
@Data
public class RequestAck {

    @ApiModelProperty(value = "연계_인터페이스", example = "")
    String lnk_interface_id;

    @ApiModelProperty(value = "연계_트랜젝션", example = "")
    String lnk_transaction_id;

    @ApiModelProperty(value = "연계_처리결과_코드", example = "")
    String lnk_result_cd;

    @ApiModelProperty(value = "연계_처리결과 메시지", example = "")
    String lnk_result_msg;

    @ApiModelProperty(value = "연계_처리시간", example = "")
    String lnk_result_dt;

}
