/*
 * Writes one row into MCI_HISTORY_LOG per call through Spring's JdbcTemplate. The sixteen getters
 * of MciHistoryLogEntity are bound to the sixteen placeholders.
 */
package mb.fw.net.product.repository;

import mb.fw.net.product.entity.MciHistoryLogEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * MCI_HISTORY_LOG 테이블 기록 (schema.sql).
 */
@Repository
public class MciHistoryLogRepository {

    /**
     * The column order here must match the argument order in insertMciHistoryLog, because the
     * values are bound by position.
     */
    static final String INSERT_SQL = "INSERT INTO MCI_HISTORY_LOG (INTERFACE_ID, TRANSACTION_ID, ADAPTOR, PATTERN, SRC_ORG, TRG_ORG, "
            + "RESULT_CD, RESULT_MSG, RESULT_DT, REF_INTERFACE_ID, REF_TRANSACTION_ID, DIRECTION, MSG_DATA, FILE_NAME, FILE_NO, GROUP_ID) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Autowired
    JdbcTemplate jdbcTemplate;

    public int insertMciHistoryLog(MciHistoryLogEntity log) {
        // Returns the update count, which is 1 for a successful single-row insert. A database
        // failure surfaces as Spring's DataAccessException.
        return jdbcTemplate.update(INSERT_SQL, log.getInterfaceId(), log.getTransactionId(), log.getAdaptor(), log.getPattern(),
                log.getSrcOrg(), log.getTrgOrg(), log.getResultCd(), log.getResultMsg(), log.getResultDt(), log.getRefInterfaceId(),
                log.getRefTransactionId(), log.getDirection(), log.getMsgData(), log.getFileName(), log.getFileNo(), log.getGroupId());
    }
}
