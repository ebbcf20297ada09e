/*
 * Holds the outcome of a CMS request: the interface and transaction IDs, an integration-level
 * result code, message and time, the CMS result code and message, and a list of received file
 * names. It is a plain mutable bean. equals, hashCode and toString read all eight fields through
 * the getters, in declaration order. Because equals and hashCode use the same fields, equal
 * results always hash the same.
 */
package mb.fw.net.kftc.file.cms.message;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "CMS요청 결과")
public class RequestAck {
	
	@Schema(description = "연계_인터페이스", example = "")
	String lnk_interface_id;

	@Schema(description = "연계_트랜젝션", example = "")
	String lnk_transaction_id;

	/**
	 * The lnk_result fields describe the integration layer's outcome and the cms_result fields
	 * hold the CMS side's. Nothing in this class ties the two pairs together, so either can be set
	 * without the other.
	 */
	@Schema(description = "연계_처리결과_코드", example = "")
	String lnk_result_cd;

	@Schema(description = "연계_처리결과 메시지", example = "")
	String lnk_result_msg;

	@Schema(description = "연계_처리시간", example = "")
	String lnk_result_dt;

	@Schema(description = "CMS 처리결과", example = "")
	String cms_result_cd;
	
	@Schema(description = "CMS 처리결과 메시지", example = "")
	String cms_result_msg;
	
	/**
	 * The setter stores the caller's list reference and the getter returns that same reference.
	 * Later changes made through either reference therefore show up here and in equals and
	 * hashCode.
	 */
	@Schema(description = "CMS수신완료 파일 목록", example = "")
	List<String> recvCompleteFiles;

	public String getLnk_interface_id() {
		return this.lnk_interface_id;
	}

	public String getLnk_transaction_id() {
		return this.lnk_transaction_id;
	}

	public String getLnk_result_cd() {
		return this.lnk_result_cd;
	}

	public String getLnk_result_msg() {
		return this.lnk_result_msg;
	}

	public String getLnk_result_dt() {
		return this.lnk_result_dt;
	}

	public String getCms_result_cd() {
		return this.cms_result_cd;
	}

	public String getCms_result_msg() {
		return this.cms_result_msg;
	}

	public List<String> getRecvCompleteFiles() {
		return this.recvCompleteFiles;
	}

	public void setLnk_interface_id(final String lnk_interface_id) {
		this.lnk_interface_id = lnk_interface_id;
	}

	public void setLnk_transaction_id(final String lnk_transaction_id) {
		this.lnk_transaction_id = lnk_transaction_id;
	}

	public void setLnk_result_cd(final String lnk_result_cd) {
		this.lnk_result_cd = lnk_result_cd;
	}

	public void setLnk_result_msg(final String lnk_result_msg) {
		this.lnk_result_msg = lnk_result_msg;
	}

	public void setLnk_result_dt(final String lnk_result_dt) {
		this.lnk_result_dt = lnk_result_dt;
	}

	public void setCms_result_cd(final String cms_result_cd) {
		this.cms_result_cd = cms_result_cd;
	}

	public void setCms_result_msg(final String cms_result_msg) {
		this.cms_result_msg = cms_result_msg;
	}

	public void setRecvCompleteFiles(final List<String> recvCompleteFiles) {
		this.recvCompleteFiles = recvCompleteFiles;
	}

	/**
	 * Compares the eight fields in declaration order and returns false at the first mismatch. Two
	 * nulls count as equal; null against a value does not.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof RequestAck))
			return false;
		final RequestAck other = (RequestAck) o;
		// Letting the other object veto the match keeps equals symmetric if a subclass overrides
		// canEqual.
		if (!other.canEqual(this))
			return false;
		final Object this$lnk_interface_id = this.getLnk_interface_id();
		final Object other$lnk_interface_id = other.getLnk_interface_id();
		// Each labelled block breaks out when both values are null or when they are equal. Falling
		// through to return false marks a mismatch. Every field below repeats this pattern.
		interfaceIdCheck: {
			if (this$lnk_interface_id == null) {
				if (other$lnk_interface_id == null) {
					break interfaceIdCheck;
				}
			} else if (this$lnk_interface_id.equals(other$lnk_interface_id)) {
				break interfaceIdCheck;
			}
			return false;
		}
		final Object this$lnk_transaction_id = this.getLnk_transaction_id();
		final Object other$lnk_transaction_id = other.getLnk_transaction_id();
		transactionIdCheck: {
			if (this$lnk_transaction_id == null) {
				if (other$lnk_transaction_id == null) {
					break transactionIdCheck;
				}
			} else if (this$lnk_transaction_id.equals(other$lnk_transaction_id)) {
				break transactionIdCheck;
			}
			return false;
		}
		final Object this$lnk_result_cd = this.getLnk_result_cd();
		final Object other$lnk_result_cd = other.getLnk_result_cd();
		resultCdCheck: {
			if (this$lnk_result_cd == null) {
				if (other$lnk_result_cd == null) {
					break resultCdCheck;
				}
			} else if (this$lnk_result_cd.equals(other$lnk_result_cd)) {
				break resultCdCheck;
			}
			return false;
		}
		final Object this$lnk_result_msg = this.getLnk_result_msg();
		final Object other$lnk_result_msg = other.getLnk_result_msg();
		resultMsgCheck: {
			if (this$lnk_result_msg == null) {
				if (other$lnk_result_msg == null) {
					break resultMsgCheck;
				}
			} else if (this$lnk_result_msg.equals(other$lnk_result_msg)) {
				break resultMsgCheck;
			}
			return false;
		}
		final Object this$lnk_result_dt = this.getLnk_result_dt();
		final Object other$lnk_result_dt = other.getLnk_result_dt();
		resultDtCheck: {
			if (this$lnk_result_dt == null) {
				if (other$lnk_result_dt == null) {
					break resultDtCheck;
				}
			} else if (this$lnk_result_dt.equals(other$lnk_result_dt)) {
				break resultDtCheck;
			}
			return false;
		}
		final Object this$cms_result_cd = this.getCms_result_cd();
		final Object other$cms_result_cd = other.getCms_result_cd();
		cmsResultCdCheck: {
			if (this$cms_result_cd == null) {
				if (other$cms_result_cd == null) {
					break cmsResultCdCheck;
				}
			} else if (this$cms_result_cd.equals(other$cms_result_cd)) {
				break cmsResultCdCheck;
			}
			return false;
		}
		final Object this$cms_result_msg = this.getCms_result_msg();
		final Object other$cms_result_msg = other.getCms_result_msg();
		cmsResultMsgCheck: {
			if (this$cms_result_msg == null) {
				if (other$cms_result_msg == null) {
					break cmsResultMsgCheck;
				}
			} else if (this$cms_result_msg.equals(other$cms_result_msg)) {
				break cmsResultMsgCheck;
			}
			return false;
		}
		final Object this$recvCompleteFiles = this.getRecvCompleteFiles();
		final Object other$recvCompleteFiles = other.getRecvCompleteFiles();
		// The list is compared last with List.equals, which under the List contract matches
		// element by element in order. The same file names in a different order are therefore not
		// equal.
		if (this$recvCompleteFiles == null) {
			if (other$recvCompleteFiles == null) {
				return true;
			}
		} else if (this$recvCompleteFiles.equals(other$recvCompleteFiles)) {
			return true;
		}
		return false;
	}

	/**
	 * A subclass with extra state can override this to refuse equality with a plain RequestAck.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof RequestAck;
	}

	/**
	 * Uses the same scheme as equals' field order: multiply by 59, add each hash, use 43 for null.
	 * With all fields null the trace runs 1*59+43=102, then 102*59+43=6061, and so on; overflow
	 * just wraps.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $lnk_interface_id = this.getLnk_interface_id();
		result = result * PRIME + (($lnk_interface_id == null) ? 43 : $lnk_interface_id.hashCode());
		final Object $lnk_transaction_id = this.getLnk_transaction_id();
		result = result * PRIME + (($lnk_transaction_id == null) ? 43 : $lnk_transaction_id.hashCode());
		final Object $lnk_result_cd = this.getLnk_result_cd();
		result = result * PRIME + (($lnk_result_cd == null) ? 43 : $lnk_result_cd.hashCode());
		final Object $lnk_result_msg = this.getLnk_result_msg();
		result = result * PRIME + (($lnk_result_msg == null) ? 43 : $lnk_result_msg.hashCode());
		final Object $lnk_result_dt = this.getLnk_result_dt();
		result = result * PRIME + (($lnk_result_dt == null) ? 43 : $lnk_result_dt.hashCode());
		final Object $cms_result_cd = this.getCms_result_cd();
		result = result * PRIME + (($cms_result_cd == null) ? 43 : $cms_result_cd.hashCode());
		final Object $cms_result_msg = this.getCms_result_msg();
		result = result * PRIME + (($cms_result_msg == null) ? 43 : $cms_result_msg.hashCode());
		// List.hashCode is computed from every element, so it changes whenever the list is
		// modified. Modifying the list while a RequestAck is a key in a hash-based collection
		// leaves it in the wrong bucket.
		final Object $recvCompleteFiles = this.getRecvCompleteFiles();
		result = result * PRIME + (($recvCompleteFiles == null) ? 43 : $recvCompleteFiles.hashCode());
		return result;
	}

	/**
	 * Unlike Request.toString, this prints every field, and the list appears through its own
	 * toString.
	 */
	@Override
	public String toString() {
		return "RequestAck(lnk_interface_id=" + this.getLnk_interface_id() + ", lnk_transaction_id="
				+ this.getLnk_transaction_id() + ", lnk_result_cd=" + this.getLnk_result_cd() + ", lnk_result_msg="
				+ this.getLnk_result_msg() + ", lnk_result_dt=" + this.getLnk_result_dt() + ", cms_result_cd="
				+ this.getCms_result_cd() + ", cms_result_msg=" + this.getCms_result_msg() + ", recvCompleteFiles="
				+ this.getRecvCompleteFiles() + ")";
	}

}
