/*
 * Client for CMS file exchange with the center. Each public call opens its own connection with a
 * new one-thread event loop and a queue that BatchInitializer fills with inbound frames. write
 * sends one message and waits for it; read takes one message from the queue with a timeout and
 * checks its message id. sendfileSync and recvfileSync run work start, file info, data blocks with
 * missing-sequence confirmation, file completion and work end. fileInquiry and fileCancel use a
 * single request/response through exchange. start must run first to begin logging and create
 * folders, and stop only stops logging.
 */
package mb.fw.net.kftc.file.cms;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.constant.AdaptorPropPrefix;
import mb.fw.net.common.encryption.KFTCEncryption;
import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.exceptions.E001Exception;
import mb.fw.net.common.exceptions.E002Exception;
import mb.fw.net.common.exceptions.E003Exception;
import mb.fw.net.common.exceptions.E004Exception;
import mb.fw.net.common.exceptions.E005Exception;
import mb.fw.net.common.exceptions.E006Exception;
import mb.fw.net.common.exceptions.E007Exception;
import mb.fw.net.common.exceptions.E008Exception;
import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.common.util.ByteBufUtils;
import mb.fw.net.common.util.NetworkAdaptorInitializer;
import mb.fw.net.kftc.file.batch.BatchHandler;
import mb.fw.net.kftc.file.batch.BatchInitializer;
import mb.fw.net.kftc.file.cms.message.Request;
import mb.fw.net.kftc.file.cmsserver.CMSServerHandler;
import mb.fw.net.kftc.file.cmsserver.CMSServerMessage;
import mb.fw.net.product.logging.ProductLoggingService;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.jms.core.JmsTemplate;

/**
 * CMS(자금관리서비스) 파일 송수신 클라이언트. 요청마다 센터에 새로 연결해 업무개시 - 파일 송신/수신 - 업무종료 를 수행한다.
 * 전문은 센터와 같이 CMSServerMessage 로 만들고 CMSExtractor 로 읽는다. 송수신구분은 센터 기준(송신 요청은 R, 수신 요청은 S).
 */
@ConfigurationProperties(prefix = AdaptorPropPrefix.CMS_ADAPTOR_PREFIX, ignoreUnknownFields = true)
public class CMSNetworkAdaptor implements NetworkAdaptor {
	private static final Logger log = LoggerFactory.getLogger(CMSNetworkAdaptor.class);

	/*
	 * 결과코드 메시지 (센터와 같은 코드표)
	 */
	public static Map<String, String> resCodeMessage = CMSServerHandler.resCodeMessage;
	/**
	 * These are references to the same map objects as in CMSServerHandler, so client and center
	 * read one code table.
	 */
	public static Map<String, String> fileInquiryMessage = CMSServerHandler.fileInquiryMessage;
	public static Map<String, String> fileCancelMessage = CMSServerHandler.fileCancelMessage;

	/*
	 * 블록당 시퀀스 수, 데이터 시작 위치
	 */
	static final int FINAL_SEQ = 100;
	/**
	 * Used to derive the data bytes per packet: with dataframe 4096, dataframe + 4 - 43 = 4057
	 * bytes.
	 */
	static final int DATA_INDEX = 43;

	boolean enabled;
	String remoteHost;
	int remotePort;
	/**
	 * connect() multiplies this by 1000 for CONNECT_TIMEOUT_MILLIS.
	 */
	int connectTimeoutSec = 30;
	// 센터 응답 대기 시간
	int requestWaitTimeOutSec = 60;
	// 전문 크기 (길이부 제외, 최대 4096)
	int dataframe = 4096;
	// 수신 중 끊겼을 때 이어받기 재시도 횟수
	int messageResendCount = 3;
	String sendTempFilePath;
	String recvTempFilePath;
	String recvFilePath;
	boolean hexMode = false;

	// 로깅 variables
	int loggingTaskCount = 3;
	String loggingBasePath;
	String loggingType = "NONE";
	@Autowired(required = false)
	JmsTemplate jmsTemplate;
	/**
	 * start() initializes this through NetworkAdaptorInitializer.loggingStart, and stop() stops
	 * it.
	 */
	ProductLoggingService service = new ProductLoggingService();

	@Override
	public void start() throws Exception {
		// 로그 서비스 스타트
		NetworkAdaptorInitializer.loggingStart(service, loggingBasePath, loggingTaskCount, loggingType, jmsTemplate);
		// 송수신 폴더 준비
		for (String dir : new String[] { sendTempFilePath, recvTempFilePath, recvFilePath }) {
			// A null path is skipped, so an unset folder is never created.
			if (dir != null) {
				Files.createDirectories(Paths.get(dir));
			}
		}
		log.info("CMS Adaptor Ready ==> {} : {}", remoteHost, remotePort);
	}

	@Override
	public void stop() {
		service.stop();
	}

	/**
	 * 파일 송신(동기). 센터 기준 수신(R) 업무로 개시하여 file 을 100 시퀀스 블록 단위로 보내고 블록마다 결번을 확인한다.
	 * @return 센터 응답코드 ("000" 정상)
	 */
	public String sendfileSync(Request request, String file) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		Path sendFile = Paths.get(file);
		String orgCode = request.getOrg_code();
		// The center receives in this exchange, so the SR code is R from the center's point of
		// view.
		String srCode = "R";
		long fileSize;
		try {
			// A missing file is treated as size 0, so both a missing file and an empty file end in
			// E005 before any connection is made.
			fileSize = Files.exists(sendFile) ? Files.size(sendFile) : 0;
		} catch (IOException e) {
			throw new E006Exception("File Read Error : " + e.getMessage());
		}
		if (fileSize == 0) {
			throw new E005Exception("send file is not exist or empty : " + file);
		}
		String fileName = sendFile.getFileName().toString();

		// read() and the poll loop in recvfileSync treat BatchHandler.CLOSED taken from this queue
		// as a closed connection.
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		// The event loop belongs to this call only and is shut down by close() in the finally
		// block.
		EventLoopGroup group = new NioEventLoopGroup(1);
		Channel channel = null;
		try {
			channel = connect(group, queue);

			// 업무개시
			String resCode = workStart(channel, queue, request, srCode);
			// A non-"000" code is returned to the caller instead of thrown; the finally block
			// still closes the connection.
			if (!resCode.equals("000")) {
				return resCode;
			}

			// 파일정보 송신 0630 -> 0640
			write(channel, CMSServerMessage.fileInfoRecvRequest(orgCode, srCode, fileName, dataframe, fileSize), "0630", "fileInfoRecvRequest");
			ByteBuf res = read(channel, queue, "0640");
			resCode = CMSExtractor.extractResponseCode(res);
			if (!resCode.equals("000")) {
				return resCode;
			}
			// The smaller of the two frame sizes is used. For example, 4096 here and 2048 from the
			// center gives 2048 and a packet of 2048 + 4 - 43 = 2009 bytes.
			int exchangedDataframe = Math.min(dataframe, CMSExtractor.extractFileInfo_dataframe(res));
			// This is the number of bytes the center already has for a resumed transfer. Packets
			// within it are skipped but still counted in seq, so block and sequence numbers match
			// a full send.
			long alRecvSize = CMSExtractor.extractFileInfo_filesize(res);
			int dataPacketSize = exchangedDataframe + 4 - DATA_INDEX;
			log.info("exchanged Dataframe : {} , data packetSize : {} , already received : {}", exchangedDataframe, dataPacketSize, alRecvSize);

			// 데이터 송신 0320, 블록마다 결번확인 0620 -> 0300, 결번은 0310 으로 재송신
			try (RandomAccessFile raf = new RandomAccessFile(sendFile.toFile(), "r")) {
				long offset = 0;
				int block = 1;
				// Each pass of this loop sends one block of up to FINAL_SEQ packets and ends when
				// the center reports no missing packets.
				while (offset < fileSize) {
					int seq = 0;
					while (seq < FINAL_SEQ && offset < fileSize) {
						seq++;
						byte[] data = readPacket(raf, offset, dataPacketSize);
						offset += data.length;
						// A packet is sent only if its end offset passes alRecvSize. With
						// 4057-byte packets and alRecvSize 8114, packets 1 and 2 (ends 4057 and
						// 8114) are skipped and packet 3 (end 12171) is sent.
						if (alRecvSize < offset) {
							// A null msgId makes write() skip pretty-printing for each data
							// packet.
							write(channel, CMSServerMessage.dataSend(orgCode, srCode, fileName, data, block, seq), null, null);
						}
					}
					int missCount;
					// The 0620 confirmation is repeated as long as the center reports missing
					// packets, and each round resends only the sequences marked '0'.
					do {
						write(channel, CMSServerMessage.missDataConfirmRequest(orgCode, srCode, fileName, block, seq), "0620", "missDataConfirmRequest");
						res = read(channel, queue, "0300");
						missCount = ByteBufExtractor.getStringToInt(res, 39, 3);
						if (missCount > 0) {
							// The bitmap is trimmed, so the loop is bounded by its actual length.
							// Character i-1 is '0' for a missing sequence i.
							String missCheckData = ByteBufExtractor.getStringTrim(res, 42, FINAL_SEQ);
							for (int i = 1; i <= missCheckData.length(); i++) {
								if (missCheckData.charAt(i - 1) == '0') {
									// This is the same start offset as in the send loop. For
									// example, block 2, seq 5 and 4057-byte packets give (1*100 +
									// 4) * 4057 = 421928.
									long missOffset = ((long) (block - 1) * FINAL_SEQ + (i - 1)) * dataPacketSize;
									write(channel, CMSServerMessage.missDataSend(orgCode, srCode, fileName, readPacket(raf, missOffset, dataPacketSize), block, i), "0310", "missDataSend");
								}
							}
						}
					} while (missCount > 0);
					// The next block starts only after a confirmation with zero missing packets,
					// and seq restarts from 0 for it.
					block++;
				}
			} catch (IOException e) {
				throw new E006Exception("File Read Error : " + e.getMessage());
			}

			// 파일 전송완료 0600/003 -> 0610
			write(channel, CMSServerMessage.fileSendCompleteRequest(orgCode, srCode, fileName, "", "", now(), false), "0600", "fileSendCompleteRequest");
			resCode = CMSExtractor.extractResponseCode(read(channel, queue, "0610"));
			if (!resCode.equals("000")) {
				return resCode;
			}

			// 업무종료 0600/004 -> 0610
			write(channel, CMSServerMessage.workEndRequest(orgCode, srCode, "", "", "", now()), "0600", "workEndRequest");
			return CMSExtractor.extractResponseCode(read(channel, queue, "0610"));
		} finally {
			close(channel, group);
		}
	}

	/**
	 * 파일 수신(동기). 센터 기준 송신(S) 업무로 개시하여 센터가 보내는 파일을 모두 받아 recvFilePath 에 둔다.
	 * 받은 파일명은 completeFiles 에 더한다. 파일을 받는 중 연결이 끊기면 "reconnect" 를 돌려주고,
	 * 다음 시도는 수신 임시 파일에 받아 둔 바이트 수를 0640 으로 알려 그 뒤부터 이어받는다.
	 * @return 센터 응답코드 ("000" 정상) 또는 "reconnect"
	 */
	public String recvfileSync(Request request, ArrayList<String> completeFiles) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		String orgCode = request.getOrg_code();
		// The center sends in this exchange, so the SR code is S.
		String srCode = "S";

		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		EventLoopGroup group = new NioEventLoopGroup(1);
		Channel channel = null;
		try {
			channel = connect(group, queue);

			// 업무개시
			String resCode = workStart(channel, queue, request, srCode);
			if (!resCode.equals("000")) {
				return resCode;
			}

			// The per-file state set by 0630 is used by the 0320, 0310, 0620 and 0600 messages
			// that follow. dataMap holds packets by (block, seq) in memory until their block
			// passes confirmation.
			String fileName = null;
			Path tmpRecvFile = null;
			long alRecvSize = 0;
			int dataPacketSize = 0;
			MultiKeyMap<Integer, byte[]> dataMap = new MultiKeyMap<>();

			while (true) {
				// This loop polls the queue directly instead of using read(), because the message
				// id that comes next varies. An empty poll ends with E003.
				ByteBuf buf = queue.poll(requestWaitTimeOutSec, TimeUnit.SECONDS);
				if (buf == null) {
					throw new E003Exception("Response Timeout " + requestWaitTimeOutSec + "s");
				}
				// The temp file is kept, so on the next call the 0630 branch measures its size and
				// the transfer resumes from there.
				if (buf == BatchHandler.CLOSED) {
					log.info("Connection closed while receiving , reconnect");
					return "reconnect";
				}
				String msgId = CMSExtractor.extractMessageId(buf);
				resCode = CMSExtractor.extractResponseCode(buf);
				// Any non-"000" code from the center ends reception, and that code is returned.
				if (!resCode.equals("000")) {
					ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "error response", hexMode);
					return resCode;
				}

				switch (msgId) {

				// 파일정보 수신요청 -> 이어받을 크기와 함께 응답
				case "0630":
					ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "fileInfoRecvRequest", hexMode);
					fileName = CMSExtractor.extractFileInfo_filename(buf);
					tmpRecvFile = resolveInside(recvTempFilePath, fileName);
					// The result is discarded; the call only makes an unusable target name in
					// recvFilePath throw before anything is written.
					resolveInside(recvFilePath, fileName);
					Files.createDirectories(tmpRecvFile.getParent());
					// The size of an existing temp file is the resume point and is reported to the
					// center in the 0640 response.
					alRecvSize = Files.exists(tmpRecvFile) ? Files.size(tmpRecvFile) : 0;
					int exchangedDataframe = Math.min(dataframe, CMSExtractor.extractFileInfo_dataframe(buf));
					dataPacketSize = exchangedDataframe + 4 - DATA_INDEX;
					// Packets buffered for a previous file are dropped.
					dataMap.clear();
					log.info("recv file : {} , size : {} , already received : {} , data packetSize : {}", fileName, CMSExtractor.extractFileInfo_filesize(buf), alRecvSize, dataPacketSize);
					// The response carries this side's configured dataframe, not the exchanged
					// value.
					write(channel, CMSServerMessage.fileInfoRecvResponse(orgCode, srCode, fileName, dataframe, alRecvSize), "0640", "fileInfoRecvResponse");
					break;

				// 데이터, 결번 데이터
				case "0320":
				case "0310":
					ByteBufUtils.printPrettySimple(TransferType.INBOUND, buf, msgId, "data recv", hexMode, CMSExtractor.extractDataSend_blockNo(buf) + "," + CMSExtractor.extractDataSend_seq(buf));
					// A duplicate (block, seq) replaces the earlier bytes. A 0310 resend therefore
					// fills a gap without needing to be in order.
					dataMap.put(CMSExtractor.extractDataSend_blockNo(buf), CMSExtractor.extractDataSend_seq(buf), CMSExtractor.extractDataSend_data(buf));
					break;

				// 결번확인 요청 : 블록이 다 모이면 임시 파일에 쓰고 결번 없음 응답
				case "0620":
					ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "missDataConfirmRequest", hexMode);
					int blockNo = CMSExtractor.extractDataSend_blockNo(buf);
					int finalSeq = CMSExtractor.extractDataSend_seq(buf);
					StringBuilder missResult = new StringBuilder();
					int missCount = 0;
					for (int i = 1; i <= finalSeq; i++) {
						// packetEnd is the end offset of sequence i. A packet that lies wholly
						// within alRecvSize counts as received even though it was never sent: with
						// 4057-byte packets and alRecvSize 8114, block 1 seq 2 ends at 8114 and
						// gets '1'.
						long packetEnd = ((long) (blockNo - 1) * FINAL_SEQ + i) * dataPacketSize;
						if (dataMap.containsKey(blockNo, i) || packetEnd <= alRecvSize) {
							missResult.append("1");
						} else {
							missResult.append("0");
							missCount++;
						}
					}
					// Data is written only when nothing is missing; otherwise the packets stay in
					// dataMap until the resends arrive and the next 0620 comes.
					if (missCount == 0) {
						try (RandomAccessFile raf = new RandomAccessFile(tmpRecvFile.toFile(), "rw")) {
							for (int i = 1; i <= finalSeq; i++) {
								// removeMultiKey returns and removes the entry. It gives null for
								// packets skipped by resume, which are already in the file.
								byte[] data = dataMap.removeMultiKey(blockNo, i);
								if (data != null) {
									// Each packet is written at its own offset, so arrival order
									// does not matter. Mode "rw" creates the file if it is absent.
									raf.seek(((long) (blockNo - 1) * FINAL_SEQ + (i - 1)) * dataPacketSize);
									raf.write(data);
								}
							}
						}
					}
					write(channel, CMSServerMessage.missDataConfirmResponse(orgCode, srCode, fileName, blockNo, finalSeq, missCount, missResult.toString()), "0300", "missDataConfirmResponse");
					break;

				case "0600":
					String workAdminInfo = CMSExtractor.extractWorkAdminInfo(buf);
					ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "workAdmin " + workAdminInfo, hexMode);
					// 파일 전송완료 : 수신 폴더로 옮기고 응답
					if (workAdminInfo.equals("002") || workAdminInfo.equals("003")) {
						if (tmpRecvFile == null) {
							throw new E004Exception("file complete without file info");
						}
						// A file for which no data block was written has no temp file, so an empty
						// one is created to give the move a source.
						if (Files.notExists(tmpRecvFile)) {
							Files.createFile(tmpRecvFile);
						}
						Path recvFile = resolveInside(recvFilePath, fileName);
						Files.createDirectories(recvFile.getParent());
						// REPLACE_EXISTING overwrites a file of the same name already in the
						// receive folder.
						Files.move(tmpRecvFile, recvFile, StandardCopyOption.REPLACE_EXISTING);
						// A file name received twice is listed only once.
						if (!completeFiles.contains(fileName)) {
							completeFiles.add(fileName);
						}
						log.info("recv complete : {}", recvFile);
						// The reset makes a later completion without a new 0630 fail with E004.
						tmpRecvFile = null;
						write(channel, CMSServerMessage.fileSendCompleteResponse(orgCode, srCode, fileName, "", "", now()), "0610", "fileSendCompleteResponse");
					// 업무종료
					} else if (workAdminInfo.equals("004")) {
						write(channel, CMSServerMessage.workEndResponse(orgCode, srCode, "", "", "", now()), "0610", "workEndResponse");
						// This is the only place that returns "000". Other 0600 info codes fall
						// through to break and are ignored.
						return "000";
					}
					break;

				default:
					ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "unexpected", hexMode);
					throw new E004Exception("unexpected message : " + msgId);
				}
			}
		} catch (IOException e) {
			// File errors, including an invalid file name rejected by resolveInside, surface as
			// E006.
			throw new E006Exception("File Write Error : " + e.getMessage());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the exception is converted.
			Thread.currentThread().interrupt();
			throw new E004Exception("interrupted");
		} finally {
			close(channel, group);
		}
	}

	/**
	 * 파일 조회 0700 -> 0710. 센터가 파일을 받아 처리했는지 조회한다.
	 * @return 조회 결과코드 (fileInquiryMessage)
	 */
	public String fileInquiry(Request request) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		// The body is date (8) + file name (8) + 3 blanks. The date defaults to today, and
		// getBytes uses the platform default charset.
		String body = yyyymmdd(request) + text(request.getFile_name(), 8) + text("", 3);
		ByteBuf res = exchange(CMSServerMessage.frame("0700", request.getOrg_code(), "R", request.getFile_name(), body.getBytes()), "0700", "fileInquiryRequest", "0710");
		return CMSExtractor.extractFileInquiryResultCode(res);
	}

	/**
	 * 파일 취소 0720 -> 0730. 센터가 받은 파일을 취소/초기화한다.
	 * @return 취소 결과코드 (fileCancelMessage)
	 */
	public String fileCancel(Request request) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		String body = yyyymmdd(request) + text(request.getFile_name(), 8);
		ByteBuf res = exchange(CMSServerMessage.frame("0720", request.getOrg_code(), "R", request.getFile_name(), body.getBytes()), "0720", "fileCancelRequest", "0730");
		return CMSExtractor.extractFileCancelResultCode(res);
	}

	// 한 전문 송신 후 한 전문 수신 (조회/취소)
	private ByteBuf exchange(ByteBuf req, String msgId, String workName, String resMsgId) throws E001Exception, E002Exception, E003Exception, E004Exception {
		// Each inquiry or cancel uses its own connection, which is closed in finally whether read
		// succeeds or throws.
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		EventLoopGroup group = new NioEventLoopGroup(1);
		Channel channel = null;
		try {
			channel = connect(group, queue);
			write(channel, req, msgId, workName);
			return read(channel, queue, resMsgId);
		} finally {
			close(channel, group);
		}
	}

	// 업무개시 0600/001 -> 0610/001 (송신자 암호는 KFTCEncryption 으로 암호화)
	private String workStart(Channel channel, BlockingQueue<ByteBuf> queue, Request request, String srCode) throws E002Exception, E003Exception, E004Exception {
		// The sender password is encrypted from the org code, user name and password. The body is
		// now (10) + "001" + user name (20) + encrypted password (16).
		String encPassword = new KFTCEncryption().encPwdCMSTA(request.getOrg_code(), request.getUser_name(), request.getUser_password());
		String body = text(now(), 10) + "001" + text(request.getUser_name(), 20) + text(encPassword, 16);
		write(channel, CMSServerMessage.frame("0600", request.getOrg_code(), srCode, "", body.getBytes()), "0600", "workStartRequest");
		return CMSExtractor.extractResponseCode(read(channel, queue, "0610"));
	}

	private Channel connect(EventLoopGroup group, BlockingQueue<ByteBuf> queue) throws E001Exception, E002Exception {
		Bootstrap b = new Bootstrap();
		b.group(group)
				.channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
				.handler(new BatchInitializer(queue));
		log.info("연결 시도 ==> {} : {}", remoteHost, remotePort);
		// The wait lasts up to CONNECT_TIMEOUT_MILLIS; the thread's interrupts are ignored while
		// it waits.
		ChannelFuture cf = b.connect(remoteHost, remotePort).awaitUninterruptibly();
		if (!cf.isSuccess()) {
			Throwable cause = cf.cause();
			log.error("connect error : {}", String.valueOf(cause));
			// In Netty, ConnectTimeoutException extends ConnectException, so it is excluded here.
			// A refused connection gives E001, and a timeout or any other cause gives E002.
			if (cause instanceof ConnectException && !(cause instanceof ConnectTimeoutException)) {
				throw new E001Exception(remoteHost + ":" + remotePort + " " + cause.getMessage());
			}
			throw new E002Exception(remoteHost + ":" + remotePort + " " + cause);
		}
		log.info("Connected Channel ==> " + cf.channel());
		return cf.channel();
	}

	private void write(Channel channel, ByteBuf buf, String msgId, String workName) throws E002Exception {
		if (msgId != null) {
			// Logging works on a copy so that the readable bytes of buf are left intact for
			// writeAndFlush.
			ByteBufUtils.printPretty(TransferType.OUTBOUND, Unpooled.copiedBuffer(buf), msgId, workName, hexMode);
		}
		// The call blocks until the write completes, so a failure is reported to the caller as
		// E002 instead of being lost.
		ChannelFuture f = channel.writeAndFlush(buf).awaitUninterruptibly();
		if (!f.isSuccess()) {
			throw new E002Exception("write fail : " + f.cause());
		}
	}

	// 응답 전문 한 건 대기, 전문종별이 다르면 E004
	private ByteBuf read(Channel channel, BlockingQueue<ByteBuf> queue, String expectMsgId) throws E002Exception, E003Exception, E004Exception {
		ByteBuf buf;
		try {
			buf = queue.poll(requestWaitTimeOutSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new E004Exception("interrupted");
		}
		if (buf == null) {
			throw new E003Exception("Response Timeout " + requestWaitTimeOutSec + "s , wait " + expectMsgId);
		}
		// This is an identity check against the sentinel object that BatchHandler puts on the
		// queue.
		if (buf == BatchHandler.CLOSED) {
			throw new E002Exception("Connection closed , wait " + expectMsgId);
		}
		String msgId = CMSExtractor.extractMessageId(buf);
		ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, "response", hexMode);
		// The message is logged first, so an unexpected message is still visible in the log when
		// E004 is thrown.
		if (!msgId.equals(expectMsgId)) {
			throw new E004Exception("unexpected message : " + msgId + " , wait " + expectMsgId);
		}
		return buf;
	}

	private void close(Channel channel, EventLoopGroup group) {
		// The group is always shut down, even when the channel is null or already inactive.
		if (channel != null && channel.isActive()) {
			channel.close().awaitUninterruptibly();
		}
		group.shutdownGracefully();
	}

	private static byte[] readPacket(RandomAccessFile raf, long offset, int size) throws IOException {
		// The last packet may be shorter: a 10000-byte file at offset 8114 with size 4057 yields
		// 1886 bytes. The cast is valid because the value never exceeds size.
		byte[] data = new byte[(int) Math.min(size, raf.length() - offset)];
		raf.seek(offset);
		raf.readFully(data);
		return data;
	}

	// base 폴더 안의 파일만 허용
	private static Path resolveInside(String baseDir, String fileName) throws IOException {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path path = Paths.get(baseDir, fileName);
		// After normalization, a name such as "../x" lands outside base and is rejected. A name
		// that resolves to base itself, such as ".", and an empty name are rejected as well.
		if (fileName.isEmpty() || !path.toAbsolutePath().normalize().startsWith(base) || path.toAbsolutePath().normalize().equals(base)) {
			throw new IOException("Invalid file name : " + fileName);
		}
		return path;
	}

	private static String yyyymmdd(Request request) {
		// A null or empty date means today in yyyyMMdd; any other value is cut or padded to 8
		// characters.
		return StringUtils.isEmpty(request.getYyyymmdd()) ? DateFormatUtils.format(new Date(), "yyyyMMdd") : text(request.getYyyymmdd(), 8);
	}

	private static String now() {
		// The 10 characters MMddHHmmss fill the 10-character transfer time field.
		return DateFormatUtils.format(new Date(), "MMddHHmmss");
	}

	private static String text(String s, int size) {
		return StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(s), size), size);
	}

	/* Getter & Setter */

	public ProductLoggingService getService() {
		return service;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(final String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(final int remotePort) {
		this.remotePort = remotePort;
	}

	public int getConnectTimeoutSec() {
		return connectTimeoutSec;
	}

	public void setConnectTimeoutSec(final int connectTimeoutSec) {
		this.connectTimeoutSec = connectTimeoutSec;
	}

	public int getRequestWaitTimeOutSec() {
		return requestWaitTimeOutSec;
	}

	public void setRequestWaitTimeOutSec(final int requestWaitTimeOutSec) {
		this.requestWaitTimeOutSec = requestWaitTimeOutSec;
	}

	public int getDataframe() {
		return dataframe;
	}

	public void setDataframe(final int dataframe) {
		this.dataframe = dataframe;
	}

	public int getMessageResendCount() {
		return messageResendCount;
	}

	public void setMessageResendCount(final int messageResendCount) {
		this.messageResendCount = messageResendCount;
	}

	public String getSendTempFilePath() {
		return sendTempFilePath;
	}

	public void setSendTempFilePath(final String sendTempFilePath) {
		this.sendTempFilePath = sendTempFilePath;
	}

	public String getRecvTempFilePath() {
		return recvTempFilePath;
	}

	public void setRecvTempFilePath(final String recvTempFilePath) {
		this.recvTempFilePath = recvTempFilePath;
	}

	public String getRecvFilePath() {
		return recvFilePath;
	}

	public void setRecvFilePath(final String recvFilePath) {
		this.recvFilePath = recvFilePath;
	}

	public boolean isHexMode() {
		return hexMode;
	}

	public void setHexMode(final boolean hexMode) {
		this.hexMode = hexMode;
	}

	public int getLoggingTaskCount() {
		return loggingTaskCount;
	}

	public void setLoggingTaskCount(final int loggingTaskCount) {
		this.loggingTaskCount = loggingTaskCount;
	}

	public String getLoggingBasePath() {
		return loggingBasePath;
	}

	public void setLoggingBasePath(final String loggingBasePath) {
		this.loggingBasePath = loggingBasePath;
	}

	public String getLoggingType() {
		return loggingType;
	}

	public void setLoggingType(final String loggingType) {
		this.loggingType = loggingType;
	}
}
