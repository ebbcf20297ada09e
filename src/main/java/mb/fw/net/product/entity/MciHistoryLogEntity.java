/*
 * Carries one history log record between the REST endpoint and the repository. Lombok generates
 * accessors, equals, hashCode and toString. JSON requests are read through the protected
 * no-argument constructor and the setters, while code can build instances with the builder made
 * from the full constructor. The Swagger annotations only document the fields.
 */
package mb.fw.net.product.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Data
@ApiModel(value="MciHistoryLog", description="MCI_HISTORY_LOG 로그 기록")
public class MciHistoryLogEntity implements Serializable {
    /**
     * Fixed at 1, so Java serialization does not compute a version from the class shape.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value="인터페이스id", example="")
    String interfaceId;
    @ApiModelProperty(value="트랜젝션id", example="")
    String transactionId;
    @ApiModelProperty(value="발생어댑터명", example="")
    String adaptor;
    @ApiModelProperty(value="패턴", example="")
    String pattern;
    @ApiModelProperty(value="연계_이용기관(시스템)", example="")
    String srcOrg;
    @ApiModelProperty(value="연계_목적지기관(시스템)", example="")
    String trgOrg;
    @ApiModelProperty(value="처리결과", example="")
    String resultCd;
    @ApiModelProperty(value="처리결과 내용", example="")
    String resultMsg;
    @ApiModelProperty(value="처리날짜", example="")
    String resultDt;
    @ApiModelProperty(value="업무 인터페이스ID", example="")
    String refInterfaceId;
    @ApiModelProperty(value="업무 트랜젝션ID", example="")
    String refTransactionId;
    @ApiModelProperty(value="연계방향", example="")
    String direction;
    @ApiModelProperty(value="전문 내용", example="")
    String msgData;
    @ApiModelProperty(value="파일명", example="")
    String fileName;
    /**
     * Primitive, so it is 0 rather than null when the builder or the JSON omits it; every other
     * field stays null.
     */
    @ApiModelProperty(value="파일순번", example="")
    int fileNo;
    @ApiModelProperty(value="그룹ID", example="")
    String groupId;



    /**
     * The builder calls this constructor; since most parameters are Strings, a reordered call
     * still compiles but stores values in the wrong fields.
     */
    @Builder
    public MciHistoryLogEntity(String interfaceId, String transactionId, String adaptor,  String pattern, String srcOrg, String trgOrg, String resultCd, String resultMsg, String resultDt, String refInterfaceId, String refTransactionId, String direction, String msgData, String fileName, int fileNo, String groupId) {
        this.interfaceId = interfaceId;
        this.transactionId = transactionId;
        this.adaptor = adaptor;
        this.pattern = pattern;
        this.srcOrg = srcOrg;
        this.trgOrg = trgOrg;
        this.resultCd = resultCd;
        this.resultMsg = resultMsg;
        this.resultDt = resultDt;
        this.refInterfaceId = refInterfaceId;
        this.refTransactionId = refTransactionId;
        this.direction = direction;
        this.msgData = msgData;
        this.fileName = fileName;
        this.fileNo = fileNo;
        this.groupId = groupId;
    }

    protected MciHistoryLogEntity() {
    }
}
