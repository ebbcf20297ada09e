/*
 * Exposes a POST endpoint that relays a JSON call request to an outbound URL chosen by interface
 * id and returns the remote reply as an acknowledgement. Each request is logged as CALL IN through
 * the adaptor's logging service. It is then serialized with the shared ObjectMapper, posted with a
 * RestTemplate whose OkHttp client timeout comes from the adaptor, and parsed back into
 * HTTPCallRequestAck. Each of the three stages that can fail returns its own error ack instead of
 * throwing, and every exit logs a CALL OUT record.
 */
package mb.fw.net.call.http.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mb.indigo2.springsupport.AdaptorConfigBean;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.annotation.PostConstruct;

import mb.fw.net.call.http.HttpCallNetworkAdaptor;
import mb.fw.net.call.http.message.HTTPCallRequest;
import mb.fw.net.call.http.message.HTTPCallRequestAck;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.common.util.HttpUtils;
import mb.fw.net.product.et.CommonResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@CrossOrigin
@RestController
@RequestMapping("/mci/httpcall")
@ConditionalOnProperty( name="network.adaptor.call.http.enabled", matchIfMissing=false )
public class HttpCallRestController {

	private final static Logger log = LoggerFactory.getLogger(HttpCallRestController.class);
	
	@Autowired
	Environment env;  // 인터페이스별 call 주소는 환경에 들어 있다. 
	
	@Autowired
	HttpCallNetworkAdaptor adaptor;  // adaptor 정보.
	
	@Autowired
	AdaptorConfigBean bean;
	
	
	
    @Autowired
    ObjectMapper objectMapper;
    
	/**
	 * Created with its default request factory. init replaces that factory once the adaptor's
	 * timeout is known; if building the new one throws, the default stays in use.
	 */
	RestTemplate restTemplate = new RestTemplate();
	

	
	  /**
	   * Runs after injection, so the adaptor is already available. HttpUtils.build receives the
	   * timeout in seconds, which is 30 unless configured.
	   */
	  @PostConstruct
	  private void init() {
		  try {
				OkHttp3ClientHttpRequestFactory crf = new OkHttp3ClientHttpRequestFactory(HttpUtils.build(adaptor.getClientTimeOutSec()));
				this.restTemplate.setRequestFactory(crf);
		  }catch (Exception e) {
			  log.error("init error", e);
		  }
	  }
	
	
	
    
	//---------------------------------------------------------------------------------------------------
	// 기관에서 요청한 건 처리
	//---------------------------------------------------------------------------------------------------
    @ApiOperation(value = "HTTP Call 요청", notes = "HTTP Call 요청 합니다")
	@PostMapping( path = "/request", produces = "application/json", consumes = "application/json")
	public HTTPCallRequestAck requestSync(@RequestBody HTTPCallRequest request) {
		
		// Flow: log CALL IN, look up the target URL, serialize, POST, then parse the reply. Any
		// failing step returns an ack carrying the request's interface and transaction ids, an
		// error code and a today17 timestamp.
		log.info("in Request : {} " , request);
		
		// Reused: holds the outgoing JSON first, then the reply body.
		String jsonString = null;

		// 요청내역 로깅.
		adaptor.getService().logging(
				bean.getAdaptorName(), 
				request.getLnk_interface_id(),
				request.getLnk_transaction_id(),
				request.getLnk_pattern(),
				request.getLnk_src_org(),
				request.getLnk_trg_org(),
				null,
				"CALL IN",
				CommonResultCode.LNK_0001.getCode(),
				CommonResultCode.LNK_0001.getMessage(),
				null,
				"",DateUtils.today17());

		// The target URL comes from an environment key. For example, interface id IF001 reads
		// call.IF001.base-path, and no default is supplied here.
		String basePath = env.getProperty("call."+request.getLnk_interface_id()+".base-path");
		
		// 오브젝트를 문자열로 변환 한다. 
		try {

			// The whole request object, including data and the routing fields, becomes the
			// outgoing body.
			jsonString = objectMapper.writeValueAsString(request);

		}catch (JsonProcessingException e) {
			
			
			
			// 로깅 
			log.error("Call Message Convert Fail.. ", e);
			
			adaptor.getService().logging(
					bean.getAdaptorName(), 
					request.getLnk_interface_id(),
					request.getLnk_transaction_id(),
					request.getLnk_pattern(),
					request.getLnk_src_org(),
					request.getLnk_trg_org(),
					null,
					"CALL OUT",
					CommonResultCode.LNK_E104.getCode(),
					CommonResultCode.LNK_E104.getMessage() + ",throw : " + e.getMessage(),
					null,
					"",DateUtils.today17());
			
			// The ack echoes the request's ids so the caller can match the failure to its
			// transaction.
			HTTPCallRequestAck ack = new HTTPCallRequestAck();
			ack.setLnk_interface_id(request.getLnk_interface_id());
			ack.setLnk_transaction_id(request.getLnk_transaction_id());
			
			ack.setLnk_result_cd(CommonResultCode.LNK_E104.getCode());
			ack.setLnk_result_msg(CommonResultCode.LNK_E104.getMessage() + ",throw : " + e.getMessage());
			ack.setLnk_result_dt(DateUtils.today17());

			return ack; 
		}				


		// 응답을 기다린다. 
		try {
			
			
			// Declares UTF-8 JSON so the receiver treats the pre-serialized String body as JSON.
			HttpHeaders header = new HttpHeaders();
			header.setContentType(MediaType.APPLICATION_JSON_UTF8);

			// exchange throws on transport failures, and with the default error handler also on
			// 4xx/5xx status; all of these land in the catch below.
			ResponseEntity<String> resultJsonEnty = this.restTemplate.exchange(basePath, HttpMethod.POST,
					new HttpEntity<Object>(jsonString, header), String.class);
	
			
			jsonString = resultJsonEnty.getBody();
			
		}catch (Exception e) {
			
			// 로깅 
			log.error("Call Error ==> " +  basePath, e);

			HTTPCallRequestAck ack = new HTTPCallRequestAck();
			ack.setLnk_interface_id(request.getLnk_interface_id());
			ack.setLnk_transaction_id(request.getLnk_transaction_id());
			
			// Transport and status failures are reported to the caller as LNK_E102.
			ack.setLnk_result_cd(CommonResultCode.LNK_E102.getCode());
			ack.setLnk_result_msg(CommonResultCode.LNK_E102.getMessage() + ",throw : " + e.getMessage());
			ack.setLnk_result_dt(DateUtils.today17());

			
			
			adaptor.getService().logging(
					bean.getAdaptorName(), 
					request.getLnk_interface_id(),
					request.getLnk_transaction_id(),
					request.getLnk_pattern(),
					request.getLnk_src_org(),
					request.getLnk_trg_org(),
					null,
					"CALL OUT",
					CommonResultCode.LNK_E104.getCode(),
					CommonResultCode.LNK_E104.getMessage() + ",throw : " + e.getMessage(),
					null,
					"",DateUtils.today17());
			
			return ack; 
		}

		// 응답결과를 바인딩 합니다. 
		HTTPCallRequestAck ack = null;
		try {
			// The remote reply must match HTTPCallRequestAck's JSON shape. Its own result code and
			// message are passed back unchanged.
			ack = this.objectMapper.readValue(jsonString, HTTPCallRequestAck.class);
		} catch (IOException e) {
			
			// 로깅 
			log.error("Response Message Convert Fail.. ", e);

			// A reply that cannot be parsed is replaced by a locally built ack carrying LNK_E102.
			ack = new HTTPCallRequestAck();
			ack.setLnk_interface_id(request.getLnk_interface_id());
			ack.setLnk_transaction_id(request.getLnk_transaction_id());
			
			ack.setLnk_result_cd(CommonResultCode.LNK_E102.getCode());
			ack.setLnk_result_msg(CommonResultCode.LNK_E102.getMessage() + ",throw : " + e.getMessage());
			ack.setLnk_result_dt(DateUtils.today17());

			
			adaptor.getService().logging(
					bean.getAdaptorName(), 
					request.getLnk_interface_id(),
					request.getLnk_transaction_id(),
					request.getLnk_pattern(),
					request.getLnk_src_org(),
					request.getLnk_trg_org(),
					null,
					"CALL OUT",
					CommonResultCode.LNK_E104.getCode(),
					CommonResultCode.LNK_E104.getMessage() + ",throw : " + e.getMessage(),
					null,
					"",DateUtils.today17());
			
			return ack; 
		}
		
		// 응답을 잘 받았다. 
		adaptor.getService().logging(
				bean.getAdaptorName(), 
				request.getLnk_interface_id(),
				request.getLnk_transaction_id(),
				request.getLnk_pattern(),
				request.getLnk_src_org(),
				request.getLnk_trg_org(),
				null,
				"CALL OUT",
				ack.getLnk_result_cd(),
				ack.getLnk_result_msg(),
				null,
				"",DateUtils.today17());
        
		return ack; 
	}
	
	
	
}
