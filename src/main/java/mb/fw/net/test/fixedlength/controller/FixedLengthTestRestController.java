/*
 * Exposes a JSON POST endpoint that hands a TCPRequest to the fixed-length adaptor and turns the
 * adaptor's result code into a TCPRequestAck. Both paths echo the request's interface and
 * transaction IDs into the ack. A thrown exception does not reach the caller: it becomes an
 * LNK_E004 ack that carries the exception message.
 */
package mb.fw.net.test.fixedlength.controller;

import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.util.DateUtils;
import mb.fw.net.product.et.CommonResultCode;
import mb.fw.net.test.fixedlength.FixedlengthTestAdaptor;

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
@RequestMapping("/tcp/length")
@ConditionalOnProperty(name = "network.simulator.tcp-message.fixed-length.enabled", matchIfMissing = false)
public class FixedLengthTestRestController {
    private static final Logger log = LoggerFactory.getLogger(FixedLengthTestRestController.class);

    /**
     * The adaptor bean registered under the name "adaptor" is injected here.
     */
    @Autowired
    @Qualifier("adaptor")
    FixedlengthTestAdaptor fixedlengthAdaptor;

    @PostMapping(
            path = "/send",
            produces = "application/json",
            consumes = "application/json")
    public TCPRequestAck send(@RequestBody TCPRequest request) {
        log.info("tcpLength SendMessageRequest in {} ", request);
        CommonResultCode resultCode = null;
        try {
            // If send returns null, the getMessage call below throws, and that case ends in the
            // E004 branch.
            resultCode = fixedlengthAdaptor.send(request);
            String resultMsg = resultCode.getMessage();
            TCPRequestAck response = new TCPRequestAck();
            response.setLnk_interface_id(request.getLnk_interface_id());
            response.setLnk_result_cd(resultCode.getCode());
            // The result time is taken when the ack is built, not when the request arrived.
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_result_msg(resultMsg);
            response.setLnk_transaction_id(request.getLnk_transaction_id()); // request 동일
            log.info("ResponseAck : " + response);
            return response;

        } catch (Exception e) {
            // Any failure, including a null result code, is logged and reported to the caller as a
            // normal response with code E004.
            log.error("error ",e);
            TCPRequestAck response = new TCPRequestAck();
            response.setLnk_interface_id(request.getLnk_interface_id());
            response.setLnk_result_cd(CommonResultCode.LNK_E004.getCode());
            // For example, an exception message "timeout" yields the E004 message followed by
            // ",throw : timeout".
            response.setLnk_result_msg(CommonResultCode.LNK_E004.getMessage()+",throw : "+e.getMessage());
            response.setLnk_result_dt(DateUtils.today17());
            response.setLnk_transaction_id(request.getLnk_transaction_id()); // request 동일
            log.info("ResponseAck : " + response);
            return response;
        }
    }





}
