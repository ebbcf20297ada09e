/*
 * Models a request body as a Gson-mapped, Swagger-documented bean of six string fields plus one
 * free-form payload field. Callers fill it with chained fluent methods or with void setters.
 * equals, hashCode and toString each read all seven fields, so a new field has to be added to all
 * three to keep them consistent.
 */
package mb.fw.net.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * mci\uc694\uccad.
 *
 *
 */
@ApiModel(description = "mci\uc694\uccad")
public class RestRequest {
  /**
   * The key is "lnk_Adaptor" with a capital A, unlike the other all-lowercase keys. Gson matches
   * keys case-sensitively, so a JSON body sending "lnk_adaptor" leaves this field null.
   */
  @SerializedName("lnk_Adaptor")
  private String lnkAdaptor = null;

  /**
   * Typed as Object so that any JSON value fits. When Gson deserializes into Object, a JSON object
   * becomes a Map, an array becomes a List and a number becomes a Double; for example,
   * {"key01":"value01"} arrives as a map with one entry.
   */
  @SerializedName("lnk_data")
  private Object lnkData = null;

  @SerializedName("lnk_interface_id")
  private String lnkInterfaceId = null;

  @SerializedName("lnk_pattern")
  private String lnkPattern = null;

  @SerializedName("lnk_src_org")
  private String lnkSrcOrg = null;

  @SerializedName("lnk_transaction_id")
  private String lnkTransactionId = null;

  @SerializedName("lnk_trg_org")
  private String lnkTrgOrg = null;

  public RestRequest lnkAdaptor(String lnkAdaptor) {
    this.lnkAdaptor = lnkAdaptor;
    return this;
  }

   /**
   * \uc774\uc6a9 Adaptor aliias.
   * @return lnkAdaptor
  **/
  @ApiModelProperty(value = "\uc774\uc6a9 Adaptor aliias")

  public String getLnkAdaptor() {
    return lnkAdaptor;
  }

  public void setLnkAdaptor(String lnkAdaptor) {
    this.lnkAdaptor = lnkAdaptor;
  }

  /**
   * Stores whatever object is passed, so the JSON output, equality and hashing of this field all
   * depend on the runtime type placed here.
   */
  public RestRequest lnkData(Object lnkData) {
    this.lnkData = lnkData;
    return this;
  }

   /**
   * \ubaa9\uc801\uc9c0 \uc5f0\uacc4  \uaddc\uaca9.
   * @return lnkData
  **/
  @ApiModelProperty(example = "{\"key01\":\"value01\",\"key02\":\"value02\",\"key03\":\"value03\"}", value = "\ubaa9\uc801\uc9c0 \uc5f0\uacc4  \uaddc\uaca9")

  public Object getLnkData() {
    // Returns the stored reference itself, so if the payload is a mutable map, changes made
    // through the returned value also show up in this request.
    return lnkData;
  }

  public void setLnkData(Object lnkData) {
    this.lnkData = lnkData;
  }

  public RestRequest lnkInterfaceId(String lnkInterfaceId) {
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

  public void setLnkInterfaceId(String lnkInterfaceId) {
    this.lnkInterfaceId = lnkInterfaceId;
  }

  public RestRequest lnkPattern(String lnkPattern) {
    this.lnkPattern = lnkPattern;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ud328\ud134.
   * @return lnkPattern
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ud328\ud134")

  public String getLnkPattern() {
    return lnkPattern;
  }

  public void setLnkPattern(String lnkPattern) {
    this.lnkPattern = lnkPattern;
  }

  public RestRequest lnkSrcOrg(String lnkSrcOrg) {
    this.lnkSrcOrg = lnkSrcOrg;
    return this;
  }

   /**
   * \uc5f0\uacc4_\uc774\uc6a9\uae30\uad00(\uc2dc\uc2a4\ud15c).
   * @return lnkSrcOrg
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\uc774\uc6a9\uae30\uad00(\uc2dc\uc2a4\ud15c)")

  public String getLnkSrcOrg() {
    return lnkSrcOrg;
  }

  public void setLnkSrcOrg(String lnkSrcOrg) {
    this.lnkSrcOrg = lnkSrcOrg;
  }

  public RestRequest lnkTransactionId(String lnkTransactionId) {
    this.lnkTransactionId = lnkTransactionId;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ud2b8\ub80c\uc81d\uc158.
   * @return lnkTransactionId
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ud2b8\ub80c\uc81d\uc158")

  public String getLnkTransactionId() {
    return lnkTransactionId;
  }

  public void setLnkTransactionId(String lnkTransactionId) {
    this.lnkTransactionId = lnkTransactionId;
  }

  public RestRequest lnkTrgOrg(String lnkTrgOrg) {
    this.lnkTrgOrg = lnkTrgOrg;
    return this;
  }

   /**
   * \uc5f0\uacc4_\ubaa9\uc801\uc9c0\uae30\uad00(\uc2dc\uc2a4\ud15c).
   * @return lnkTrgOrg
  **/
  @ApiModelProperty(value = "\uc5f0\uacc4_\ubaa9\uc801\uc9c0\uae30\uad00(\uc2dc\uc2a4\ud15c)")

  public String getLnkTrgOrg() {
    return lnkTrgOrg;
  }

  public void setLnkTrgOrg(String lnkTrgOrg) {
    this.lnkTrgOrg = lnkTrgOrg;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RestRequest restRequest = (RestRequest) o;
    // lnkData is compared through its own equals. Two requests holding maps with the same entries
    // are equal, while for a payload type without its own equals only the same instance matches.
    return Objects.equals(this.lnkAdaptor, restRequest.lnkAdaptor) &&
        Objects.equals(this.lnkData, restRequest.lnkData) &&
        Objects.equals(this.lnkInterfaceId, restRequest.lnkInterfaceId) &&
        Objects.equals(this.lnkPattern, restRequest.lnkPattern) &&
        Objects.equals(this.lnkSrcOrg, restRequest.lnkSrcOrg) &&
        Objects.equals(this.lnkTransactionId, restRequest.lnkTransactionId) &&
        Objects.equals(this.lnkTrgOrg, restRequest.lnkTrgOrg);
  }

  @Override
  public int hashCode() {
    // The hash includes lnkData's hash code, so changing a stored map after the request is placed
    // in a HashSet changes its hash, and the set may then fail to find it.
    return Objects.hash(lnkAdaptor, lnkData, lnkInterfaceId, lnkPattern, lnkSrcOrg, lnkTransactionId, lnkTrgOrg);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RestRequest {\n");
    
    sb.append("    lnkAdaptor: ").append(toIndentedString(lnkAdaptor)).append("\n");
    // The payload prints through its toString; a Gson-built map appears as {key01=value01}, and
    // any newlines in it are indented by toIndentedString.
    sb.append("    lnkData: ").append(toIndentedString(lnkData)).append("\n");
    sb.append("    lnkInterfaceId: ").append(toIndentedString(lnkInterfaceId)).append("\n");
    sb.append("    lnkPattern: ").append(toIndentedString(lnkPattern)).append("\n");
    sb.append("    lnkSrcOrg: ").append(toIndentedString(lnkSrcOrg)).append("\n");
    sb.append("    lnkTransactionId: ").append(toIndentedString(lnkTransactionId)).append("\n");
    sb.append("    lnkTrgOrg: ").append(toIndentedString(lnkTrgOrg)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null payload or field prints as the text "null" rather than failing on a call to
    // toString().
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, so "x\ny" becomes "x\n    y" and nested lines stay
    // aligned under the label.
    return o.toString().replace("\n", "\n    ");
  }
}
