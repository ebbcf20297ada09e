/*
 * Holds one CMS request as a mutable bean: integration routing fields, base64 file content, login
 * credentials, an institution code, a send/receive flag and a date. equals, hashCode and toString
 * read the fields through the getters rather than directly, so a subclass overriding a getter
 * changes them too. equals and hashCode cover the same twelve fields in the same order, which
 * keeps equal objects at equal hashes. toString leaves out user_password.
 */
package mb.fw.net.kftc.file.cms.message;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "CMS요청")
public class Request {
	
	/**
	 * The five lnk_ fields carry integration routing values. Like every field here they start as
	 * null and are stored exactly as the setter receives them.
	 */
	@Schema(description = "연계_인터페이스", example = "")
	String lnk_interface_id;

	@Schema(description = "연계_트렌젝션", example = "")
	String lnk_transaction_id;

	@Schema(description = "연계_패턴", example = "")
	String lnk_pattern;

	@Schema(description = "연계_목적지기관(시스템)", example = "")
	String lnk_trg_org;

	@Schema(description = "연계_이용기관(시스템)", example = "")
	String lnk_src_org;

	/**
	 * Per its schema text this holds the whole file as a base64 string. String.equals compares it
	 * character by character, so equals on two large payloads costs time in proportion to their
	 * length, and toString prints it in full.
	 */
	@Schema(description = "파일 바이너리(base64)", example = "")
	String data;

	@Schema(description = "파일명", example = "")
	String file_name;

	@Schema(description = "로그인 사용자명", example = "")
	String user_name;

	/**
	 * Compared in equals and mixed into hashCode, but not printed by toString.
	 */
	@Schema(description = "로그인 패스워드", example = "")
	String user_password;

	@Schema(description = "이용기관코드", example = "")
	String org_code;

	@Schema(description = "송수신 구분", example = "S")
	String sr_flag;

	/**
	 * The schema marks this as used only for cancel and inquiry requests, but the class does not
	 * enforce that; it is just another nullable field.
	 */
	@Schema(description = "요청날짜(취소/조회 전용)", example = "S")
	String yyyymmdd;
	
	public String getLnk_interface_id() {
		return this.lnk_interface_id;
	}

	public String getLnk_transaction_id() {
		return this.lnk_transaction_id;
	}

	public String getLnk_pattern() {
		return this.lnk_pattern;
	}

	public String getLnk_trg_org() {
		return this.lnk_trg_org;
	}

	public String getLnk_src_org() {
		return this.lnk_src_org;
	}

	public String getData() {
		return this.data;
	}

	public String getFile_name() {
		return this.file_name;
	}

	public String getUser_name() {
		return this.user_name;
	}

	public String getUser_password() {
		return this.user_password;
	}

	public String getOrg_code() {
		return this.org_code;
	}

	public String getSr_flag() {
		return this.sr_flag;
	}

	public String getYyyymmdd() {
		return this.yyyymmdd;
	}

	public void setLnk_interface_id(final String lnk_interface_id) {
		this.lnk_interface_id = lnk_interface_id;
	}

	public void setLnk_transaction_id(final String lnk_transaction_id) {
		this.lnk_transaction_id = lnk_transaction_id;
	}

	public void setLnk_pattern(final String lnk_pattern) {
		this.lnk_pattern = lnk_pattern;
	}

	public void setLnk_trg_org(final String lnk_trg_org) {
		this.lnk_trg_org = lnk_trg_org;
	}

	public void setLnk_src_org(final String lnk_src_org) {
		this.lnk_src_org = lnk_src_org;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public void setFile_name(final String file_name) {
		this.file_name = file_name;
	}

	public void setUser_name(final String user_name) {
		this.user_name = user_name;
	}

	public void setUser_password(final String user_password) {
		this.user_password = user_password;
	}

	public void setOrg_code(final String org_code) {
		this.org_code = org_code;
	}

	public void setSr_flag(final String sr_flag) {
		this.sr_flag = sr_flag;
	}

	public void setYyyymmdd(final String yyyymmdd) {
		this.yyyymmdd = yyyymmdd;
	}

	/**
	 * Compares the twelve fields in declaration order and returns false at the first mismatch. Two
	 * nulls count as equal; null against a value does not.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(o instanceof Request))
			return false;
		final Request other = (Request) o;
		// Asking the other object whether it accepts this one keeps equals symmetric if a subclass
		// overrides canEqual to reject plain Request instances.
		if (!other.canEqual(this))
			return false;
		final Object this$lnk_interface_id = this.getLnk_interface_id();
		final Object other$lnk_interface_id = other.getLnk_interface_id();
		// Each labelled block breaks out when both values are null or when they are equal. Falling
		// off the end of the block means a mismatch and returns false. Every field below repeats
		// this pattern.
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
		final Object this$lnk_pattern = this.getLnk_pattern();
		final Object other$lnk_pattern = other.getLnk_pattern();
		patternCheck: {
			if (this$lnk_pattern == null) {
				if (other$lnk_pattern == null) {
					break patternCheck;
				}
			} else if (this$lnk_pattern.equals(other$lnk_pattern)) {
				break patternCheck;
			}
			return false;
		}
		final Object this$lnk_trg_org = this.getLnk_trg_org();
		final Object other$lnk_trg_org = other.getLnk_trg_org();
		trgOrgCheck: {
			if (this$lnk_trg_org == null) {
				if (other$lnk_trg_org == null) {
					break trgOrgCheck;
				}
			} else if (this$lnk_trg_org.equals(other$lnk_trg_org)) {
				break trgOrgCheck;
			}
			return false;
		}
		final Object this$lnk_src_org = this.getLnk_src_org();
		final Object other$lnk_src_org = other.getLnk_src_org();
		srcOrgCheck: {
			if (this$lnk_src_org == null) {
				if (other$lnk_src_org == null) {
					break srcOrgCheck;
				}
			} else if (this$lnk_src_org.equals(other$lnk_src_org)) {
				break srcOrgCheck;
			}
			return false;
		}
		final Object this$data = this.getData();
		final Object other$data = other.getData();
		dataCheck: {
			if (this$data == null) {
				if (other$data == null) {
					break dataCheck;
				}
			} else if (this$data.equals(other$data)) {
				break dataCheck;
			}
			return false;
		}
		final Object this$file_name = this.getFile_name();
		final Object other$file_name = other.getFile_name();
		fileNameCheck: {
			if (this$file_name == null) {
				if (other$file_name == null) {
					break fileNameCheck;
				}
			} else if (this$file_name.equals(other$file_name)) {
				break fileNameCheck;
			}
			return false;
		}
		final Object this$user_name = this.getUser_name();
		final Object other$user_name = other.getUser_name();
		userNameCheck: {
			if (this$user_name == null) {
				if (other$user_name == null) {
					break userNameCheck;
				}
			} else if (this$user_name.equals(other$user_name)) {
				break userNameCheck;
			}
			return false;
		}
		final Object this$user_password = this.getUser_password();
		final Object other$user_password = other.getUser_password();
		userPasswordCheck: {
			if (this$user_password == null) {
				if (other$user_password == null) {
					break userPasswordCheck;
				}
			} else if (this$user_password.equals(other$user_password)) {
				break userPasswordCheck;
			}
			return false;
		}
		final Object this$org_code = this.getOrg_code();
		final Object other$org_code = other.getOrg_code();
		orgCodeCheck: {
			if (this$org_code == null) {
				if (other$org_code == null) {
					break orgCodeCheck;
				}
			} else if (this$org_code.equals(other$org_code)) {
				break orgCodeCheck;
			}
			return false;
		}
		final Object this$sr_flag = this.getSr_flag();
		final Object other$sr_flag = other.getSr_flag();
		srFlagCheck: {
			if (this$sr_flag == null) {
				if (other$sr_flag == null) {
					break srFlagCheck;
				}
			} else if (this$sr_flag.equals(other$sr_flag)) {
				break srFlagCheck;
			}
			return false;
		}
		final Object this$yyyymmdd = this.getYyyymmdd();
		final Object other$yyyymmdd = other.getYyyymmdd();
		// The last field needs no label, because its result is the answer for the whole
		// comparison.
		if (this$yyyymmdd == null) {
			if (other$yyyymmdd == null) {
				return true;
			}
		} else if (this$yyyymmdd.equals(other$yyyymmdd)) {
			return true;
		}
		return false;
	}

	/**
	 * A subclass that adds state can override this to return false for other types, and then
	 * neither side's equals will accept the pair.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof Request;
	}

	/**
	 * Folds the fields in the same order as equals: it multiplies by 59 and adds each field's
	 * hash, with 43 standing in for null. With every field null the trace runs 1*59+43=102, then
	 * 102*59+43=6061, and so on. Int overflow wraps silently, and the result stays deterministic
	 * for the same field values.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $lnk_interface_id = this.getLnk_interface_id();
		result = result * PRIME + (($lnk_interface_id == null) ? 43 : $lnk_interface_id.hashCode());
		final Object $lnk_transaction_id = this.getLnk_transaction_id();
		result = result * PRIME + (($lnk_transaction_id == null) ? 43 : $lnk_transaction_id.hashCode());
		final Object $lnk_pattern = this.getLnk_pattern();
		result = result * PRIME + (($lnk_pattern == null) ? 43 : $lnk_pattern.hashCode());
		final Object $lnk_trg_org = this.getLnk_trg_org();
		result = result * PRIME + (($lnk_trg_org == null) ? 43 : $lnk_trg_org.hashCode());
		final Object $lnk_src_org = this.getLnk_src_org();
		result = result * PRIME + (($lnk_src_org == null) ? 43 : $lnk_src_org.hashCode());
		final Object $data = this.getData();
		result = result * PRIME + (($data == null) ? 43 : $data.hashCode());
		final Object $file_name = this.getFile_name();
		result = result * PRIME + (($file_name == null) ? 43 : $file_name.hashCode());
		final Object $user_name = this.getUser_name();
		result = result * PRIME + (($user_name == null) ? 43 : $user_name.hashCode());
		final Object $user_password = this.getUser_password();
		result = result * PRIME + (($user_password == null) ? 43 : $user_password.hashCode());
		final Object $org_code = this.getOrg_code();
		result = result * PRIME + (($org_code == null) ? 43 : $org_code.hashCode());
		final Object $sr_flag = this.getSr_flag();
		result = result * PRIME + (($sr_flag == null) ? 43 : $sr_flag.hashCode());
		final Object $yyyymmdd = this.getYyyymmdd();
		result = result * PRIME + (($yyyymmdd == null) ? 43 : $yyyymmdd.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Prints every field except user_password; data appears in full, however long the base64
		// string is.
		return "Request(lnk_interface_id=" + this.getLnk_interface_id() + ", lnk_transaction_id="
				+ this.getLnk_transaction_id() + ", lnk_pattern=" + this.getLnk_pattern() + ", lnk_trg_org="
				+ this.getLnk_trg_org() + ", lnk_src_org=" + this.getLnk_src_org() + ", data=" + this.getData()
				+ ", file_name=" + this.getFile_name() + ", user_name=" + this.getUser_name()
				+ ", org_code=" + this.getOrg_code() + ", sr_flag=" + this.getSr_flag()
				+ ", yyyymmdd=" + this.getYyyymmdd() + ")";
	}
}
