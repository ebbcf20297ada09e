/*
 * Lombok @Data holder for a delimiter test request: interface, transaction, pattern, target and
 * source organisation ids, plus the message body in data, all as strings. The Swagger annotations
 * only document the fields.
 */
package mb.fw.net.test.delimiter.message;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class Request {
    @ApiModelProperty(value = "연계_인터페이스", example="")
    String lnk_interface_id; //연계_인터페이스

    @ApiModelProperty(value = "연계_트렌젝션", example="")
    String lnk_transaction_id; //연계_트렌젝션

    @ApiModelProperty(value = "연계_패턴", example="")
    String lnk_pattern; //연계_패턴

    @ApiModelProperty(value = "연계_목적지기관(시스템)", example="")
    String lnk_trg_org; //연계_목적지기관(시스템)

    @ApiModelProperty(value = "연계_이용기관(시스템)", example="")
    String lnk_src_org; //연계_이용기관(시스템)

    @ApiModelProperty(value = "전문 ", example="")
    String data; //전문
}
