/*
 * Carries a response's results as mutable fields: interface and transaction identifiers, two
 * result code and message pairs (lnk_ and cms_), a result time string and a list of file names. A
 * new instance starts with every field null, and fields are set one by one; nothing here builds or
 * checks them. equals, hashCode and toString all use every one of the eight fields, including the
 * list, which is compared and hashed by its contents.
 */
package mb.fw.net.kftc.file.batch.message;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description="CMS 요청 결과")
public class RequestAck {

	@Schema(description="연계_인터페이스", example="")
	String lnk_interface_id;

	@Schema(description="연계_트랜젝션", example="")
	String lnk_transaction_id;

	/**
	 * Codes and messages are free text, and nothing maps one to the other.
	 */
	@Schema(description="연계_처리결과_코드", example="")
	String lnk_result_cd;

	@Schema(description="연계_처리결과 메시지", example="")
	String lnk_result_msg;

	/**
	 * Stored as a string; no format is imposed or parsed here.
	 */
	@Schema(description="연계_처리시간", example="")
	String lnk_result_dt;

	@Schema(description="CMS 처리결과", example="")
	String cms_result_cd;

	@Schema(description="CMS 처리결과 메시지", example="")
	String cms_result_msg;

	/**
	 * May be null or empty, or may hold repeated names; no copy is made on set or get.
	 */
	@Schema(description="CMS수신완료 파일 목록", example="")
	List<String> recvCompleteFiles;

	/**
	 * Getters return stored values as is, so any of them may be null until its setter runs.
	 */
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

	/**
	 * Returns the held list itself, so a caller adding or removing names changes this object's
	 * contents, its equality and its hash.
	 */
	public List<String> getRecvCompleteFiles() {
		return recvCompleteFiles;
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

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * through here.
	 */
	public void setRecvCompleteFiles(final List<String> recvCompleteFiles) {
		this.recvCompleteFiles = recvCompleteFiles;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof RequestAck)) return false;
		final RequestAck other = (RequestAck) o;
		// other.canEqual(this) keeps equals symmetric with subclasses that override canEqual.
		if (!other.canEqual((Object) this)) return false;
		final Object this$lnk_interface_id = this.getLnk_interface_id();
		final Object other$lnk_interface_id = other.getLnk_interface_id();
		if (this$lnk_interface_id == null ? other$lnk_interface_id != null : !this$lnk_interface_id.equals(other$lnk_interface_id))
			return false;
		final Object this$lnk_transaction_id = this.getLnk_transaction_id();
		final Object other$lnk_transaction_id = other.getLnk_transaction_id();
		if (this$lnk_transaction_id == null ? other$lnk_transaction_id != null : !this$lnk_transaction_id.equals(other$lnk_transaction_id))
			return false;
		final Object this$lnk_result_cd = this.getLnk_result_cd();
		final Object other$lnk_result_cd = other.getLnk_result_cd();
		if (this$lnk_result_cd == null ? other$lnk_result_cd != null : !this$lnk_result_cd.equals(other$lnk_result_cd))
			return false;
		final Object this$lnk_result_msg = this.getLnk_result_msg();
		final Object other$lnk_result_msg = other.getLnk_result_msg();
		if (this$lnk_result_msg == null ? other$lnk_result_msg != null : !this$lnk_result_msg.equals(other$lnk_result_msg))
			return false;
		final Object this$lnk_result_dt = this.getLnk_result_dt();
		final Object other$lnk_result_dt = other.getLnk_result_dt();
		if (this$lnk_result_dt == null ? other$lnk_result_dt != null : !this$lnk_result_dt.equals(other$lnk_result_dt))
			return false;
		final Object this$cms_result_cd = this.getCms_result_cd();
		final Object other$cms_result_cd = other.getCms_result_cd();
		if (this$cms_result_cd == null ? other$cms_result_cd != null : !this$cms_result_cd.equals(other$cms_result_cd))
			return false;
		final Object this$cms_result_msg = this.getCms_result_msg();
		final Object other$cms_result_msg = other.getCms_result_msg();
		if (this$cms_result_msg == null ? other$cms_result_msg != null : !this$cms_result_msg.equals(other$cms_result_msg))
			return false;
		// List.equals compares element by element in order, so the same names in a different order
		// make the results unequal. A null list equals only another null list.
		final Object this$recvCompleteFiles = this.getRecvCompleteFiles();
		final Object other$recvCompleteFiles = other.getRecvCompleteFiles();
		if (this$recvCompleteFiles == null ? other$recvCompleteFiles != null : !this$recvCompleteFiles.equals(other$recvCompleteFiles))
			return false;
		return true;
	}

	/**
	 * A subclass adding fields should override this to accept only its own type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof RequestAck;
	}

	@Override
	public int hashCode() {
		// Follows the field order of equals: start at 1, then for each field multiply by 59 and
		// add its hash, or 43 for null. With two null fields: 1*59+43 = 102, then 102*59+43 =
		// 6061.
		final int PRIME = 59;
		int result = 1;
		final Object $lnk_interface_id = this.getLnk_interface_id();
		result = result * PRIME + ($lnk_interface_id == null ? 43 : $lnk_interface_id.hashCode());
		final Object $lnk_transaction_id = this.getLnk_transaction_id();
		result = result * PRIME + ($lnk_transaction_id == null ? 43 : $lnk_transaction_id.hashCode());
		final Object $lnk_result_cd = this.getLnk_result_cd();
		result = result * PRIME + ($lnk_result_cd == null ? 43 : $lnk_result_cd.hashCode());
		final Object $lnk_result_msg = this.getLnk_result_msg();
		result = result * PRIME + ($lnk_result_msg == null ? 43 : $lnk_result_msg.hashCode());
		final Object $lnk_result_dt = this.getLnk_result_dt();
		result = result * PRIME + ($lnk_result_dt == null ? 43 : $lnk_result_dt.hashCode());
		final Object $cms_result_cd = this.getCms_result_cd();
		result = result * PRIME + ($cms_result_cd == null ? 43 : $cms_result_cd.hashCode());
		final Object $cms_result_msg = this.getCms_result_msg();
		result = result * PRIME + ($cms_result_msg == null ? 43 : $cms_result_msg.hashCode());
		final Object $recvCompleteFiles = this.getRecvCompleteFiles();
		// The list's hash depends on its elements and their order, so mutating the list after this
		// object is used as a hash key leaves it under its old hash.
		result = result * PRIME + ($recvCompleteFiles == null ? 43 : $recvCompleteFiles.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Unlike Request, every field is printed, and the list renders through its own toString.
		return "RequestAck(lnk_interface_id=" + this.getLnk_interface_id() + ", lnk_transaction_id=" + this.getLnk_transaction_id() + ", lnk_result_cd=" + this.getLnk_result_cd() + ", lnk_result_msg=" + this.getLnk_result_msg() + ", lnk_result_dt=" + this.getLnk_result_dt() + ", cms_result_cd=" + this.getCms_result_cd() + ", cms_result_msg=" + this.getCms_result_msg() + ", recvCompleteFiles=" + this.getRecvCompleteFiles() + ")";
	}
}
