/*
 * Exposes HTTP endpoints that take JSON requests carrying base64 fixed-length message data and
 * send them through the fixed-length TCP adaptor, then answer with an ack or response object that
 * holds a result code. Each send path first writes a SEND entry and then a SEND_RESULT entry
 * through the adaptor's logging service. Both entries are tagged with the message id and work code
 * that the extractor reads from the payload. send only reports the outcome of the write. request
 * either waits for the reply on a queue registered in the adaptor's caches (ASync mode) or gets
 * the reply back directly from adaptor.request (Sync mode). remoteRequest accepts only Sync mode.
 * Any exception becomes an LNK_E004 reply that carries the exception message.
 */
package mb.fw.net.fixedlength.controller;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.netty.buffer.ByteBuf;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import mb.fw.net.common.NetworkAdaptorAPI;
import mb.fw.net.common.et.TCPMode;
import mb.fw.net.common.et.TCPPattern;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.message.TCPRemoteRequest;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.common.util.TransactionIdGenerator;
import mb.fw.net.fixedlength.FixedLengthExtractor;
import mb.fw.net.fixedlength.FixedLengthNetworkAdaptor;
import mb.fw.net.product.et.CommonResultCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller for the fixed-length TCP adaptor.
 */
@CrossOrigin
@RestController
@RequestMapping("/tcp/fixedlength")
@ConditionalOnProperty(name = "network.adaptor.tcp-message.fixed-length.enabled", matchIfMissing = false)
@Component
@Tag(name = "TCP/IP")
@Slf4j
public class FixedLengthRestController implements NetworkAdaptorAPI {

  /** The adaptor. */
  @Autowired
  @Qualifier("adaptor")
  FixedLengthNetworkAdaptor adaptor;

  /**
   * Supplies the adaptor name, which is the first field of every log entry written here.
   */
  @Autowired
  AdaptorConfigBean bean;

  /**
   * Reads the message id and work code out of a fixed-length buffer. These become the reference
   * ids in log entries, and in ASync mode the message id is also the key for the reply caches.
   */
  @Autowired
  FixedLengthExtractor extractor;

  /**
   * Endpoint that only delegates to adaptor.stop and returns no body.
   */
  @PostMapping(path = "/stop")
  public void adaptorStop() {
    adaptor.stop();
  }

  /**
   * 대상 시스템으로 메시지를 전송하고 전송결과를 응답으로 받는다.
   *
   * @param request TCP 전송요청관련 VO
   * @return the tCP request ack
   */
  @Override
  @PostMapping(path = "/send", produces = "application/json", consumes = "application/json")
  @Operation(summary = "비동기 송신/결과", description = "대상 시스템으로 송신 한후 송신 결과를 응답받는다. (비동기 통신방식 전용)")
  public TCPRequestAck send(@RequestBody TCPRequest request) {
    log.info("tcpDelimiter SendMessageRequest in {} ", request);
    // Decodes the base64 payload into a ByteBuf so the extractor can read reference ids before
    // anything is sent.
    var writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
    // The isReadable guard matters for empty payloads: when the decoded buffer has no bytes, both
    // reference ids stay null and the extractor is never called on an empty buffer.
    var refTransactionId = writeBuf.isReadable() ? extractor.extractMessageId(writeBuf) : null;
    var refInterfaceId = writeBuf.isReadable() ? extractor.extractWorkCode(writeBuf) : null;
    // The SEND entry is written before the send with status LNK_0001 and the request's base64
    // data. This leaves a record even if adaptor.send throws.
    adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(), refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
    CommonResultCode resultCode = null;
    try {
      // A non-success code from adaptor.send does not throw. It goes through this normal path and
      // is returned to the caller as the ack's result code.
      resultCode = adaptor.send(request);
      adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage(), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
      String resultMsg = resultCode.getMessage();
      var response = new TCPRequestAck();
      response.setLnk_interface_id(request.getLnk_interface_id());
      response.setLnk_result_cd(resultCode.getCode());
      response.setLnk_result_dt(DateUtils.today17());
      response.setLnk_result_msg(resultMsg);
      response.setLnk_transaction_id(request.getLnk_transaction_id());
      response.setLnk_alias(adaptor.getAlias());
      log.info("ResponseAck : " + response);
      return response;
    } catch (Exception e) {
      log.error("error ", e);
      // the send itself may have failed before a result code was set
      if (resultCode == null) {
        // Exceptions thrown after send returned keep the real send code for the log entry below.
        // The ack built after it reports LNK_E004 in every case.
        resultCode = CommonResultCode.LNK_E004;
      }
      // The log message appends ",throw : " plus the exception message, so a null message shows up
      // as the text "null".
      adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage() + ",throw : " + (e.getMessage()), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
      var response = new TCPRequestAck();
      response.setLnk_interface_id(request.getLnk_interface_id());
      response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
      response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
      response.setLnk_result_dt(DateUtils.today17());
      response.setLnk_transaction_id(request.getLnk_transaction_id());
      response.setLnk_alias(adaptor.getAlias());
      log.info("ResponseAck : " + response);
      return response;
    }
  }

  /**
   * 대상 시스템으로 메시지를 전송하고 응답을 받는다.
   *
   * @param request TCP 전송요청관련 VO
   * @return the tCP response
   */
  @Override
  @PostMapping(path = "/request", produces = "application/json", consumes = "application/json")
  @Operation(summary = "원격지 선택 동기 요청/응답", description = "동기방식하고 동일하며 지정한 원격지의 IP와 PORT로 통신하는점이 다르다. (동기 통신방식 전용)")
  public TCPResponse request(@RequestBody TCPRequest request) {
    log.info("fixedlength SendMessageRequest in {} ", request);
    String base64InboundData = null;
    var writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
    // The reply strategy is chosen by the adaptor's mode. A mode that is neither ASync nor Sync
    // skips both branches and ends at the null return.
    if (adaptor.getTcpMode() == TCPMode.ASync) {
      // Unlike send, there is no readability check here, so the extractor is called even on an
      // empty decoded buffer.
      var refTransactionId = extractor.extractMessageId(writeBuf);
      var refInterfaceId = extractor.extractWorkCode(writeBuf);
      adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(), refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
      CommonResultCode resultCode = null;
      try {
        // A fresh deque per call is registered under the outgoing message id before the send. A
        // reply that arrives before the poll below starts therefore still finds a queue to land
        // in.
        LinkedBlockingDeque<ChannelMessage> deq = new LinkedBlockingDeque<>();
        adaptor.getRequestUsageLRUCache().put(refTransactionId, deq);
        // Maps the outgoing message id to the caller's link transaction id, in a second cache
        // keyed the same way as the deque.
        adaptor.getTransactionIdLRUCache().put(refTransactionId, request.getLnk_transaction_id());
        resultCode = adaptor.send(request);
        adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage(), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());

        if (resultCode == CommonResultCode.LNK_0000) {
          // Blocks for at most the adaptor's wait timeout in seconds, for example 30 seconds if
          // the timeout is 30. It returns null if nothing was offered to the deque by then.
          ChannelMessage cm = deq.poll(this.adaptor.getRequestWaitTimeOutSec(), TimeUnit.SECONDS);
          // Both cache entries are removed after the wait, whether or not a reply came. This keeps
          // a late reply for this message id from finding a queue.
          adaptor.getRequestUsageLRUCache().remove(refTransactionId);
          adaptor.getTransactionIdLRUCache().remove(refTransactionId);
          // A timeout (null message) and a message without a buffer are both treated as no reply
          // and end in LNK_E003.
          if (cm != null && cm.getBytebuf() != null) {
            base64InboundData = ByteBufUtils.base64EncodeByteBuff(cm.getBytebuf());
            String resultMsg = resultCode.getMessage();
            var response = new TCPResponse();
            // On success the interface and transaction ids come from the received channel message,
            // not from the request, unlike every other reply in this method.
            response.setLnk_interface_id(cm.getInterfaceId());
            response.setLnk_result_cd(resultCode.getCode());
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_result_msg(resultMsg);
            response.setLnk_transaction_id(cm.getTransactionId());
            response.setData(base64InboundData);
            response.setLnk_alias(adaptor.getAlias());
            log.info("ResponseAck : " + response);
            // A RECEIVE_RESULT entry records the reply's base64 data with LNK_0000. The timeout
            // branch below writes no such entry.
            adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "RECEIVE_RESULT", CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), base64InboundData, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
            return response;
          } else {
            // The send itself succeeded, so the caller learns that the reply was missing through
            // LNK_E003 rather than the send code.
            resultCode = CommonResultCode.LNK_E003;
            String resultMsg = resultCode.getMessage();
            var response = new TCPResponse();
            response.setLnk_interface_id(request.getLnk_interface_id());
            response.setLnk_result_cd(resultCode.getCode());
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_result_msg(resultMsg);
            response.setLnk_transaction_id(request.getLnk_transaction_id());
            response.setLnk_alias(adaptor.getAlias());
            log.info("ResponseAck : " + response);
            return response;
          }
        } else {
          // The send failed, so no reply will be waited for. The entries registered before the
          // send are dropped here.
          adaptor.getRequestUsageLRUCache().remove(refTransactionId);
          adaptor.getTransactionIdLRUCache().remove(refTransactionId);
          String resultMsg = resultCode.getMessage();
          var response = new TCPResponse();
          response.setLnk_interface_id(request.getLnk_interface_id());
          response.setLnk_result_cd(resultCode.getCode());
          response.setLnk_result_dt(DateUtils.today17());
          response.setLnk_result_msg(resultMsg);
          response.setLnk_transaction_id(request.getLnk_transaction_id());
          response.setLnk_alias(adaptor.getAlias());
          log.info("ResponseAck : " + response);
          return response;
        }
      } catch (Exception e) {
        log.error("error ", e);
        // Falls back to LNK_E004 when the exception came before a result code existed, for example
        // from the cache puts or from adaptor.send itself.
        if (resultCode == null) {
          resultCode = CommonResultCode.LNK_E004;
        }
        adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage() + ",throw : " + (e.getMessage()), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
        var response = new TCPResponse();
        response.setLnk_interface_id(request.getLnk_interface_id());
        response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
        response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
        response.setLnk_result_dt(DateUtils.today17());
        response.setLnk_transaction_id(request.getLnk_transaction_id());
        response.setLnk_alias(adaptor.getAlias());
        log.info("ResponseAck : " + response);
        return response;
      }
    } else if (adaptor.getTcpMode() == TCPMode.Sync) {
      var refTransactionId = extractor.extractMessageId(writeBuf);
      var refInterfaceId = extractor.extractWorkCode(writeBuf);
      adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(), refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
      CommonResultCode resultCode = null;
      try {

        // In Sync mode adaptor.request returns one channel message carrying both the result code
        // and the reply buffer, so no cache or deque is involved.
        ChannelMessage channelMessage = adaptor.request(request);
        resultCode = channelMessage.getResultCode();
        adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage(), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
        if (resultCode == CommonResultCode.LNK_0000) {
          var recvBuf = channelMessage.getBytebuf();
          // The reference ids are reassigned from the reply buffer, overwriting the ones read from
          // the outgoing payload.
          refTransactionId = extractor.extractMessageId(recvBuf);
          refInterfaceId = extractor.extractWorkCode(recvBuf);
          // Writes the inbound buffer to the log, shown as hex or as text depending on the
          // adaptor's hex mode, with text decoded as EUC-KR.
          ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, TCPPattern.FIXED_LENGTH.getCode(), "RECV_MESSAGE", adaptor.isHexMode(), Charset.forName("euc-kr"));
          // The reply bytes go back to the caller as base64, the same encoding the request data
          // arrived in.
          base64InboundData = ByteBufUtils.base64EncodeByteBuff(recvBuf);
          log.info("수신받은 메시지 : " + base64InboundData);
          String resultMsg = resultCode.getMessage();
          var response = new TCPResponse();
          // Unlike the ASync path, the Sync reply echoes the request's own interface and
          // transaction ids.
          response.setLnk_interface_id(request.getLnk_interface_id());
          response.setLnk_result_cd(resultCode.getCode());
          response.setLnk_result_dt(DateUtils.today17());
          response.setLnk_result_msg(resultMsg);
          response.setLnk_transaction_id(request.getLnk_transaction_id());
          response.setData(base64InboundData);
          response.setLnk_alias(adaptor.getAlias());
          log.info("ResponseAck : " + response);
          return response;
        } else {
          // A non-success code from the adaptor is passed through as is, and the response has no
          // data.
          String resultMsg = resultCode.getMessage();
          var response = new TCPResponse();
          response.setLnk_interface_id(request.getLnk_interface_id());
          response.setLnk_result_cd(resultCode.getCode());
          response.setLnk_result_dt(DateUtils.today17());
          response.setLnk_result_msg(resultMsg);
          response.setLnk_transaction_id(request.getLnk_transaction_id());
          response.setLnk_alias(adaptor.getAlias());
          log.info("ResponseAck : " + response);
          return response;
        }
      } catch (Exception e) {
        log.error("error ", e);
        // If adaptor.request or getResultCode throws, no code was assigned, so LNK_E004 is logged.
        // If logging or encoding throws later, the real code is logged, but the response always
        // reports LNK_E004.
        if (resultCode == null) {
          resultCode = CommonResultCode.LNK_E004;
        }
        adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage() + ",throw : " + (e.getMessage()), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
        var response = new TCPResponse();
        response.setLnk_interface_id(request.getLnk_interface_id());
        response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
        response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
        response.setLnk_result_dt(DateUtils.today17());
        response.setLnk_transaction_id(request.getLnk_transaction_id());
        response.setLnk_alias(adaptor.getAlias());
        log.info("ResponseAck : " + response);
        return response;
      }
    }
    // Reached only when the adaptor mode is neither ASync nor Sync, so the endpoint returns an
    // empty body.
    return null;
  }

  /**
   * Same Sync request/response flow as request, but for a TCPRemoteRequest passed straight to
   * adaptor.request. It is refused in ASync mode, and on success its reply ids are derived from
   * the received message rather than copied from the request.
   */
  @Override
  @PostMapping(path = "/remoteRequest", produces = "application/json", consumes = "application/json")
  @Operation(summary = "원격지 선택 동기 요청/응답", description = "동기방식하고 동일하며 지정한 원격지의 IP와 PORT로 통신하는점이 다르다. (동기 통신방식 전용)")
  @Tag(name = "TCP/IP")
  public TCPResponse remoteRequest(@RequestBody TCPRemoteRequest request) {
    log.info("fixedlength SendMessageRequest in {} ", request);
    // ASync mode is rejected up front with LNK_E106. Nothing is decoded, sent or logged.
    if (adaptor.getTcpMode() == TCPMode.ASync) {
      var response = new TCPResponse();
      response.setLnk_interface_id(request.getLnk_interface_id());
      response.setLnk_result_cd(CommonResultCode.LNK_E106.getCode());
      response.setLnk_result_msg(CommonResultCode.LNK_E106.getMessage());
      response.setLnk_result_dt(DateUtils.today17());
      response.setLnk_transaction_id(request.getLnk_transaction_id());
      response.setLnk_alias(adaptor.getAlias());
      log.info("ResponseAck : " + response);
      return response;
    } else {
      // The payload is decoded only once ASync mode has been excluded.
      var writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
      if (adaptor.getTcpMode() == TCPMode.Sync) {
        var refTransactionId = extractor.extractMessageId(writeBuf);
        var refInterfaceId = extractor.extractWorkCode(writeBuf);
        adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(), refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
        CommonResultCode resultCode = null;
        try {

          // The whole TCPRemoteRequest is handed to the adaptor, so any extra fields it carries
          // beyond a TCPRequest reach adaptor.request.
          ChannelMessage channelMessage = adaptor.request(request);
          resultCode = channelMessage.getResultCode();
          adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage(), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
          String base64InboundData = null;
          if (resultCode == CommonResultCode.LNK_0000) {
            var recvBuf = channelMessage.getBytebuf();
            // The reply's work code is needed below to look up the interface id for the response.
            refTransactionId = extractor.extractMessageId(recvBuf);
            refInterfaceId = extractor.extractWorkCode(recvBuf);
            ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, TCPPattern.FIXED_LENGTH.getCode(), "RECV_MESSAGE", adaptor.isHexMode(), Charset.forName("euc-kr"));
            // Maps the reply's work code to an interface id through the Spring environment
            // property "interface-id." plus the code. For example, work code W1 reads
            // "interface-id.W1". A missing property gives null.
            String interfaceId = adaptor.env.getProperty("interface-id." + refInterfaceId);
            String msgCreDt = DateUtils.today17();
            // A new transaction id is generated from the looked-up interface id, the flag "N" and
            // the current timestamp. The response carries these new ids instead of the caller's.
            String transactionId = TransactionIdGenerator.generate(interfaceId, "N", msgCreDt);
            base64InboundData = ByteBufUtils.base64EncodeByteBuff(recvBuf);
            log.info("수신받은 메시지 : " + base64InboundData);
            String resultMsg = resultCode.getMessage();
            var response = new TCPResponse();
            response.setLnk_interface_id(interfaceId);
            response.setLnk_result_cd(resultCode.getCode());
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_result_msg(resultMsg);
            response.setLnk_transaction_id(transactionId);
            response.setData(base64InboundData);
            response.setLnk_alias(adaptor.getAlias());
            log.info("ResponseAck : " + response);
            return response;
          } else {
            // Non-success codes keep the caller's ids, since there is no reply message to derive
            // ids from.
            String resultMsg = resultCode.getMessage();
            var response = new TCPResponse();
            response.setLnk_interface_id(request.getLnk_interface_id());
            response.setLnk_result_cd(resultCode.getCode());
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_result_msg(resultMsg);
            response.setLnk_transaction_id(request.getLnk_transaction_id());
            response.setLnk_alias(adaptor.getAlias());
            log.info("ResponseAck : " + response);
            return response;
          }
        } catch (Exception e) {
          log.error("error ", e);
          // Same fallback as request: LNK_E004 is logged only when no result code was obtained
          // before the exception, and the response reports LNK_E004 in every case.
          if (resultCode == null) {
            resultCode = CommonResultCode.LNK_E004;
          }
          adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), TCPPattern.FIXED_LENGTH.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", resultCode.getCode(), resultCode.getMessage() + ",throw : " + (e.getMessage()), null, refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
          var response = new TCPResponse();
          response.setLnk_interface_id(request.getLnk_interface_id());
          response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
          response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage() + ",throw : " + e.getMessage());
          response.setLnk_result_dt(DateUtils.today17());
          response.setLnk_transaction_id(request.getLnk_transaction_id());
          response.setLnk_alias(adaptor.getAlias());
          log.info("ResponseAck : " + response);
          return response;
        }
      }
    }
    // Reached when the mode is neither ASync nor Sync, giving an empty body.
    return null;
  }

  /**
   * Setter that replaces the adaptor used by every endpoint, as an alternative to the qualified
   * field injection.
   */
  public void setAdaptor(final FixedLengthNetworkAdaptor adaptor) {
    this.adaptor = adaptor;
  }

  /**
   * Setter that replaces the config bean that supplies the adaptor name for log entries.
   */
  public void setBean(final AdaptorConfigBean bean) {
    this.bean = bean;
  }

  /**
   * Setter that replaces the extractor used to read reference ids from outgoing and incoming
   * buffers.
   */
  public void setExtractor(final FixedLengthExtractor extractor) {
    this.extractor = extractor;
  }
}
