package mb.fw.net.product.logging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import mb.fw.net.common.util.StringUtils;
import mb.fw.net.model.MciHistoryLog;
import mb.fw.net.product.entity.MciHistoryLogEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * <p>제품 로깅을 위한 Service Class입니다.</p>
 *
 */

public class ProductLoggingService {

    /**
     * Logging Service Logger.
     */
    private static final Logger log = LoggerFactory.getLogger(ProductLoggingService.class);

    /**
     * <p>로깅 작업을 수행할 Thread 개수.</p>
     */
    int loggingTaskCount;

    /**
     * <p>로깅 타입.<br>
     * NONE :  로깅하지 않음.<br>
     * HTTP : 로그만 남김.<br>
     * JMS : JMS를 이용하여 전송.</p>
     */
    String loggingType = "NONE";

    /**
     * <p>로깅 저장 위치.
     */
    String loggingBasePath;

    /**
     * <p>로깅 Retry 횟수.
     */
    int loggingRetry = 3;

    /**
     * <p>Retry간 Sleep 시간.
     */
    int loggingRetrySleepms = 300;

    // logging connection info
    /**
     * <p>제품로깅 지원을 위한 JMS Template
     */
    JmsTemplate jmsTemplate;

    /**
     * <p>로깅 작업을 수행할 ExecutorService 객체.
     */
    ConcurrentTaskExecutor loggingTaskExecutor;

    /**
     * <p>로깅을 위해 생성될 로깅데이터 Buffer BlockingQueue.<br>
     */
    LinkedBlockingDeque<MciHistoryLog> loggingQueue = new LinkedBlockingDeque<>(30000);

    /**
     * <p>로깅 Task Executor 종료를 위한 Poison Instance.<br>
     */
    MciHistoryLog LOGGING_POISON_INSTANCE = new MciHistoryLog();

    /**
     * <p>로깅 Task Executor 종료 여부.
     */
    boolean isExit = false;

    /**
     * <p>로깅서비스를 위한 로깅데이터를 큐에 저장하는 메소드.
     */
    public void send(MciHistoryLog logData) {
        // logging 필수값 미존재
        if (StringUtils.isEmpty(logData.getInterfaceId())
                || StringUtils.isEmpty(logData.getTransactionId())
                || StringUtils.isEmpty(logData.getDirection())
                || StringUtils.isEmpty(logData.getAdaptor())) {

            // A missing required field is only logged here. The record is still queued by the next
            // line.
            log.info("필수입력값 존재하지 않음 로그 발송 불가 ==> " + logData);
        }
        // offer does not block. Once the deque holds 30000 records, offer returns false and this
        // record is not queued. A null logData fails earlier, at getInterfaceId.
        loggingQueue.offer(logData);
    }

    /**
     * <p>로깅서비스를 위한 로깅데이터를 큐에 저장하기 위해 내부 로깅데이터 객체 생성에 필요한 파라미터를 받는 메소드.<br>
     * Logging Model의 설명 참고.</p>
     */
    public void logging(String adaptorName, String interfaceId, String transactionId, String lnkPattern,
                        String srcOrg, String tgtOrg, String[] fileNames, String direction, String resultCd,
                        String resultMsg, String msgData, String refInterfaceId, String refTransactionId,
                        String groupId, String resultDt) {

        MciHistoryLog logData = new MciHistoryLog();
        logData.setInterfaceId(interfaceId);
        logData.setTransactionId(transactionId);
        logData.setPattern(lnkPattern);
        logData.setSrcOrg(srcOrg);
        logData.setTrgOrg(tgtOrg);
        // If fileNames is null or empty, fileName is left unset on the record.
        if (fileNames != null && fileNames.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String fileName : fileNames) {
                sb.append(fileName).append(",");
            }
            // Removes the trailing comma. For example, {"a.txt", "b.txt"} builds "a.txt,b.txt,",
            // which becomes "a.txt,b.txt". A null element is appended as "null".
            sb.deleteCharAt(sb.lastIndexOf(","));
            logData.setFileName(sb.toString());
        }
        logData.setDirection(direction);
        logData.setAdaptor(adaptorName);
        logData.setResultCd(resultCd);
        logData.setResultMsg(resultMsg);
        logData.setResultDt(resultDt);
        logData.setMsgData(msgData);
        logData.refInterfaceId(refInterfaceId);
        logData.refTransactionId(refTransactionId);
        logData.setGroupId(groupId);
        send(logData);
    }

    /**
     * <p>로깅서비스를 위한 로깅데이터를 큐에 저장하기 위해 내부 로깅데이터 객체 생성에 필요한 파라미터를 받는 메소드.<br>
     * refInterfaceId, refTransactionId 가 없는 메시지에 대한 Overload Method<br>
     * Logging Model의 설명 참고.</p>
     */
    public void logging(String adaptorName, String interfaceId, String transactionId, String lnkPattern,
                        String srcOrg, String tgtOrg, String[] fileNames, String direction, String resultCd,
                        String resultMsg, String msgData, String groupId, String resultDt) {
        // Same as the full overload, but with refInterfaceId and refTransactionId passed as null.
        logging(
                adaptorName,
                interfaceId, transactionId, lnkPattern,
                srcOrg, tgtOrg, fileNames, direction, resultCd, resultMsg, msgData, null, null, groupId, resultDt
        );
    }

    /**
     * <p>로깅작업을 수행하기 위한 Executor 시작 메소드.<br>
     * loggingTaskExecutor에서 실제 로깅 작업을 수행.</p>
     */
    public void start() {
        // loggingTaskCount must be set to at least 1 before start. newFixedThreadPool throws
        // IllegalArgumentException for 0 or a negative count.
        loggingTaskExecutor = new ConcurrentTaskExecutor(Executors.newFixedThreadPool(loggingTaskCount));

        // Only this one task is submitted, so a single thread takes records from the queue
        // whatever the pool size is.
        loggingTaskExecutor.execute(
                () -> {
                    log.info("ProductLoggingProcess Task Executor Start");
                    MciHistoryLog logData = null;

                    // isExit is checked only between takes. A thread blocked in take wakes only
                    // when an element arrives, which is why stop also enqueues the poison
                    // instance.
                    while (!isExit) {
                        try {
                            logData = loggingQueue.take();
                            log.info("ProductLoggingService TAKE : " + logData);

                            // This is an identity comparison. Only the exact
                            // LOGGING_POISON_INSTANCE object ends the loop, and any other
                            // MciHistoryLog is processed normally.
                            if (logData == LOGGING_POISON_INSTANCE) {
                                log.info("ProductLoggingProcess Task Executor Shutdown");
                                return;
                            }
                        } catch (InterruptedException e) {
                            log.error(e.getMessage());
                        }

                        // Matching is exact and case-sensitive. HTTP only writes the record to the
                        // log. Any value other than NONE, HTTP or JMS matches no case, and the
                        // record is not sent.
                        switch (loggingType) {
                            case "NONE": // do nothing
                                break;
                            case "HTTP": // do http send
                                log.info("ProductLoggingService HTTP SEND : " + logData);
                                break;
                            case "JMS": // do jms send
                                log.info("ProductLoggingService JMS SEND : " + logData);
                                // convert MciHistoryLog to MciHistoryLogEntity
                                MciHistoryLogEntity mciHistoryLogEntity = new MciHistoryLogEntity(
                                        logData.getInterfaceId(),
                                        logData.getTransactionId(),
                                        logData.getAdaptor(),
                                        logData.getPattern(),
                                        logData.getSrcOrg(),
                                        logData.getTrgOrg(),
                                        logData.getResultCd(),
                                        logData.getResultMsg(),
                                        logData.getResultDt(),
                                        logData.getRefInterfaceId(),
                                        logData.getRefTransactionId(),
                                        logData.getDirection(),
                                        logData.getMsgData(),
                                        logData.getFileName(),
                                        0,
                                        logData.getGroupId()
                                );
                                // jmsTemplate must be set whenever loggingType is JMS. The entity
                                // is converted by the template's message converter and sent to the
                                // destination "MCI.LOGGING". A failed send is tried loggingRetry more
                                // times, loggingRetrySleepms apart; after that the record is dropped.
                                for (int retry = 0; ; retry++) {
                                    try {
                                        jmsTemplate.convertAndSend("MCI.LOGGING", mciHistoryLogEntity);
                                        break;
                                    } catch (RuntimeException e) {
                                        if (retry >= loggingRetry) {
                                            log.error("ProductLoggingService JMS SEND FAIL : " + logData, e);
                                            break;
                                        }
                                        try {
                                            Thread.sleep(loggingRetrySleepms);
                                        } catch (InterruptedException ie) {
                                            log.error(ie.getMessage());
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
        );
    }

    /**
     * <p>로깅작업을 수행하기 위한 Executor 종료 메소드.</p>
     */
    public void stop() {
        // The flag is set first. offerFirst then puts the poison at the head so it is taken before
        // any pending records, and records still queued behind it are not sent.
        isExit = true;
        loggingQueue.offerFirst(LOGGING_POISON_INSTANCE);
        if (loggingTaskExecutor != null) {
            ((ExecutorService) loggingTaskExecutor.getConcurrentExecutor()).shutdown();
        }
    }

    /**
     * <p>loggingTaskCount Setter</p>
     *
     * @param theLoggingTaskCount the loggingTaskCount setter
     */
    public void setLoggingTaskCount(final int theLoggingTaskCount) {
        loggingTaskCount = theLoggingTaskCount;
    }

    /**
     * <p>loggingType Setter</p>
     *
     * @param theLoggingType the loggingType setter
     */
    public void setLoggingType(final String theLoggingType) {
        loggingType = theLoggingType;
    }

    /**
     * <p>loggingBasePath Setter</p>
     *
     * @param theLoggingBasePath the loggingBasePath setter
     */
    public void setLoggingBasePath(final String theLoggingBasePath) {
        loggingBasePath = theLoggingBasePath;
    }

    /**
     * <p>loggingRetry Setter</p>
     *
     * @param theLoggingRetry the loggingRetry setter
     */
    public void setLoggingRetry(final int theLoggingRetry) {
        loggingRetry = theLoggingRetry;
    }

    /**
     * <p>loggingRetrySleepms Setter</p>
     *
     * @param theLoggingRetrySleepms the loggingRetrySleepms setter
     */
    public void setLoggingRetrySleepms(final int theLoggingRetrySleepms) {
        loggingRetrySleepms = theLoggingRetrySleepms;
    }

    /**
     * <p>jmsTemplate Setter</p>
     *
     * @param theJmsTemplate the jmsTemplate setter
     */
    public void setJmsTemplate(final JmsTemplate theJmsTemplate) {
        jmsTemplate = theJmsTemplate;
    }

    /**
     * <p>jmsTemplate Getter</p>
     *
     * @return the jmsTemplate getter
     */
    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    /**
     * <p>loggingTaskCount Getter</p>
     *
     * @return the loggingTaskCount getter
     */
    public int getLoggingTaskCount() {
        return loggingTaskCount;
    }

    /**
     * <p>loggingType Getter</p>
     *
     * @return the loggingType getter
     */
    public String getLoggingType() {
        return loggingType;
    }

    /**
     * <p>loggingBasePath Getter</p>
     *
     * @return the loggingBasePath getter
     */
    public String getLoggingBasePath() {
        return loggingBasePath;
    }

    /**
     * <p>loggingRetry Getter</p>
     *
     * @return the loggingRetry getter
     */
    public int getLoggingRetry() {
        return loggingRetry;
    }

    /**
     * <p>loggingRetrySleepms Getter</p>
     *
     * @return the loggingRetrySleepms getter
     */
    public int getLoggingRetrySleepms() {
        return loggingRetrySleepms;
    }
}
