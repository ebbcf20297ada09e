/*
 * Exposes a JSON POST endpoint that passes a TCPRequest to the delimiter adaptor and turns the
 * returned result code into a TCPRequestAck. The controller is registered only when the
 * delimiter-enabled property is true; if the property is missing, it stays out. Success and
 * failure both return an acknowledgement that echoes the request's interface and transaction ids.
 * A failure therefore comes back as an ack carrying an error code, not as an HTTP error.
 */
package mb.fw.net.test.delimiter.controller;

import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.test.delimiter.DelimiterTestAdaptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/tcp/delimiter")
@ConditionalOnProperty(name = "network.simulator.tcp-message.delimiter.enabled", matchIfMissing = false)
public class DelimiterTestRestController {
  private static final Logger log = LoggerFactory.getLogger(DelimiterTestRestController.class);

  /**
   * Selects the adaptor bean named "adaptor" instead of matching by type alone.
   */
  @Autowired
  @Qualifier("adaptor")
  DelimiterTestAdaptor delimiterAdaptor;

  @PostMapping(path = "/send", produces = "application/json", consumes = "application/json")
  public TCPRequestAck send(@RequestBody TCPRequest request) {
    log.info("delimiter SendMessageRequest in {} ",request);
    CommonResultCode resultCode = null;
    try {
      // Any exception thrown here or while building the success ack goes to the catch branch. This
      // includes the null-pointer failure from a null result code.
      resultCode = delimiterAdaptor.send(request);
      String resultMsg = resultCode.getMessage();

      //Response (ACK) Generation
      TCPRequestAck response = new TCPRequestAck();
      response.setLnk_interface_id(request.getLnk_interface_id());
      response.setLnk_result_cd(resultCode.getCode());
      response.setLnk_result_dt(DateUtils.today17()); //현재 날짜, 시간
      response.setLnk_result_msg(resultMsg);
      response.setLnk_transaction_id(request.getLnk_transaction_id());
      log.info("ResponseAck : " + response);
      return response;

    } catch (Exception e){
      log.error("error ",e);

      //Response (ACK) Generation
      TCPRequestAck response = new TCPRequestAck();
      response.setLnk_interface_id(request.getLnk_interface_id());
      // Failures always report LNK_E004. Its message gets the exception's own message appended, so
      // the caller can see the cause.
      response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode()); //Fail
      response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : " + e.getMessage());
      response.setLnk_result_dt(DateUtils.today17()); //현재 날짜, 시간
      response.setLnk_transaction_id(request.getLnk_transaction_id());
      log.info("ResponseAck : " + response);

      return response;
    }
  }
}
