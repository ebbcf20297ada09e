/*
 * Exposes POST /mci/logging/logsave, which takes a JSON history log record, writes it to the info
 * log and passes it to the repository's insert method. The controller is registered only when
 * network.adaptor.provider.log.enabled is set to a value other than false; with the key absent, no
 * endpoint exists.
 */
package mb.fw.net.product.controller;

import io.swagger.annotations.ApiOperation;

import mb.fw.net.product.entity.MciHistoryLogEntity;
import mb.fw.net.product.repository.MciHistoryLogRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/mci/logging")
@ConditionalOnProperty(name = "network.adaptor.provider.log.enabled", matchIfMissing = false)
public class ProductLoggingRestController {

    private static final Logger log = LoggerFactory.getLogger(ProductLoggingRestController.class);

    @Autowired
    MciHistoryLogRepository repository;

    @ApiOperation(value = "로그를 기록", notes = "Adaptor에서 발생한 로그를 기록합니다.")
    @PostMapping(path = "/logsave", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void logInsert(@RequestBody MciHistoryLogEntity logData) {

        // Concatenation calls the Lombok-generated toString, so every field, msgData included,
        // goes into the log.
        log.info("rcv data :" + logData);
        repository.insertMciHistoryLog(logData);
    }


}
