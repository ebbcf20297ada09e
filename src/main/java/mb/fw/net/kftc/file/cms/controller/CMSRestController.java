/*
 * Runs CMS file exchanges over HTTP through the injected CMSNetworkAdaptor and reports each
 * outcome as a RequestAck. Spring registers the controller only when
 * network.adaptor.kftc-file.cms.enabled is true. requestSync picks one of four operations from the
 * request's sr_flag. reRequest repeats only the send, using a file already in the adaptor's send
 * temp folder. Each operation logs a start record with LNK_0001 and calls the adaptor. It then
 * logs and returns a result built from the CMS code, from an E001–E008 exception's own result
 * code, or LNK_E004 for any other exception. resolveSendTempFile keeps every file sent inside that
 * temp folder.
 */
package mb.fw.net.kftc.file.cms.controller;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.swagger.annotations.ApiOperation;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import mb.fw.net.common.exceptions.E001Exception;
import mb.fw.net.common.exceptions.E002Exception;
import mb.fw.net.common.exceptions.E003Exception;
import mb.fw.net.common.exceptions.E004Exception;
import mb.fw.net.common.exceptions.E005Exception;
import mb.fw.net.common.exceptions.E006Exception;
import mb.fw.net.common.exceptions.E007Exception;
import mb.fw.net.common.exceptions.E008Exception;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.common.util.StringUtils;
import mb.fw.net.kftc.file.cms.CMSNetworkAdaptor;
import mb.fw.net.kftc.file.cms.message.Request;
import mb.fw.net.kftc.file.cms.message.RequestAck;
import mb.fw.net.product.et.CommonResultCode;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <pre>
 * mb.fw.net.kftc.file.cms.controller
 * FileName     : CMSRestController.java
 * Description  : CMS adaptor Controller 클래스
 * </pre>
 */
@CrossOrigin
@RestController
@RequestMapping("/kftc/cms")
@ConditionalOnProperty(name = "network.adaptor.kftc-file.cms.enabled", matchIfMissing = false)
@Tag(name = "TCP/IP")
public class CMSRestController {

	/**
	 * logger
	 */
	private static final Logger log = LoggerFactory.getLogger(CMSRestController.class);
	/**
	 * CMSNetworkAdaptor
	 */
	@Autowired
	@Qualifier("adaptor")
	CMSNetworkAdaptor cmsAdaptor;

	/**
	 * AdaptorConfigBean
	 */
	@Autowired
	AdaptorConfigBean bean;

	/**
	 * Method Name  : requestSync
	 * Description  : 금결원 파일 송/수신 요청(동기)
	 * @param fileRequest
	 * @return RequestAck
	 */
	@Operation(summary = "파일 송수신 요청(동기)", description = "CMS(자금관리서비스) 파일을 송/수신 요청합니다.")
	@PostMapping(path = "/request", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
	public RequestAck requestSync(@RequestBody Request fileRequest) {
		log.debug("fileRequest : " + fileRequest.toString());
		// One ack is filled by whichever case runs; any field a case never sets keeps its
		// RequestAck default.
		RequestAck response = new RequestAck();
		// Stays null until the adaptor answers; the receive loop can leave it null when it runs
		// zero times.
		String resultCode = null;
		// Dispatches on sr_flag: "S" sends, "R" receives, "FI" inquires and "FC" cancels. There is
		// no default branch, so any other flag returns the empty ack without logging or contacting
		// CMS. A null flag makes this switch throw NullPointerException out of the method. Every
		// path inside each case ends in break or return, so no case falls through into the next.
		switch (fileRequest.getSr_flag()) {
		// Send logs SEND with the requested file name before any validation, so even a rejected
		// name leaves a start record.
		case "S":
			// 1. Send
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, null, null, "", DateUtils.today17());
			log.info("Send Process....");
			try {
				// Resolved before the data check, so a fresh upload and a file already on disk
				// both pass the same folder check. A name that escapes the folder throws
				// IllegalArgumentException, which the generic handler below reports as LNK_E004.
				Path saveFile = resolveSendTempFile(cmsAdaptor.getSendTempFilePath(), fileRequest.getFile_name());
				// The file is written only when the request carries data; with no data, the send
				// below uses whatever file already exists at saveFile.
				if(!StringUtils.isEmpty(fileRequest.getData())) {
					// Base64 디코딩 하여 File 로 저장함
					String base64String = fileRequest.getData();
					// The JSON carries file content as Base64 text; the decoded bytes are what is
					// written to disk and later sent.
					byte[] fileData = Base64.decodeBase64(base64String);
					log.info("CMSFile sendFileSync in {} , {} bytes", fileRequest.getFile_name(), fileData.length);
					try {
						// CREATE together with TRUNCATE_EXISTING replaces an earlier file of the
						// same name completely, so a shorter upload leaves no trailing bytes from
						// an older one.
						Files.write(saveFile, fileData, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
					} catch (IOException e) {				
						// A write failure returns at once with LNK_E006, so sendfileSync is never
						// called after a failed write; this is the only early return in the
						// method.
						log.error("File Write Error , ", e);
						cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E006.getCode() , CommonResultCode.LNK_E006.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
						response.setLnk_interface_id(fileRequest.getLnk_interface_id());
						response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
						response.setLnk_result_cd(CommonResultCode.LNK_E006.getCode());
						response.setLnk_result_msg(CommonResultCode.LNK_E006.getMessage() + ",throw : " + e.getMessage());
						response.setLnk_result_dt(DateUtils.today17());
						log.info("RequestAck : " + response.toString());
						return response;
					}				
				}
				// The adaptor gets the path as a String and returns a CMS result code; a null
				// return would end in the generic LNK_E004 handler once equals is called on it.
				resultCode = cmsAdaptor.sendfileSync(fileRequest, saveFile.toString());
				response.setCms_result_cd(resultCode);
				// resCodeMessage supplies the text for send and receive codes; inquiry and cancel
				// read their own maps.
				response.setCms_result_msg(CMSNetworkAdaptor.resCodeMessage.get(resultCode));
				// Only "000" counts as success. For example, a CMS code "123" gives LNK_E008 with
				// the message built as the LNK_E008 text + ",CMS : 123," + the text mapped for
				// "123".
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, null, null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
				}
				// Leaves the switch; the ack is logged and returned after it.
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				// The adaptor's E001–E008 exceptions each carry a result code, so the ack reports
				// that code with the exception message appended after ",throw : ".
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode() , e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			} catch (Exception e) {
				// Any other failure, including the folder check and an unexpected null result
				// code, is reported as LNK_E004.
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// Receive logs the requested file name at start; the names actually received are gathered
		// separately in completeFiles.
		case "R":
			// 2. Receive
			log.info("Recv Process....");
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "RECEIVE", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			// The same list is passed to every retry and returned on every exit of this case. The
			// ack therefore lists files already received even when a later attempt or an exception
			// ends the exchange.
			ArrayList<String> completeFiles = new ArrayList<String>();
			try {
				// 수신 결과가 "reconnect" 인 동안 설정된 횟수만큼 재시도
				for (int i = 1; i <= cmsAdaptor.getMessageResendCount(); i++) {
					// Retries only while the adaptor answers "reconnect", up to
					// getMessageResendCount attempts. For example, with a count of 3 and answers
					// reconnect, reconnect, 000, the loop stops at i=3 holding "000". If every
					// attempt reconnects, "reconnect" itself becomes the result and takes the
					// LNK_E008 branch. With a count of zero or less, no attempt runs and
					// resultCode stays null, so the case ends in the generic LNK_E004 handler.
					resultCode = cmsAdaptor.recvfileSync(fileRequest, completeFiles);
					// An exception from recvfileSync is not retried; it leaves the loop for the
					// handlers below.
					if (!resultCode.equals("reconnect"))
						break;
					else
						log.info("resend process - reconnect" + i);
				}
				response.setCms_result_cd(resultCode);
				response.setCms_result_msg(CMSNetworkAdaptor.resCodeMessage.get(resultCode));
				// On success the received names are logged as the file list. The failure and
				// exception branches log no file list but still return completeFiles in the ack.
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					response.setRecvCompleteFiles(completeFiles);
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), completeFiles.toArray(new String[0]), "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					// The ack carries whatever was collected, even though the CMS code was not
					// "000".
					response.setRecvCompleteFiles(completeFiles);
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				// Files received before the exception are still reported to the caller.
				response.setRecvCompleteFiles(completeFiles);
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode() , e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				response.setRecvCompleteFiles(completeFiles);
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// Inquiry takes the CMS code's text from fileInquiryMessage rather than resCodeMessage.
		case "FI":
			// 3. File Inquiry
			log.info("File Inquiry Process");
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "inquiry", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			try {
				resultCode = cmsAdaptor.fileInquiry(fileRequest);
				response.setCms_result_cd(resultCode);
				// The CMS text is looked up in the inquiry map; the same lookup is repeated in
				// both branches below.
				response.setCms_result_msg(CMSNetworkAdaptor.fileInquiryMessage.get(resultCode));
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode() , CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.fileInquiryMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.fileInquiryMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// Cancel follows the inquiry pattern with texts from fileCancelMessage; a code other than
		// "000" gives LNK_E008 in the ack.
		case "FC":
			// 4. File Cancel
			log.info("File Cancel Process....");
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "cancel", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			try {
				resultCode = cmsAdaptor.fileCancel(fileRequest);
				response.setCms_result_cd(resultCode);
				response.setCms_result_msg(CMSNetworkAdaptor.fileCancelMessage.get(resultCode));
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.fileCancelMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.fileCancelMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			}
		}
		// Reached by every case and by an unmatched flag; only the send path's write failure
		// returns earlier.
		log.info("RequestAck : " + response);
		return response;
	}

	/**
	 * Method Name  : reRequest
	 * Description  : 금결원 파일 송/수신 재요청(동기)
	 * @param fileRequest
	 * @return RequestAck
	 */
	@ApiOperation(value = "파일 송수신 재요청(동기)", notes = "CMS(자금관리서비스) 파일을 송/수신 재요청합니다. ")
	@PostMapping(path = "/reRequest", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
	public RequestAck reRequest(@RequestBody Request fileRequest) {
		// Unlike requestSync, sr_flag is not read and no data is decoded. The method always sends
		// the file already stored under the request's file name in the send temp folder, for
		// example one written by an earlier "S" request that carried data.
		RequestAck response = new RequestAck();
		String resultCode = null;

		log.info("Send Process....");
		// Logged as SEND before the path is checked, so a rejected name still leaves a start
		// record followed by an LNK_E004 result.
		cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
		try {
			// Resolving the path inside the try lets the folder check's IllegalArgumentException
			// reach the generic handler instead of escaping the endpoint.
			resultCode = cmsAdaptor.sendfileSync(fileRequest, resolveSendTempFile(cmsAdaptor.getSendTempFilePath(), fileRequest.getFile_name()).toString());
			response.setCms_result_cd(resultCode);
			response.setCms_result_msg(CMSNetworkAdaptor.resCodeMessage.get(resultCode));
			// Uses the same mapping as the send case: "000" gives LNK_0000, and any other code
			// gives LNK_E008 with the CMS code and its resCodeMessage text.
			if (resultCode.equals("000")) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
			} else {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode));
				response.setLnk_result_dt(DateUtils.today17());
				cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + CMSNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
			}
		} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
			// As in requestSync, E001–E008 exceptions report their own result code and message.
			response.setLnk_interface_id(fileRequest.getLnk_interface_id());
			response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
			response.setLnk_result_cd(e.getResultCode().getCode());
			response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
			response.setLnk_result_dt(DateUtils.today17());
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
			log.error("processing Error , ", e);
		} catch (Exception e) {
			// Other exceptions, including an IllegalArgumentException from the folder check,
			// become LNK_E004.
			response.setLnk_interface_id(fileRequest.getLnk_interface_id());
			response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
			response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
			response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
			response.setLnk_result_dt(DateUtils.today17());
			cmsAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
			log.error("processing Error , ", e);
		}
		// Every path reaches this point; reRequest has no early return.
		log.info("RequestAck : " + response);
		return response;
	}

	/**
	 * 송신 임시 폴더 밖을 가리키는 파일명은 거부한다.
	 */
	private static Path resolveSendTempFile(String baseDir, String fileName) {
		// The base folder is made absolute and normalized so it can be compared element by element
		// with the candidate path.
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		// The candidate joins the raw base and file name. It is normalized only for the check
		// below, and this un-normalized form is what is returned.
		Path path = Paths.get(baseDir, fileName);
		// Path.startsWith compares whole name elements, not characters. With base /data/send,
		// "a/b.dat" gives /data/send/a/b.dat and passes, while "../x.dat" normalizes to
		// /data/x.dat and is rejected. "../send2/x.dat" gives /data/send2/x.dat and is also
		// rejected, because send2 is not the element send.
		if (!path.toAbsolutePath().normalize().startsWith(base)) {
			// Both callers turn this into LNK_E004 through their generic Exception handlers.
			throw new IllegalArgumentException("Invalid file name : " + fileName);
		}
		return path;
	}
}
