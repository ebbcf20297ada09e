/*
 * Exposes two POST endpoints under /kftc/batch that drive batch file exchanges through the
 * injected BatchNetworkAdaptor and answer with a RequestAck; the controller exists only when
 * network.adaptor.kftc-file.batch.enabled is set. requestSync chooses a flow from the request's
 * sr_flag (send, receive, file inquiry or file cancel). reRequest always runs the send flow on a
 * file already present in the adaptor's send temp directory. Each flow writes a LNK_0001 start
 * entry through the adaptor's logging service, calls one adaptor method, treats CMS code "000" as
 * success and writes a RESULT entry for the outcome. Exceptions thrown inside a flow's try block
 * become response codes rather than being rethrown, and resolveSendTempFile, shared by both send
 * paths, keeps file names inside the temp directory.
 */
package mb.fw.net.kftc.file.batch.controller;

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
import mb.fw.net.kftc.file.batch.BatchNetworkAdaptor;
import mb.fw.net.kftc.file.batch.message.Request;
import mb.fw.net.kftc.file.batch.message.RequestAck;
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
 * mb.fw.net.kftc.file.batch.controller
 * FileName     : BatchRestController.java
 * Description  : Batch adaptor Controller 클래스
 * </pre>
 */
@CrossOrigin
@RestController
@RequestMapping("/kftc/batch")
@ConditionalOnProperty(name = "network.adaptor.kftc-file.batch.enabled", matchIfMissing = false)
@Tag(name = "TCP/IP")
public class BatchRestController {

	/**
	 * logger
	 */
	private static final Logger log = LoggerFactory.getLogger(BatchRestController.class);
	/**
	 * BatchNetworkAdaptor
	 */
	@Autowired
	@Qualifier("adaptor")
	BatchNetworkAdaptor batchAdaptor;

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
	@Operation(summary = "파일 송수신 요청(동기)", description = "일괄전송 파일을 송/수신 요청합니다.")
	@PostMapping(path = "/request", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
	public RequestAck requestSync(@RequestBody Request fileRequest) {
		// The request string is built by concatenation before log.debug is called, so toString
		// runs even when debug logging is off.
		log.debug("fileRequest : " + fileRequest.toString());
		// Only the branch that runs fills in this RequestAck, and fields it does not set keep
		// their defaults; for example, the CMS result fields stay unset when a request fails
		// before the adaptor is called.
		RequestAck response = new RequestAck();
		// Only the adaptor call in the chosen branch assigns resultCode. It stays null if that
		// call throws, or if the receive loop's body never runs.
		String resultCode = null;
		// A String switch on a null sr_flag throws NullPointerException here, outside every try
		// block, so the error leaves the method instead of becoming a RequestAck. A flag other
		// than S, R, FI or FC matches no case and logs nothing, and the method returns the empty
		// response.
		switch (fileRequest.getSr_flag()) {
		// The send flow writes a start entry, optionally turns the Base64 payload into the temp
		// file, and then passes that file's path to sendfileSync.
		case "S":
			// 1. Send
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, null, null, "", DateUtils.today17());
			log.info("Send Process....");
			try {
				// This call is inside the try, so an IllegalArgumentException for a name outside
				// the temp directory is answered by the generic handler as LNK_E004. The path is
				// written below and also passed to the adaptor, so both refer to the same file.
				Path saveFile = resolveSendTempFile(batchAdaptor.getSendTempFilePath(), fileRequest.getFile_name());
				// When StringUtils.isEmpty reports no data, nothing is written and the adaptor
				// gets whatever file already sits at this path; reRequest relies on that file
				// staying in place.
				if(!StringUtils.isEmpty(fileRequest.getData())) {
					// Base64 디코딩 하여 File 로 저장함
					String base64String = fileRequest.getData();
					// commons-codec's decodeBase64 skips characters outside the Base64 alphabet
					// instead of throwing, so a malformed payload produces fewer bytes rather than
					// an error; the byte count logged next shows the result.
					byte[] fileData = Base64.decodeBase64(base64String);
					log.info("CMSFile sendFileSync in {} , {} bytes", fileRequest.getFile_name(), fileData.length);
					try {
						// CREATE with TRUNCATE_EXISTING replaces any earlier file of the same
						// name. Without truncation, a shorter payload would leave the tail of the
						// old file after the new bytes.
						Files.write(saveFile, fileData, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
					} catch (IOException e) {				
						// A failed write ends the request with LNK_E006. sendfileSync is never
						// called and the CMS result fields stay empty.
						log.error("File Write Error , ", e);
						batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E006.getCode() , CommonResultCode.LNK_E006.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
						response.setLnk_interface_id(fileRequest.getLnk_interface_id());
						response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
						response.setLnk_result_cd(CommonResultCode.LNK_E006.getCode());
						response.setLnk_result_msg(CommonResultCode.LNK_E006.getMessage() + ",throw : " + e.getMessage());
						response.setLnk_result_dt(DateUtils.today17());
						log.info("RequestAck : " + response.toString());
						// This early return skips the shared response logging at the end of the
						// method, which is why the response is logged just above.
						return response;
					}				
				}
				// sendfileSync returns the CMS response code as a string. This method treats only
				// "000" as success.
				resultCode = batchAdaptor.sendfileSync(fileRequest, saveFile.toString());
				// The CMS code and its text are copied to the response before the success check,
				// so the caller receives them on both outcomes.
				response.setCms_result_cd(resultCode);
				response.setCms_result_msg(BatchNetworkAdaptor.resCodeMessage.get(resultCode));
				// If sendfileSync returned null, equals throws NullPointerException, and the
				// generic handler reports that as LNK_E004.
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, null, null, "", DateUtils.today17());
				} else {
					// Any code other than 000 maps to LNK_E008. The message appends ",CMS : ", the
					// raw code and the text looked up for it, so the caller can see which CMS code
					// caused the failure.
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
				}
				// The try and both catch blocks all end in break, so control never falls through
				// into the R case below.
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				// These exception types carry their own result code, so the response and the
				// RESULT entry both reuse it and append the exception's message after ",throw : ".
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				// Each of the eight caught exception types implements ExceptionCode, so e carries
				// its result code.
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode() , e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			} catch (Exception e) {
				// Every other exception lands here and is reported as LNK_E004, including the
				// IllegalArgumentException from resolveSendTempFile and a NullPointerException
				// from a null result code.
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// The receive flow writes a start entry, then calls recvfileSync repeatedly until the
		// reply is not "reconnect" or the configured count runs out.
		case "R":
			// 2. Receive
			log.info("Recv Process....");
			// This start entry names the requested file. On success, the final RESULT entry lists
			// the received files instead.
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "RECEIVE", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			// The same list is passed to every attempt, and nothing here clears it between
			// attempts. The response carries it on success and on every failure path, so the
			// caller sees the names collected so far.
			ArrayList<String> completeFiles = new ArrayList<String>();
			try {
				// 수신 결과가 "reconnect" 인 동안 설정된 횟수만큼 재시도
				for (int i = 1; i <= batchAdaptor.getMessageResendCount(); i++) {
					// Example: with a resend count of 3 and replies reconnect, reconnect, 000,
					// recvfileSync runs three times and resultCode ends as 000. If all three
					// replies are reconnect, the loop ends with resultCode still reconnect, which
					// takes the LNK_E008 branch. A count of 0 or less skips the loop and leaves
					// resultCode null, so the equals check throws and the request is answered as
					// LNK_E004.
					resultCode = batchAdaptor.recvfileSync(fileRequest, completeFiles);
					if (!resultCode.equals("reconnect"))
						break;
					else
						log.info("resend process - reconnect" + i);
				}
				// As in the send flow, the CMS fields are set before branching. After the retries
				// run out, the CMS code is the literal string reconnect.
				response.setCms_result_cd(resultCode);
				response.setCms_result_msg(BatchNetworkAdaptor.resCodeMessage.get(resultCode));
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					response.setRecvCompleteFiles(completeFiles);
					// The file names come from completeFiles, so the success entry records what
					// was actually received rather than the file_name of the request.
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), completeFiles.toArray(new String[0]), "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					response.setRecvCompleteFiles(completeFiles);
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				// The list still holds every file that earlier attempts finished before the
				// exception was thrown.
				response.setRecvCompleteFiles(completeFiles);
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode() , e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				response.setRecvCompleteFiles(completeFiles);
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// The file inquiry flow makes one fileInquiry call with no retry. Its code is explained
		// with fileInquiryMessage rather than resCodeMessage.
		case "FI":
			// 3. File Inquiry
			log.info("File Inquiry Process");
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "inquiry", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			try {
				// The adaptor call is the only step inside the try, so a failure in the start
				// logging call above escapes the method rather than becoming a response.
				resultCode = batchAdaptor.fileInquiry(fileRequest);
				response.setCms_result_cd(resultCode);
				// The CMS fields are filled before the success check, so the caller receives the
				// inquiry code and its text on every non-exception outcome.
				response.setCms_result_msg(BatchNetworkAdaptor.fileInquiryMessage.get(resultCode));
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode() , CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.fileInquiryMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.fileInquiryMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				log.error("processing Error , ", e);
				break;
			}
		// The file cancel flow makes one fileCancel call with no retry. Its code is explained with
		// fileCancelMessage, and the result mapping matches the send flow: 000 becomes LNK_0000
		// and anything else LNK_E008.
		case "FC":
			// 4. File Cancel
			log.info("File Cancel Process....");
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "cancel", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
			try {
				resultCode = batchAdaptor.fileCancel(fileRequest);
				response.setCms_result_cd(resultCode);
				// The lookup uses fileCancelMessage, so a code shared with another flow can carry
				// different text here than in the send or receive response.
				response.setCms_result_msg(BatchNetworkAdaptor.fileCancelMessage.get(resultCode));
				if (resultCode.equals("000")) {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
				} else {
					response.setLnk_interface_id(fileRequest.getLnk_interface_id());
					response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
					response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
					response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.fileCancelMessage.get(resultCode));
					response.setLnk_result_dt(DateUtils.today17());
					batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.fileCancelMessage.get(resultCode), null, "", DateUtils.today17());
				}
				break;
			} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(e.getResultCode().getCode());
				response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			} catch (Exception e) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				log.error("processing Error , ", e);
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
				break;
			}
		}
		// Every branch reaches this point except the early return after a write failure. A request
		// whose flag matched no case also arrives here, and its response is still empty.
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
		// This method resends the file already stored under file_name in the send temp directory.
		// Unlike the S flow, it reads no data field, writes nothing and ignores sr_flag, so it
		// depends on a file left at that path by an earlier request.
		RequestAck response = new RequestAck();
		String resultCode = null;

		log.info("Send Process....");
		// The start entry is written before the path is resolved. A rejected file name therefore
		// leaves a SEND entry followed by an LNK_E004 RESULT entry.
		batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), new String[] { fileRequest.getFile_name() }, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), null, "", DateUtils.today17());
		try {
			// resolveSendTempFile runs inside the try, so a name that resolves outside the temp
			// directory ends in the generic handler below.
			resultCode = batchAdaptor.sendfileSync(fileRequest, resolveSendTempFile(batchAdaptor.getSendTempFilePath(), fileRequest.getFile_name()).toString());
			response.setCms_result_cd(resultCode);
			response.setCms_result_msg(BatchNetworkAdaptor.resCodeMessage.get(resultCode));
			// The mapping is the same as in the send flow: 000 becomes LNK_0000, and any other
			// code becomes LNK_E008 with the CMS code and its text appended.
			if (resultCode.equals("000")) {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_0000.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_0000.getMessage());
				response.setLnk_result_dt(DateUtils.today17());
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), null, "", DateUtils.today17());
			} else {
				response.setLnk_interface_id(fileRequest.getLnk_interface_id());
				response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
				response.setLnk_result_cd(CommonResultCode.LNK_E008.getCode());
				response.setLnk_result_msg(CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode));
				response.setLnk_result_dt(DateUtils.today17());
				batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E008.getCode(), CommonResultCode.LNK_E008.getMessage() + ",CMS : " + resultCode + "," + BatchNetworkAdaptor.resCodeMessage.get(resultCode), null, "", DateUtils.today17());
			}
		} catch (E001Exception | E002Exception | E003Exception | E004Exception | E005Exception | E006Exception | E007Exception | E008Exception e) {
			// No break is needed in these handlers, because each one leaves the try statement and
			// continues to the shared logging and return.
			response.setLnk_interface_id(fileRequest.getLnk_interface_id());
			response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
			response.setLnk_result_cd(e.getResultCode().getCode());
			response.setLnk_result_msg(e.getResultCode().getMessage() + ",throw : " + e.getMessage());
			response.setLnk_result_dt(DateUtils.today17());
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", e.getResultCode().getCode(), e.getResultCode().getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
			log.error("processing Error , ", e);
		} catch (Exception e) {
			// Any exception that is not one of the eight types above is reported as LNK_E004 with
			// its message appended.
			response.setLnk_interface_id(fileRequest.getLnk_interface_id());
			response.setLnk_transaction_id(fileRequest.getLnk_transaction_id());
			response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
			response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
			response.setLnk_result_dt(DateUtils.today17());
			batchAdaptor.getService().logging(bean.getAdaptorName(), fileRequest.getLnk_interface_id(), fileRequest.getLnk_transaction_id(), fileRequest.getLnk_pattern(), fileRequest.getLnk_src_org(), fileRequest.getLnk_trg_org(), null, "RESULT", CommonResultCode.LNK_E004.getCode(), CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage(), null, "", DateUtils.today17());
			log.error("processing Error , ", e);
		}
		// Unlike requestSync, this method has no early return, so every outcome that does not
		// throw reaches this log line.
		log.info("RequestAck : " + response);
		return response;
	}

	/**
	 * Joins fileName onto baseDir and throws IllegalArgumentException when the joined path, made
	 * absolute and stripped of . and .. segments, no longer lies under baseDir. Path.startsWith
	 * compares whole name elements, not string prefixes. With baseDir /data/send, the name a.txt
	 * gives /data/send/a.txt and passes, ../a.txt normalises to /data/a.txt and fails, and a
	 * sibling directory such as /data/sendX would not match either.
	 */
	private static Path resolveSendTempFile(String baseDir, String fileName) {
		// Both sides are made absolute and normalised so the comparison still holds when baseDir
		// is relative or contains . or .. segments.
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path path = Paths.get(baseDir, fileName);
		if (!path.toAbsolutePath().normalize().startsWith(base)) {
			throw new IllegalArgumentException("Invalid file name : " + fileName);
		}
		// The joined path is returned as built, not in its normalised absolute form. A relative
		// baseDir therefore yields a relative path, which file operations resolve against the
		// working directory.
		return path;
	}
}
