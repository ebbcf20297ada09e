/*
 * Holds one log record as fifteen string fields in a Serializable bean that Gson maps by the keys
 * in its annotations and that Swagger annotations describe. Lombok's @Data generates only what the
 * class does not declare itself, so the hand-written accessors, equals and hashCode stay in force
 * and Lombok adds the toString, which lists every field. @NoArgsConstructor supplies the public
 * no-argument constructor, after which all fields are null until fluent calls or setters fill
 * them. Java serialization writes all fifteen fields, but equals and hashCode cover only fourteen:
 * groupId is left out of both.
 */
package mb.fw.net.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MCI_HISTORY_LOG \ub85c\uadf8 \uae30\ub85d.
 *
 *
 */
@ApiModel(description = "MCI_HISTORY_LOG \ub85c\uadf8 \uae30\ub85d")
@Data
@NoArgsConstructor
public class MciHistoryLog  implements Serializable {
  /**
   * Here each annotation key is the same as the field name, so the camelCase names are the JSON
   * keys. Even so, the annotation governs, and renaming a field without changing its annotation
   * leaves the JSON key unchanged.
   */
  @SerializedName("adaptor")
  private String adaptor = null;

  @SerializedName("direction")
  private String direction = null;

  @SerializedName("fileName")
  private String fileName = null;

  @SerializedName("interfaceId")
  private String interfaceId = null;

  @SerializedName("msgData")
  private String msgData = null;

  @SerializedName("pattern")
  private String pattern = null;

  @SerializedName("refInterfaceId")
  private String refInterfaceId = null;

  @SerializedName("refTransactionId")
  private String refTransactionId = null;

  @SerializedName("resultCd")
  private String resultCd = null;

  @SerializedName("resultDt")
  private String resultDt = null;

  @SerializedName("resultMsg")
  private String resultMsg = null;

  @SerializedName("srcOrg")
  private String srcOrg = null;

  @SerializedName("transactionId")
  private String transactionId = null;

  @SerializedName("trgOrg")
  private String trgOrg = null;

  /**
   * groupId is the only field without a fluent method, so it can be set only through setGroupId.
   * It is also outside equals and hashCode, though Lombok's generated toString still prints it.
   */
  @SerializedName("groupId")
  private String groupId = null;

  /**
   * \uba54\uc2dc\uc9c0 \uadf8\ub8f9ID (\uc804\ubb38\ub9f5\ud551\uc6a9).
   * @return groupId
  **/
  @ApiModelProperty(value = "\uba54\uc2dc\uc9c0 \uadf8\ub8f9ID (\uc804\ubb38\ub9f5\ud551\uc6a9)")

  public String getGroupId() {
    return groupId;
  }

  /**
   * Lombok would generate a setter with this same signature; because this one is declared here,
   * Lombok leaves it as written.
   */
  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  

  /**
   * Returns this so a record can be built in one expression; new
   * MciHistoryLog().interfaceId("X").resultCd("Y") yields a single instance with those two fields
   * set and the other thirteen null.
   */
  public MciHistoryLog adaptor(String adaptor) {
    this.adaptor = adaptor;
    return this;
  }

   /**
   * \ubc1c\uc0dd\uc5b4\ub381\ud130\uba85.
   * @return adaptor
  **/
  @ApiModelProperty(value = "\ubc1c\uc0dd\uc5b4\ub381\ud130\uba85")

  public String getAdaptor() {
    return adaptor;
  }

  /**
   * The void setter follows the bean convention that Gson ignores but reflection-based tools use.
   * Writing through it or through adaptor(...) has the same effect on the field.
   */
  public void setAdaptor(String adaptor) {
    this.adaptor = adaptor;
  }

  public MciHistoryLog direction(String direction) {
    this.direction = direction;
    return this;
  }

   /**
   * \uc5f0\uacc4\ubc29\ud5a5.
   * @return direction
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4\ubc29\ud5a5")

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public MciHistoryLog fileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

   /**
   * \ud30c\uc77c\uba85.
   * @return fileName
  **/
  @ApiModelProperty(value = "\ud30c\uc77c\uba85")

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * interfaceId and refInterfaceId are separate fields with separate JSON keys. Setting one never
   * changes the other, and equals compares both.
   */
  public MciHistoryLog interfaceId(String interfaceId) {
    this.interfaceId = interfaceId;
    return this;
  }

   /**
   * \uc778\ud130\ud398\uc774\uc2a4id.
   * @return interfaceId
  **/
  @ApiModelProperty(value = "\uc778\ud130\ud398\uc774\uc2a4id")

  public String getInterfaceId() {
    return interfaceId;
  }

  public void setInterfaceId(String interfaceId) {
    this.interfaceId = interfaceId;
  }

  /**
   * The whole payload is kept as a single String. The Lombok toString prints it in full along with
   * every other field, so a large payload makes a long log line.
   */
  public MciHistoryLog msgData(String msgData) {
    this.msgData = msgData;
    return this;
  }

   /**
   * \uc804\ubb38 \ub0b4\uc6a9.
   * @return msgData
  **/
  @ApiModelProperty(value = "\uc804\ubb38 \ub0b4\uc6a9")

  public String getMsgData() {
    return msgData;
  }

  public void setMsgData(String msgData) {
    this.msgData = msgData;
  }

  public MciHistoryLog pattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

   /**
   * \ud328\ud134.
   * @return pattern
  **/
  @ApiModelProperty(value = "\ud328\ud134")

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public MciHistoryLog refInterfaceId(String refInterfaceId) {
    this.refInterfaceId = refInterfaceId;
    return this;
  }

   /**
   * \uc5c5\ubb34 \uc778\ud130\ud398\uc774\uc2a4ID.
   * @return refInterfaceId
  **/
  @ApiModelProperty(value = "\uc5c5\ubb34 \uc778\ud130\ud398\uc774\uc2a4ID")

  public String getRefInterfaceId() {
    return refInterfaceId;
  }

  public void setRefInterfaceId(String refInterfaceId) {
    this.refInterfaceId = refInterfaceId;
  }

  /**
   * refTransactionId and transactionId are likewise independent. Each needs its own call to be
   * set, and each takes part in equality.
   */
  public MciHistoryLog refTransactionId(String refTransactionId) {
    this.refTransactionId = refTransactionId;
    return this;
  }

   /**
   * \uc5c5\ubb34 \ud2b8\ub79c\uc81d\uc158ID.
   * @return refTransactionId
  **/
  @ApiModelProperty(value = "\uc5c5\ubb34 \ud2b8\ub79c\uc81d\uc158ID")

  public String getRefTransactionId() {
    return refTransactionId;
  }

  public void setRefTransactionId(String refTransactionId) {
    this.refTransactionId = refTransactionId;
  }

  public MciHistoryLog resultCd(String resultCd) {
    this.resultCd = resultCd;
    return this;
  }

   /**
   * \ucc98\ub9ac\uacb0\uacfc.
   * @return resultCd
  **/
  @ApiModelProperty(value = "\ucc98\ub9ac\uacb0\uacfc")

  public String getResultCd() {
    return resultCd;
  }

  public void setResultCd(String resultCd) {
    this.resultCd = resultCd;
  }

  public MciHistoryLog resultDt(String resultDt) {
    this.resultDt = resultDt;
    return this;
  }

   /**
   * \ucc98\ub9ac\ub0a0\uc9dc.
   * @return resultDt
  **/
  @ApiModelProperty(value = "\ucc98\ub9ac\ub0a0\uc9dc")

  public String getResultDt() {
    return resultDt;
  }

  public void setResultDt(String resultDt) {
    this.resultDt = resultDt;
  }

  public MciHistoryLog resultMsg(String resultMsg) {
    this.resultMsg = resultMsg;
    return this;
  }

   /**
   * \ucc98\ub9ac\uacb0\uacfc \ub0b4\uc6a9.
   * @return resultMsg
  **/
  @ApiModelProperty(value = "\ucc98\ub9ac\uacb0\uacfc \ub0b4\uc6a9")

  public String getResultMsg() {
    return resultMsg;
  }

  public void setResultMsg(String resultMsg) {
    this.resultMsg = resultMsg;
  }

  public MciHistoryLog srcOrg(String srcOrg) {
    this.srcOrg = srcOrg;
    return this;
  }

   /**
   * \uc5f0\uacc4_\uc774\uc6a9\uae30\uad00(\uc2dc\uc2a4\ud15c).
   * @return srcOrg
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\uc774\uc6a9\uae30\uad00(\uc2dc\uc2a4\ud15c)")

  public String getSrcOrg() {
    return srcOrg;
  }

  public void setSrcOrg(String srcOrg) {
    this.srcOrg = srcOrg;
  }

  public MciHistoryLog transactionId(String transactionId) {
    this.transactionId = transactionId;
    return this;
  }

   /**
   * \ud2b8\ub79c\uc81d\uc158id.
   * @return transactionId
  **/
  @ApiModelProperty(value = "\ud2b8\ub79c\uc81d\uc158id")

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public MciHistoryLog trgOrg(String trgOrg) {
    this.trgOrg = trgOrg;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ubaa9\uc801\uc9c0\uae30\uad00(\uc2dc\uc2a4\ud15c).
   * @return trgOrg
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ubaa9\uc801\uc9c0\uae30\uad00(\uc2dc\uc2a4\ud15c)")

  public String getTrgOrg() {
    return trgOrg;
  }

  public void setTrgOrg(String trgOrg) {
    this.trgOrg = trgOrg;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the check uses getClass(), an instance of any subclass never equals a MciHistoryLog,
    // even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MciHistoryLog mciHistoryLog = (MciHistoryLog) o;
    // Compares fourteen fields null-safely, and groupId is not among them. Two records that differ
    // only in groupId are therefore equal, and a HashSet keeps just one of them.
    return Objects.equals(this.adaptor, mciHistoryLog.adaptor) &&
        Objects.equals(this.direction, mciHistoryLog.direction) &&
        Objects.equals(this.fileName, mciHistoryLog.fileName) &&
        Objects.equals(this.interfaceId, mciHistoryLog.interfaceId) &&
        Objects.equals(this.msgData, mciHistoryLog.msgData) &&
        Objects.equals(this.pattern, mciHistoryLog.pattern) &&
        Objects.equals(this.refInterfaceId, mciHistoryLog.refInterfaceId) &&
        Objects.equals(this.refTransactionId, mciHistoryLog.refTransactionId) &&
        Objects.equals(this.resultCd, mciHistoryLog.resultCd) &&
        Objects.equals(this.resultDt, mciHistoryLog.resultDt) &&
        Objects.equals(this.resultMsg, mciHistoryLog.resultMsg) &&
        Objects.equals(this.srcOrg, mciHistoryLog.srcOrg) &&
        Objects.equals(this.transactionId, mciHistoryLog.transactionId) &&
        Objects.equals(this.trgOrg, mciHistoryLog.trgOrg);
  }

  @Override
  public int hashCode() {
    // The hash input lists exactly the fourteen fields that equals compares, so equal records
    // share a hash. Adding groupId to only one of the two methods would let equal records produce
    // different hashes.
    return Objects.hash(adaptor, direction, fileName, interfaceId, msgData, pattern, refInterfaceId, refTransactionId, resultCd, resultDt, resultMsg, srcOrg, transactionId, trgOrg);
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
