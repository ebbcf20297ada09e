/*
 * Lombok @Data holder for the acknowledgement of a delimiter test request. It echoes the interface
 * and transaction ids and adds a result code, result message and processing time, all as strings.
 */
package mb.fw.net.test.delimiter.message;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class RequestAck {
    @ApiModelProperty(value = "연계_인터페이스", example="")
    String lnk_interface_id; //연계_인터페이스

    @ApiModelProperty(value = "연계_트랜젝션", example="")
    String lnk_transaction_id; //연계_트랜젝션

    @ApiModelProperty(value = "연계_처리결과_코드", example="")
    String lnk_result_cd; //연계_처리결과_코드

    @ApiModelProperty(value = "연계_처리결과 메시지", example="")
    String lnk_result_msg; //연계_처리결과 메시지

    @ApiModelProperty(value = "연계_처리시간", example="")
    String lnk_result_dt; //연계_처리시간
}
