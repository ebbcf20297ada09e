/*
 * Holds an httpCall reply as a mutable bean that Gson maps to and from JSON and that carries
 * Swagger annotations for API docs. Each of the six string fields can be reached three ways: a
 * fluent method that sets it and returns the same object for chaining, a getter carrying the
 * Swagger description, and a void setter. equals, hashCode and toString all read the same six
 * fields, so a new field has to be added to all three to keep them consistent.
 */
package mb.fw.net.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * httpCall \uc751\ub2f5.
 *
 *
 */
@ApiModel(description = "httpCall \uc751\ub2f5")
public class HttpCallResponse {
  /**
   * Gson reads and writes this field under the snake_case key in the annotation, not under the
   * Java name. Renaming the field leaves the JSON unchanged, while editing the annotation changes
   * the key on the wire.
   */
  @SerializedName("lnk_interface_id")
  private String lnkInterfaceId = null;

  @SerializedName("lnk_result_cd")
  private String lnkResultCd = null;

  @SerializedName("lnk_result_dt")
  private String lnkResultDt = null;

  @SerializedName("lnk_result_msg")
  private String lnkResultMsg = null;

  @SerializedName("lnk_transaction_id")
  private String lnkTransactionId = null;

  @SerializedName("responsedata")
  private String responsedata = null;

  /**
   * Returns this so calls can chain; for example, new
   * HttpCallResponse().lnkInterfaceId("A").lnkResultCd("B") ends with both fields set on one
   * instance and the other four still null.
   */
  public HttpCallResponse lnkInterfaceId(String lnkInterfaceId) {
    this.lnkInterfaceId = lnkInterfaceId;
    return this;
  }

   /**
   * \uc5f0\uacc4_\uc778\ud130\ud398\uc774\uc2a4.
   * @return lnkInterfaceId
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\uc778\ud130\ud398\uc774\uc2a4")

  public String getLnkInterfaceId() {
    return lnkInterfaceId;
  }

  /**
   * This void setter sits beside the fluent form so that bean-style tools expecting setX returning
   * void can still write the field.
   */
  public void setLnkInterfaceId(String lnkInterfaceId) {
    this.lnkInterfaceId = lnkInterfaceId;
  }

  public HttpCallResponse lnkResultCd(String lnkResultCd) {
    this.lnkResultCd = lnkResultCd;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ucc98\ub9ac\uacb0\uacfc_\ucf54\ub4dc.
   * @return lnkResultCd
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ucc98\ub9ac\uacb0\uacfc_\ucf54\ub4dc")

  public String getLnkResultCd() {
    return lnkResultCd;
  }

  public void setLnkResultCd(String lnkResultCd) {
    this.lnkResultCd = lnkResultCd;
  }

  public HttpCallResponse lnkResultDt(String lnkResultDt) {
    this.lnkResultDt = lnkResultDt;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ucc98\ub9ac\uc2dc\uac04.
   * @return lnkResultDt
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ucc98\ub9ac\uc2dc\uac04")

  public String getLnkResultDt() {
    return lnkResultDt;
  }

  public void setLnkResultDt(String lnkResultDt) {
    this.lnkResultDt = lnkResultDt;
  }

  public HttpCallResponse lnkResultMsg(String lnkResultMsg) {
    this.lnkResultMsg = lnkResultMsg;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ucc98\ub9ac\uacb0\uacfc \uba54\uc2dc\uc9c0.
   * @return lnkResultMsg
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ucc98\ub9ac\uacb0\uacfc \uba54\uc2dc\uc9c0")

  public String getLnkResultMsg() {
    return lnkResultMsg;
  }

  public void setLnkResultMsg(String lnkResultMsg) {
    this.lnkResultMsg = lnkResultMsg;
  }

  public HttpCallResponse lnkTransactionId(String lnkTransactionId) {
    this.lnkTransactionId = lnkTransactionId;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ud2b8\ub79c\uc81d\uc158.
   * @return lnkTransactionId
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ud2b8\ub79c\uc81d\uc158")

  public String getLnkTransactionId() {
    return lnkTransactionId;
  }

  public void setLnkTransactionId(String lnkTransactionId) {
    this.lnkTransactionId = lnkTransactionId;
  }

  public HttpCallResponse responsedata(String responsedata) {
    this.responsedata = responsedata;
    return this;
  }

   /**
   * \uc751\ub2f5\uc804\ubb38 .
   * @return responsedata
  **/
  @ApiModelProperty(value = "\uc751\ub2f5\uc804\ubb38 ")

  public String getResponsedata() {
    return responsedata;
  }

  public void setResponsedata(String responsedata) {
    this.responsedata = responsedata;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() instead of using instanceof means an instance of a subclass never
    // equals a plain HttpCallResponse, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpCallResponse httpCallResponse = (HttpCallResponse) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances with all six fields
    // null compare equal.
    return Objects.equals(this.lnkInterfaceId, httpCallResponse.lnkInterfaceId) &&
        Objects.equals(this.lnkResultCd, httpCallResponse.lnkResultCd) &&
        Objects.equals(this.lnkResultDt, httpCallResponse.lnkResultDt) &&
        Objects.equals(this.lnkResultMsg, httpCallResponse.lnkResultMsg) &&
        Objects.equals(this.lnkTransactionId, httpCallResponse.lnkTransactionId) &&
        Objects.equals(this.responsedata, httpCallResponse.responsedata);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects always share a hash code and
    // behave correctly as keys in hash-based collections.
    return Objects.hash(lnkInterfaceId, lnkResultCd, lnkResultDt, lnkResultMsg, lnkTransactionId, responsedata);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class HttpCallResponse {\n");
    
    // Each value goes through toIndentedString so that multi-line content stays indented under its
    // label.
    sb.append("    lnkInterfaceId: ").append(toIndentedString(lnkInterfaceId)).append("\n");
    sb.append("    lnkResultCd: ").append(toIndentedString(lnkResultCd)).append("\n");
    sb.append("    lnkResultDt: ").append(toIndentedString(lnkResultDt)).append("\n");
    sb.append("    lnkResultMsg: ").append(toIndentedString(lnkResultMsg)).append("\n");
    sb.append("    lnkTransactionId: ").append(toIndentedString(lnkTransactionId)).append("\n");
    sb.append("    responsedata: ").append(toIndentedString(responsedata)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text "null" instead of failing on a call to toString().
    if (o == null) {
      return "null";
    }
    // Puts four spaces after every newline, so "a\nb" becomes "a\n    b". The first line is left
    // as is because it already follows the label on the same line.
    return o.toString().replace("\n", "\n    ");
  }
}
