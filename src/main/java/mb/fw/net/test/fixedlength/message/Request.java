/*
 * Request model bound from JSON. It carries interface, transaction, pattern and target/source
 * organisation identifiers together with the message payload in data.
 */
package mb.fw.net.test.fixedlength.message;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates the getters, setters, equals/hashCode and toString.
 */
@Data
public class Request {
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

    @ApiModelProperty(value = "전문 ", example = "")
    String data;

}
