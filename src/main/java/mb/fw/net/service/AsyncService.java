/*
 * Forwards a message received from a peer to a business system, either by HTTP POST in httpCall or
 * through a NetworkAdaptorCallback in jmsCall, retrying a bounded number of times. A non-empty
 * response is Base64-decoded and written back on the originating channel by writeResponse. Each
 * stage writes a log row through ProductLoggingService: CALL before the first attempt, CALL_RESULT
 * with the business result or LNK_E104 on failure, and SEND with the write outcome. Everything
 * runs on the caller's thread: retries sleep and writeResponse waits for the write, so these
 * methods block until the reply is sent or dropped.
 */
package mb.fw.net.service;

import com.google.gson.Gson;
import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.nio.charset.Charset;

import mb.fw.net.common.NetworkAdaptorCallback;
import mb.fw.net.common.NetworkExtractor;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.message.CallRequest;
import mb.fw.net.common.message.CallResponse;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.common.util.HttpUtils;
import mb.fw.net.model.HttpCallResponse;
import mb.fw.net.model.RestRequest;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.product.logging.ProductLoggingService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 기관(peer)에서 수신한 전문을 업무 시스템으로 전달(HTTP / JMS)하고, 업무 시스템의 응답 전문을 수신 채널로 회신한다.
 * 전문은 Base64 로 주고 받는다.
 */
@Service
public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);

    // 업무 시스템 HTTP 호출 타임아웃(초)
    int clientTimeOutSec = 30;

    /**
     * A single Gson instance is reused for every request and response conversion; Gson instances
     * are thread-safe.
     */
    Gson gson = new Gson();

    /**
     * call-base-path 로 수신 전문을 POST(RestRequest)하고 HttpCallResponse.responsedata 를 채널로 회신한다.
     * 실패시 callRetry 회 callRetrySleepms 간격으로 재시도한다.
     */
    public void httpCall(ChannelMessage channelMessage, String refTransactionId, String refInterfaceId, String interfaceId,
                         String transactionId, String recvMsg, ProductLoggingService service, AdaptorConfigBean bean,
                         String srcOrg, String trgOrg, int callRetry, String callBasePath, int callRetrySleepms,
                         NetworkExtractor extractor, boolean hexMode, String groupId, String pattern) {
        RestRequest restRequest = new RestRequest()
                .lnkAdaptor(bean.getAdaptorName())
                .lnkInterfaceId(interfaceId)
                .lnkTransactionId(transactionId)
                .lnkPattern(pattern)
                .lnkSrcOrg(srcOrg)
                .lnkTrgOrg(trgOrg)
                .lnkData(recvMsg);
        String jsonString = gson.toJson(restRequest);
        // The CALL row records the outgoing message once, before any attempt, regardless of how
        // many retries follow.
        service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL",
                CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), recvMsg,
                refInterfaceId, refTransactionId, groupId, DateUtils.today17());

        String responseJson = null;
        String errorMsg = null;
        // With callRetry at 0 or below, the loop never runs, responseJson stays null, and the call
        // is logged as LNK_E104 with "throw : null".
        for (int tryCount = 1; tryCount <= callRetry; tryCount++) {
            try {
                // Any return leaves the loop, so a null returned by callService is handled below
                // as a failure without retrying.
                responseJson = HttpUtils.callService(callBasePath, jsonString, clientTimeOutSec);
                break;
            } catch (Exception e) {
                errorMsg = e.getMessage();
                log.warn("HTTP Call 실패 [" + tryCount + "/" + callRetry + "] ==> " + callBasePath + " : " + errorMsg);
                // No sleep follows the last attempt. For example, callRetry 3 with 1000 ms sleeps
                // after attempts 1 and 2 only, adding at most 2000 ms.
                sleep(tryCount < callRetry ? callRetrySleepms : 0);
            }
        }
        if (responseJson == null) {
            service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL_RESULT",
                    CommonResultCode.LNK_E104.getCode(), CommonResultCode.LNK_E104.getMessage() + ",throw : " + errorMsg, null,
                    refInterfaceId, refTransactionId, groupId, DateUtils.today17());
            return;
        }

        HttpCallResponse response;
        try {
            // Unparseable JSON is logged as LNK_E104 and nothing is written back to the channel.
            response = gson.fromJson(responseJson, HttpCallResponse.class);
        } catch (Exception e) {
            log.error("Response Message Convert Fail.. ", e);
            service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL_RESULT",
                    CommonResultCode.LNK_E104.getCode(), CommonResultCode.LNK_E104.getMessage() + ",throw : " + e.getMessage(), null,
                    refInterfaceId, refTransactionId, groupId, DateUtils.today17());
            return;
        }
        // The CALL_RESULT row stores the business system's own result code, message and response
        // data.
        service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL_RESULT",
                response.getLnkResultCd(), response.getLnkResultMsg(), response.getResponsedata(),
                refInterfaceId, refTransactionId, groupId, DateUtils.today17());

        // The reply is sent whatever lnkResultCd says; only an empty responsedata stops it, inside
        // writeResponse.
        writeResponse(channelMessage, response.getResponsedata(), interfaceId, transactionId, service, bean, srcOrg, trgOrg,
                extractor, hexMode, groupId, pattern);
    }

    /**
     * NetworkAdaptorCallback(callback 큐) 으로 수신 전문을 전달하고 CallResponse.data 를 채널로 회신한다.
     * 실패시 callRetry 회 callRetrySleepms 간격으로 재시도한다.
     */
    public void jmsCall(ChannelMessage channelMessage, String refTransactionId, String refInterfaceId, String interfaceId,
                        String transactionId, String recvMsg, ProductLoggingService service, AdaptorConfigBean bean,
                        String srcOrg, String trgOrg, int callRetry, String callBasePath,
                        NetworkAdaptorCallback networkAdaptorCallback, int callRetrySleepms, NetworkExtractor extractor,
                        boolean hexMode, String groupId, String pattern) {
        CallRequest callRequest = new CallRequest();
        callRequest.setLnk_interface_id(interfaceId);
        callRequest.setLnk_transaction_id(transactionId);
        callRequest.setLnk_pattern(pattern);
        callRequest.setLnk_src_org(srcOrg);
        callRequest.setLnk_trg_org(trgOrg);
        callRequest.setData(recvMsg);
        service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL",
                CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), recvMsg,
                refInterfaceId, refTransactionId, groupId, DateUtils.today17());

        CallResponse callResponse = null;
        String errorMsg = null;
        for (int tryCount = 1; tryCount <= callRetry; tryCount++) {
            try {
                // A null return leaves the loop like a success, but it is then logged as LNK_E104
                // below.
                callResponse = networkAdaptorCallback.request(callRequest);
                break;
            } catch (Exception e) {
                errorMsg = e.getMessage();
                log.warn("JMS Call 실패 [" + tryCount + "/" + callRetry + "] : " + errorMsg);
                // Same retry timing as httpCall: no sleep follows the final attempt.
                sleep(tryCount < callRetry ? callRetrySleepms : 0);
            }
        }
        if (callResponse == null) {
            service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL_RESULT",
                    CommonResultCode.LNK_E104.getCode(), CommonResultCode.LNK_E104.getMessage() + ",throw : " + errorMsg, null,
                    refInterfaceId, refTransactionId, groupId, DateUtils.today17());
            return;
        }
        service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "CALL_RESULT",
                callResponse.getLnk_result_cd(), callResponse.getLnk_result_msg(), callResponse.getData(),
                refInterfaceId, refTransactionId, groupId, DateUtils.today17());

        // As in httpCall, the reply is sent regardless of lnk_result_cd.
        writeResponse(channelMessage, callResponse.getData(), interfaceId, transactionId, service, bean, srcOrg, trgOrg,
                extractor, hexMode, groupId, pattern);
    }

    /**
     * 업무 시스템의 응답(Base64)을 수신 채널로 회신한다.
     */
    void writeResponse(ChannelMessage channelMessage, String responseData, String interfaceId, String transactionId,
                       ProductLoggingService service, AdaptorConfigBean bean, String srcOrg, String trgOrg,
                       NetworkExtractor extractor, boolean hexMode, String groupId, String pattern) {
        // Null or empty data is not written; the SEND row is logged with LNK_E005 and with no ref
        // ids.
        if (StringUtils.isEmpty(responseData)) {
            log.info("업무 응답 데이터 없음 회신하지 않음 ==> " + transactionId);
            service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "SEND",
                    CommonResultCode.LNK_E005.getCode(), CommonResultCode.LNK_E005.getMessage(), null,
                    null, null, groupId, DateUtils.today17());
            return;
        }
        ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(responseData);
        // writeAndFlush takes ownership of writeBuf, so a separate copy is made first. This lets
        // the extractor and the pretty printer still read the bytes after the write.
        ByteBuf logBuf = Unpooled.copiedBuffer(writeBuf);
        // The message id and work code from the outgoing message are stored as the ref transaction
        // and ref interface ids of the SEND row.
        String refTransactionId = extractor.extractMessageId(logBuf);
        String refInterfaceId = extractor.extractWorkCode(logBuf);
        Channel channel = channelMessage.getChannel();
        CommonResultCode resultCode;
        // A closed or missing channel is logged as LNK_E001 and nothing is written.
        if (channel == null || !channel.isActive()) {
            resultCode = CommonResultCode.LNK_E001;
        } else {
            // awaitUninterruptibly blocks until the write completes, so this must run off the
            // channel's event loop; Netty rejects a wait on it.
            ChannelFuture f = channel.writeAndFlush(writeBuf).awaitUninterruptibly();
            resultCode = f.isSuccess() ? CommonResultCode.LNK_0000 : CommonResultCode.LNK_E002;
            ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, pattern,
                    f.isSuccess() ? "SEND_MESSAGE S" : "SEND_MESSAGE F", hexMode, Charset.forName("euc-kr"));
        }
        // The row stores the Base64 string as received, not the decoded bytes.
        service.logging(bean.getAdaptorName(), interfaceId, transactionId, pattern, srcOrg, trgOrg, null, "SEND",
                resultCode.getCode(), resultCode.getMessage(), responseData,
                refInterfaceId, refTransactionId, groupId, DateUtils.today17());
    }

    private void sleep(int ms) {
        // Zero or a negative value returns at once; the retry loops pass 0 after the final
        // attempt.
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the retry loop goes on to the next attempt.
            log.warn("InterruptedException ", e);
        }
    }
}
