/*
 * Starts the logging profile on a random port with an in-memory H2 database. Posts log maps with
 * basic auth to /mci/logging/logsave and reads the stored MCI_HISTORY_LOG rows back through
 * JdbcTemplate.
 */
package mb.fw.net.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The logging provider stores MCI_HISTORY_LOG rows; REST security's defaultuser branch (no users configured).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.config.import=classpath:product.properties",
        "spring.profiles.active=logging",
        "spring.datasource.url=jdbc:h2:mem:logtest"})
class ProductLoggingRestControllerTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void logsaveStoresARow() {
        // The keys are the JSON field names the endpoint binds; the numeric fileNo must come back
        // from FILE_NO as the integer 3.
        Map<String, Object> log = Map.of("interfaceId", "IF_LOG", "transactionId", "T9", "adaptor", "A1", "direction", "SEND",
                "resultCd", "0000", "msgData", "aGVsbG8=", "fileNo", 3);
        assertEquals(HttpStatus.OK, rest.withBasicAuth("admin", "adminpass").postForEntity("/mci/logging/logsave", log, Void.class).getStatusCode());
        // queryForMap fails unless exactly one row matches, so this also checks that T9 was stored
        // once.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM MCI_HISTORY_LOG WHERE TRANSACTION_ID = ?", "T9");
        assertEquals("IF_LOG", row.get("INTERFACE_ID"));
        assertEquals("SEND", row.get("DIRECTION"));
        assertEquals(3, row.get("FILE_NO"));
    }

    @Test
    void defaultUserWhenNoUsersConfigured() {
        // A body with only transactionId still gets 200 for the default user.
        assertEquals(HttpStatus.OK, rest.withBasicAuth("defaultuser", "adminpass")
                .postForEntity("/mci/logging/logsave", Map.of("transactionId", "T10"), Void.class).getStatusCode());
    }
}
