/*
 * Exposes an HTTP JSON front end at /tcp/delimiter that turns REST calls into delimiter-framed TCP
 * traffic through the injected adaptor. Each of the three message endpoints follows one path: it
 * optionally appends the configured hex delimiter to the Base64 payload, decodes it, and pulls a
 * message id and work code out of the bytes with the extractor. It then writes a SEND audit
 * record, hands the request to the adaptor, writes a SEND_RESULT record and builds a response
 * object. The adaptor's TCP mode picks the exchange style: ASync mode parks on a per-message deque
 * kept in the adaptor's caches, while Sync mode blocks on adaptor.request. Exceptions raised from
 * the adaptor call onward are caught and returned as LNK_E004 responses instead of propagating.
 */
package mb.fw.net.tcpdelimiter.controller;

import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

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
import mb.fw.net.common.util.MTUtil;
import mb.fw.net.common.util.TransactionIdGenerator;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.tcpdelimiter.TcpdelimiterExtractor;
import mb.fw.net.tcpdelimiter.TcpdelimiterNetworkAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only when network.adaptor.tcp-message.delimiter.enabled is present and not false;
 * with matchIfMissing false, an absent property leaves this controller and all its endpoints out
 * of the context.
 */
@CrossOrigin
@RestController 
@RequestMapping("/tcp/delimiter")
@Component
@ConditionalOnProperty(name = "network.adaptor.tcp-message.delimiter.enabled", matchIfMissing = false)
@Tag(name = "TCP/IP")
public class TcpdelimiterRestController implements NetworkAdaptorAPI {
	private static final Logger log = LoggerFactory.getLogger(TcpdelimiterRestController.class);
	
	/**
	 * The adaptor qualified as "adaptor"; every endpoint reads the delimiter setting, TCP mode,
	 * caches, audit service, group id and alias from it on each call.
	 */
	@Autowired
	@Qualifier("adaptor")
	TcpdelimiterNetworkAdaptor adaptor;
	
	/**
	 * Supplies only the adaptor name written as the first field of every audit record.
	 */
	@Autowired
    AdaptorConfigBean bean;
	
	/**
	 * Parses decoded outgoing or incoming bytes into the message id and work code used as
	 * reference keys in audit records and, in ASync mode, as the cache key.
	 */
	@Autowired
    TcpdelimiterExtractor extractor;
	
	
	/**
	 * Delegates straight to adaptor.stop(), with no response body and no audit record.
	 */
	@PostMapping(path = "/stop")
	public void adaptorStop() {
		adaptor.stop();
	}
	
	/**
	 * 비동기 송신
     * 대상 시스템으로 송신 한후 송신 결과를 응답받는다
	 * 
	 * @param request
	 * @return TCPRequestAck
	 */
	@SuppressWarnings("deprecation")
	@Override
	@PostMapping(path = "/send", produces= MediaType.APPLICATION_JSON_VALUE, consumes= MediaType.APPLICATION_JSON_VALUE)
	@Operation(summary="비동기 송신/결과", description="대상 시스템으로 송신 한후 송신 결과를 응답받는다. (비동기 통신방식 전용)")
	public TCPRequestAck send(@RequestBody TCPRequest request) {
    	log.info("tcpDelimiter SendMessageRequest in {} ", request);
    	// An empty delimiter setting leaves the payload untouched; otherwise the delimiter bytes
    	// are appended, and the request's data is replaced in place with the re-encoded Base64, so
    	// everything after this block sees the delimited payload.
    	if( adaptor.getAddLastHexDelimiter().length() > 0) {
    		ByteBuf beforeWriteBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
    		byte[] addLastBytes =  MTUtil.hexToByteArray(adaptor.getAddLastHexDelimiter());
    		try {
    			// Capacity is exact: a 10-byte payload and a 2-byte delimiter give a 12-byte
    			// buffer, which is then read back whole into the array before encoding.
    			ByteBuf bb = Unpooled.buffer(beforeWriteBuf.readableBytes()+addLastBytes.length);	
    			bb.writeBytes(beforeWriteBuf);
    			bb.writeBytes(addLastBytes);		
    			byte[] bytes = new byte[bb.readableBytes()];
    			bb.readBytes(bytes);
    			String base64Str = ByteBufUtils.base64Encoder.encodeToString(bytes);		        		        
    	    	request.setData(base64Str);
    		}
			catch(Exception e) {
				log.error("addLastHexDelimiter error",e);
				// Rethrown as is. Nothing in the try declares a checked exception, so the
				// precise-rethrow rule lets send keep its signature. The failure leaves the
				// endpoint before any audit record is written.
				throw e;
			}
		}
    	
    	TCPRequestAck response = null;
    	//logging
    	ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
		
    	// An empty payload yields null reference ids instead of calling the extractor, so the SEND
    	// record is still written.
    	String refTransactionId = writeBuf.isReadable() ? extractor.extractMessageId(writeBuf) : null;
    	String refInterfaceId = writeBuf.isReadable() ? extractor.extractWorkCode(writeBuf) : null;
		// The SEND record is written before the adaptor call, with LNK_0001 and the full Base64
		// payload; the SEND_RESULT record that follows carries null data.
		adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
				TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", 
				CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(),
				refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
		
    	CommonResultCode resultCode = null;
    	try {
    		// Whatever code the adaptor returns, success or not, is copied into the ack; only an
    		// exception switches to the catch block.
    		resultCode = adaptor.send(request);
    		//logging
    		adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
    				TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
					resultCode.getCode(), resultCode.getMessage(), null,
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
        	String resultMsg = resultCode.getMessage();     	
    		response = new TCPRequestAck();
    		response.setLnk_interface_id(request.getLnk_interface_id());
	    	response.setLnk_result_cd(resultCode.getCode());
	    	response.setLnk_result_dt(DateUtils.today17());
	    	response.setLnk_result_msg(resultMsg);  
	    	response.setLnk_transaction_id(request.getLnk_transaction_id());
	    	response.setLnk_alias(adaptor.getAlias());
	    	log.info("ResponseAck : "+response);
    	}
		catch (Exception e) {
    		//logging
			log.error("error ",e);
			// The audit row keeps a result code already obtained from the adaptor, for example
			// when the later logging call throws. The returned ack always carries LNK_E004 with
			// the exception message appended.
			CommonResultCode failCode = resultCode != null ? resultCode : CommonResultCode.LNK_E004;
			adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
					TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
					failCode.getCode(), failCode.getMessage()+",throw : "+e.getMessage(), null, 
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
    		response = new TCPRequestAck();
    		response.setLnk_interface_id(request.getLnk_interface_id());
	    	response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
	    	response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : "+e.getMessage());
	    	response.setLnk_result_dt(DateUtils.today17());
	    	response.setLnk_transaction_id(request.getLnk_transaction_id());
	    	response.setLnk_alias(adaptor.getAlias());
	    	log.info("ResponseAck : "+response);
	    }
    	return response;
    }
	
	/**
	 * 동기 요청/응답
	 * 동기 요청/응답 기능을 제공하며 , TCP/IP 연결상의 비동기일경우라도 호출을 하면 동기로 응답을 받는 기능이 동작
	 * 
	 * @param request
	 * @return TCPResponse
	 */
	@SuppressWarnings("resource")
	@Override
    @PostMapping(path = "/request", produces= MediaType.APPLICATION_JSON_VALUE, consumes= MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary="동기 요청/응답", description="동기 요청/응답 기능을 제공하며 , TCP/IP 연결상의 비동기일경우라도 호출을 하면 동기로 응답을 받는 기능이 동작")
	public TCPResponse request(@RequestBody TCPRequest request) {
		log.info("tcpLength SendMessageRequest in {} ", request);
    	// Same delimiter append as in send, done before the mode check so both modes work on the
    	// delimited payload.
    	if( adaptor.getAddLastHexDelimiter().length() > 0) {
    		ByteBuf beforeWriteBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
    		byte[] addLastBytes =  MTUtil.hexToByteArray(adaptor.getAddLastHexDelimiter());
    		try {
    			ByteBuf bb = Unpooled.buffer(beforeWriteBuf.readableBytes()+addLastBytes.length);	
    			bb.writeBytes(beforeWriteBuf);
    			bb.writeBytes(addLastBytes);		
    			byte[] bytes = new byte[bb.readableBytes()];
    			bb.readBytes(bytes);
    			String base64Str = ByteBufUtils.base64Encoder.encodeToString(bytes);		        		        
    	    	request.setData(base64Str);
    		}
			catch(Exception e) {
				log.error("addLastHexDelimiter error",e);
				throw e;
			}
		}
		// Decoded after the append, so the reference ids come from the bytes actually handed to
		// the adaptor.
		ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());		
		// In ASync mode the send and the reply are separate events, so this thread waits on a
		// deque keyed by the outgoing message id.
		if( adaptor.getTcpMode() == TCPMode.ASync ) {
			//logging
	    	String refTransactionId = extractor.extractMessageId(writeBuf);
	    	String refInterfaceId = extractor.extractWorkCode(writeBuf);
			adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
					TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", 
					CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(),
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
			
			TCPResponse response = null;
			CommonResultCode resultCode = null;
	    	try {
	    		// A fresh deque per call is stored under the extracted message id, and the
	    		// caller's transaction id is stored under the same key. Both are in place before
	    		// adaptor.send. The poll below waits on this same deque object, so whatever is
	    		// added to it under that key after the send is what the caller receives.
	    		LinkedBlockingDeque<ChannelMessage> deq = new LinkedBlockingDeque<>();
    			adaptor.getRequestUsageLRUCache().put(refTransactionId,deq);
		    	adaptor.getTransactionIdLRUCache().put(refTransactionId, request.getLnk_transaction_id());
	    		resultCode = adaptor.send(request);
	    		//logging
				adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
						TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
						resultCode.getCode(), resultCode.getMessage(), null,
						refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		String base64InboundData = null;
	    		// Only LNK_0000 from send leads to waiting; any other code returns at once after
	    		// both cache entries are cleared.
	    		if( resultCode == CommonResultCode.LNK_0000 ) {		    			         
		    		// Blocks for up to getRequestWaitTimeOutSec seconds, and poll returns null on
		    		// timeout. Both cache entries are removed right after, whether or not a
		    		// message came, which frees the key for later calls.
		    		ChannelMessage cm = deq.poll(adaptor.getRequestWaitTimeOutSec(), TimeUnit.SECONDS);
		    		adaptor.getRequestUsageLRUCache().remove(refTransactionId);
		    		adaptor.getTransactionIdLRUCache().remove(refTransactionId);
		    		// A reply with a buffer is answered with the interface and transaction ids
		    		// taken from the ChannelMessage, not from the request, and adds a
		    		// RECEIVE_RESULT audit row carrying the Base64 reply.
		    		if( cm != null && cm.getBytebuf() != null ) {
		    			base64InboundData = ByteBufUtils.base64EncodeByteBuff(cm.getBytebuf());	 
			        	String resultMsg = resultCode.getMessage();
			    		response = new TCPResponse();
			    		response.setLnk_interface_id(cm.getInterfaceId());
				    	response.setLnk_result_cd(resultCode.getCode());
				    	response.setLnk_result_dt(DateUtils.today17());
				    	response.setLnk_result_msg(resultMsg);
				    	response.setLnk_transaction_id(cm.getTransactionId());
				    	response.setData(base64InboundData);
				    	response.setLnk_alias(adaptor.getAlias());
				    	log.info("ResponseAck : "+response);
				    	
			    		//logging						
						adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
								TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "RECEIVE_RESULT", 
								CommonResultCode.LNK_0000.getCode(), CommonResultCode.LNK_0000.getMessage(), base64InboundData,
								refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
				    	return response;
		    		}
		    		else {
		    			// A timeout or a message without a buffer becomes LNK_E003, echoes the
		    			// request's own ids and writes no RECEIVE_RESULT record.
		    			resultCode = CommonResultCode.LNK_E003;
			        	String resultMsg = resultCode.getMessage();			        	
			    		response = new TCPResponse();
			    		response.setLnk_interface_id(request.getLnk_interface_id());
				    	response.setLnk_result_cd(resultCode.getCode());
				    	response.setLnk_result_dt(DateUtils.today17());
				    	response.setLnk_result_msg(resultMsg);
				    	response.setLnk_transaction_id(request.getLnk_transaction_id());
				    	response.setLnk_alias(adaptor.getAlias());
				    	log.info("ResponseAck : "+response);
				    	return response;
		    		}
	    		}
		    	else {
    				adaptor.getRequestUsageLRUCache().remove(refTransactionId);
    				adaptor.getTransactionIdLRUCache().remove(refTransactionId);
		        	String resultMsg = resultCode.getMessage();			        	
		    		response = new TCPResponse();
		    		response.setLnk_interface_id(request.getLnk_interface_id());
			    	response.setLnk_result_cd(resultCode.getCode());
			    	response.setLnk_result_dt(DateUtils.today17());
			    	response.setLnk_result_msg(resultMsg);
			    	response.setLnk_transaction_id(request.getLnk_transaction_id());
			    	response.setLnk_alias(adaptor.getAlias());
			    	log.info("ResponseAck : "+response);
			    	return response;
		    	}	    		
	    	}
			catch (Exception e) {
	    		//logging
				log.error("error ",e);
				// resultCode is set as soon as send returns, so an exception during polling or
				// reply logging logs send's code while the response still reports LNK_E004. An
				// InterruptedException from poll also lands here.
				CommonResultCode failCode = resultCode != null ? resultCode : CommonResultCode.LNK_E004;
				adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
						TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
						failCode.getCode(), failCode.getMessage()+",throw : "+e.getMessage(), null, 
						refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		response = new TCPResponse();
	    		response.setLnk_interface_id(request.getLnk_interface_id());
		    	response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
		    	response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : "+e.getMessage());
		    	response.setLnk_result_dt(DateUtils.today17());
		    	response.setLnk_transaction_id(request.getLnk_transaction_id());
		    	response.setLnk_alias(adaptor.getAlias());
		    	log.info("ResponseAck : "+response);
		    	return response;			    	
		    }	    		
			
		}
		else if( adaptor.getTcpMode() == TCPMode.Sync ) {
			//logging
	    	String refTransactionId = extractor.extractMessageId(writeBuf);
	    	String refInterfaceId = extractor.extractWorkCode(writeBuf);
			adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
					TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", 
					CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(),
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());

			TCPResponse response = null;
			CommonResultCode resultCode = null;
	    	try {
	    		ChannelMessage channelMessage = adaptor.request(request);
	    		//logging
	    		resultCode = channelMessage.getResultCode();
	    		adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
	    				TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
					resultCode.getCode(), resultCode.getMessage(), null,
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		String data = null;
	    		if( resultCode == CommonResultCode.LNK_0000 ) {
	    			// The reply buffer is printed with the adaptor's hex-mode flag and the euc-kr
	    			// charset before being Base64-encoded into the response data; the response
	    			// carries the request's ids.
	    			ByteBuf recvBuf = channelMessage.getBytebuf();				
			    	refTransactionId = extractor.extractMessageId(recvBuf);
			    	refInterfaceId = extractor.extractWorkCode(recvBuf);
					//read log
					ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, TCPPattern.DELIMITER.getCode(), "RECV_MESSAGE",
				    		adaptor.isHexMode(), Charset.forName("euc-kr"));
					data = ByteBufUtils.base64EncodeByteBuff(recvBuf);
					log.info("수신받은 메시지 : "+ data);
		        	String resultMsg = resultCode.getMessage();			    		
		    		response = new TCPResponse();
		    		response.setLnk_interface_id(request.getLnk_interface_id());
			    	response.setLnk_result_cd(resultCode.getCode());
			    	response.setLnk_result_dt(DateUtils.today17());
			    	response.setLnk_result_msg(resultMsg);
			    	response.setLnk_transaction_id(request.getLnk_transaction_id());
			    	response.setData(data);
			    	response.setLnk_alias(adaptor.getAlias());
			    	log.info("ResponseAck : "+response);
			    	return response;
	    		}
		    	else {
		        	String resultMsg = resultCode.getMessage();			        	
		    		response = new TCPResponse();
		    		response.setLnk_interface_id(request.getLnk_interface_id());
			    	response.setLnk_result_cd(resultCode.getCode());
			    	response.setLnk_result_dt(DateUtils.today17());
			    	response.setLnk_result_msg(resultMsg);
			    	response.setLnk_transaction_id(request.getLnk_transaction_id());
			    	response.setLnk_alias(adaptor.getAlias());
			    	log.info("ResponseAck : "+response);
			    	return response;
		    	}	    		
	    	}
			catch (Exception e) {
	    		//logging
				log.error("error ",e);
				CommonResultCode failCode = resultCode != null ? resultCode : CommonResultCode.LNK_E004;
				adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
						TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
						failCode.getCode(), failCode.getMessage()+",throw : "+e.getMessage(), null, 
						refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		response = new TCPResponse();
	    		response.setLnk_interface_id(request.getLnk_interface_id());
		    	response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
		    	response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : "+e.getMessage());
		    	response.setLnk_result_dt(DateUtils.today17());
		    	response.setLnk_transaction_id(request.getLnk_transaction_id());
		    	response.setLnk_alias(adaptor.getAlias());
		    	log.info("ResponseAck : "+response);
		    	return response;			    	
		    }	 
	    	
		}
		// Reached only when the TCP mode is neither ASync nor Sync; nothing is sent or logged, and
		// the body is null.
		return null;
	}
    
	/**
	 * 원격지 선택 동기 요청/응답
	 * 동기방식하고 동일하며 지정한 원격지의 IP와 PORT로 통신하는점이 다르다. (동기 통신방식 전용)
	 * 
	 * @param request
	 * @return TCPResponse
	 */
	@SuppressWarnings("resource")
	@Override
    @PostMapping(path = "/remoteRequest", produces= MediaType.APPLICATION_JSON_VALUE, consumes= MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary="원격지 선택 동기 요청/응답", description="동기방식하고 동일하며 지정한 원격지의 IP와 PORT로 통신하는점이 다르다. (동기 통신방식 전용)")
	public TCPResponse remoteRequest(@RequestBody TCPRemoteRequest request) {
		log.info("tcpLength SendMessageRequest in {} ", request);
    	// The delimiter is appended before the mode check, so it is applied even to requests that
    	// ASync mode then rejects.
    	if( adaptor.getAddLastHexDelimiter().length() > 0) {
    		ByteBuf beforeWriteBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
    		byte[] addLastBytes =  MTUtil.hexToByteArray(adaptor.getAddLastHexDelimiter());
    		try {
    			ByteBuf bb = Unpooled.buffer(beforeWriteBuf.readableBytes()+addLastBytes.length);	
    			bb.writeBytes(beforeWriteBuf);
    			bb.writeBytes(addLastBytes);		
    			byte[] bytes = new byte[bb.readableBytes()];
    			bb.readBytes(bytes);
    			String base64Str = ByteBufUtils.base64Encoder.encodeToString(bytes);		        		        
    	    	request.setData(base64Str);
    		}
			catch(Exception e) {
				log.error("addLastHexDelimiter error",e);
				throw e;
			}
		}
		// Remote targeting works only in Sync mode: ASync mode answers LNK_E106 immediately,
		// without sending anything or writing an audit record.
		if( adaptor.getTcpMode() == TCPMode.ASync ) {
			TCPResponse response = null;
	    	String resultMsg = CommonResultCode.LNK_E106.getMessage();			        	
    		response = new TCPResponse();
    		response.setLnk_interface_id(request.getLnk_interface_id());
	    	response.setLnk_result_cd(CommonResultCode.LNK_E106.getCode());
	    	response.setLnk_result_msg(resultMsg);
	    	response.setLnk_result_dt(DateUtils.today17());
	    	response.setLnk_transaction_id(request.getLnk_transaction_id());
	    	response.setLnk_alias(adaptor.getAlias());
	    	log.info("ResponseAck : "+response);
	    	return response;
		}
		ByteBuf writeBuf = ByteBufUtils.base64DecodeByteBuff(request.getData());
		if( adaptor.getTcpMode() == TCPMode.Sync ) {
			//logging
	    	String refTransactionId = extractor.extractMessageId(writeBuf);
	    	String refInterfaceId = extractor.extractWorkCode(writeBuf);
			adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
					TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND", 
					CommonResultCode.LNK_0001.getCode(), CommonResultCode.LNK_0001.getMessage(), request.getData(),
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());

			TCPResponse response = null;
			CommonResultCode resultCode = null;
	    	try {
	    		// The TCPRemoteRequest itself is passed to adaptor.request, and the rest mirrors
	    		// the Sync branch of request.
	    		ChannelMessage channelMessage = adaptor.request(request);
	    		//logging
	    		resultCode = channelMessage.getResultCode();
	    		adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
	    				TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
					resultCode.getCode(), resultCode.getMessage(), null,
					refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		String data = null;
	    		if( resultCode == CommonResultCode.LNK_0000 ) {
	    			ByteBuf recvBuf = channelMessage.getBytebuf();
	    			// Here the ids re-extracted from the reply are used. The work code selects the
	    			// property interface-id.<workCode>; for example, work code A1 reads
	    			// interface-id.A1. Spring's Environment returns null when that property is
	    			// absent.
	    			refTransactionId = extractor.extractMessageId(recvBuf);
			    	refInterfaceId = extractor.extractWorkCode(recvBuf);
					//read log
					ByteBufUtils.printPretty(TransferType.INBOUND, recvBuf, TCPPattern.DELIMITER.getCode(), "RECV_MESSAGE",
				    		adaptor.isHexMode(), Charset.forName("euc-kr"));
					String interfaceId = adaptor.env.getProperty("interface-id."+refInterfaceId);
					String msgCreDt = DateUtils.today17();
					// A new transaction id is generated from that interface id and a fresh
					// timestamp, and both replace the request's ids in the success response.
					String transactionId = TransactionIdGenerator.generate(interfaceId, "N", msgCreDt);
					data = ByteBufUtils.base64EncodeByteBuff(recvBuf);
					log.info("수신받은 메시지 : "+ data);
		        	String resultMsg = resultCode.getMessage();			    		
		    		response = new TCPResponse();
		    		response.setLnk_interface_id(interfaceId);
			    	response.setLnk_result_cd(resultCode.getCode());
			    	response.setLnk_result_dt(DateUtils.today17());
			    	response.setLnk_result_msg(resultMsg);
			    	response.setLnk_transaction_id(transactionId);
			    	response.setData(data);
			    	response.setLnk_alias(adaptor.getAlias());
			    	log.info("ResponseAck : "+response);
			    	return response;
	    		}
		    	else {
		        	// A non-success code from the adaptor is returned with the request's ids and
		        	// no data.
		        	String resultMsg = resultCode.getMessage();			        	
		    		response = new TCPResponse();
		    		response.setLnk_interface_id(request.getLnk_interface_id());
			    	response.setLnk_result_cd(resultCode.getCode());
			    	response.setLnk_result_dt(DateUtils.today17());
			    	response.setLnk_result_msg(resultMsg);
			    	response.setLnk_transaction_id(request.getLnk_transaction_id());
			    	response.setLnk_alias(adaptor.getAlias());
			    	log.info("ResponseAck : "+response);
			    	return response;
		    	}	    		
	    	}
			catch (Exception e) {
	    		//logging
				log.error("error ",e);
				// As in request, the audit row may keep the adaptor's code while the response
				// reports LNK_E004. An exception from the property lookup or from id generation
				// also ends up here.
				CommonResultCode failCode = resultCode != null ? resultCode : CommonResultCode.LNK_E004;
				adaptor.getService().logging(bean.getAdaptorName(), request.getLnk_interface_id(), request.getLnk_transaction_id(), 
						TCPPattern.DELIMITER.getCode(), request.getLnk_src_org(), request.getLnk_trg_org(), null, "SEND_RESULT", 
						failCode.getCode(), failCode.getMessage()+",throw : "+e.getMessage(), null, 
						refInterfaceId, refTransactionId, adaptor.getGroupId(), DateUtils.today17());
	    		response = new TCPResponse();
	    		response.setLnk_interface_id(request.getLnk_interface_id());
		    	response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
		    	response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : "+e.getMessage());
		    	response.setLnk_result_dt(DateUtils.today17());
		    	response.setLnk_transaction_id(request.getLnk_transaction_id());
		    	response.setLnk_alias(adaptor.getAlias());
		    	log.info("ResponseAck : "+response);
		    	return response;	    			    	
		    }	 
	    	
		}
		// ASync mode returned above, so this is reached only for a mode other than ASync or Sync,
		// and it yields a null body.
		return null;
	}

	/**
	 * The setters replace the injected collaborators. The endpoints read these fields on every
	 * call, so a swap takes effect for later requests.
	 */
	public void setAdaptor(final TcpdelimiterNetworkAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	public void setBean(final AdaptorConfigBean bean) {
		this.bean = bean;
	}

	public void setExtractor(final TcpdelimiterExtractor extractor) {
		this.extractor = extractor;
	}
   
   
}
