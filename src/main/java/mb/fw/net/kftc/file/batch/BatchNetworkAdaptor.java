/*
 * Runs the client side of a block-and-sequence file exchange over one fresh TCP connection per
 * call: connect wires a BatchHandler queue to the channel, and write and read turn each exchange
 * into a blocking send-then-wait step. sendfileSync splits a file into packets grouped 100 to a
 * block and resends the gaps the center reports after each block. recvfileSync answers whatever
 * the center sends, buffers packets per block and appends a block to a temp file only once it is
 * complete. fileInquiry and fileCancel are single request/response pairs. start must run before
 * any transfer, because connect builds on the event loop group it creates.
 */
package mb.fw.net.kftc.file.batch;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mb.fw.net.common.NetworkAdaptor;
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
import mb.fw.net.kftc.file.batch.message.Request;
import mb.fw.net.kftc.file.batchserver.BatchServerHandler;
import mb.fw.net.kftc.file.batchserver.BatchServerMessage;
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
 * 금융결제원 일괄전송 클라이언트(이용기관) 어댑터. 요청마다 센터에 연결하여 파일 송신(S), 수신(R),
 * 파일조회(FI), 파일취소(FC)를 처리한다. 송수신구분은 센터 기준이다 : 파일을 보내는 업무는 R, 받는 업무는 S.
 */
@ConfigurationProperties(prefix = "network.adaptor.kftc-file.batch", ignoreUnknownFields = true)
public class BatchNetworkAdaptor implements NetworkAdaptor {
	private static final Logger log = LoggerFactory.getLogger(BatchNetworkAdaptor.class);

	/**
	 * Packets per block; a data packet's seq runs from 1 to this value before the block number
	 * advances.
	 */
	static final int FINAL_SEQ = 100;
	/**
	 * Highest block number; with FINAL_SEQ it caps a sent file at 9999 * 100 = 999900 packets.
	 */
	static final int FINAL_BLOCK = 9999;
	// 데이터 전문의 데이터 시작 위치 (BatchExtractor.extractDataSend_data)
	static final int DATA_INDEX = 45;

	/**
	 * 센터 응답코드 메시지 (서버 Handler 와 같은 표)
	 */
	public static Map<String, String> resCodeMessage = BatchServerHandler.resCodeMessage;
	/**
	 * These three refer to the same map instances the server handler holds, so a change through
	 * either class is seen by both.
	 */
	public static Map<String, String> fileInquiryMessage = BatchServerHandler.fileInquiryMessage;
	public static Map<String, String> fileCancelMessage = BatchServerHandler.fileCancelMessage;

	boolean enabled;
	String remoteHost;
	int remotePort;
	/**
	 * Seconds; converted to milliseconds for the Netty connect timeout option.
	 */
	int connectTimeoutSec = 30;
	// 센터 응답을 기다리는 시간
	int requestWaitTimeOutSec = 40;
	/**
	 * Proposed frame size in bytes; each transfer uses the smaller of this and the center's value,
	 * and the payload per packet is that frame + 4 - DATA_INDEX, e.g. 4096 gives 4055.
	 */
	int dataframe = 4096;
	String sendTempFilePath;
	String recvTempFilePath;
	String recvFilePath;
	// 수신 중 끊겼을 때 재접속 횟수 , 결번 재전송 횟수
	int messageResendCount = 3;
	/**
	 * Passed through to every ByteBufUtils log call.
	 */
	boolean hexMode = false;

	// 로깅 variables
	int loggingTaskCount = 3;
	String loggingBasePath;
	String loggingType = "NONE";
	@Autowired(required = false)
	JmsTemplate jmsTemplate;
	ProductLoggingService service = new ProductLoggingService();

	/**
	 * Created in start and shut down in stop; every connection made by connect runs on it.
	 */
	EventLoopGroup workGroup;

	@Override
	public void start() throws Exception {
		// 로그 서비스 스타트
		NetworkAdaptorInitializer.loggingStart(service, loggingBasePath, loggingTaskCount, loggingType, jmsTemplate);
		// Each configured folder that is not null is created with its parents; folders that
		// already exist are left as they are.
		for (String dir : new String[] { sendTempFilePath, recvTempFilePath, recvFilePath }) {
			if (dir != null) {
				Files.createDirectories(Paths.get(dir));
			}
		}
		workGroup = new NioEventLoopGroup();
		log.info("Batch Adaptor Ready ==> {} : {}", remoteHost, remotePort);
	}

	@Override
	public void stop() {
		service.stop();
		// The null check covers stop being called without a successful start.
		if (workGroup != null) {
			workGroup.shutdownGracefully();
		}
	}

	/**
	 * 파일 송신 (센터 기준 R). 업무개시 -> 파일정보 -> 데이터(블록마다 결번확인) -> 파일송신완료 -> 업무종료
	 * @return 센터 응답코드
	 */
	public String sendfileSync(Request request, String file) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		Path path = Paths.get(file);
		long fileSize;
		try {
			// A missing path or a directory counts as size 0 and is rejected below as no file to
			// send, as is an empty file.
			fileSize = Files.isRegularFile(path) ? Files.size(path) : 0;
		} catch (IOException e) {
			throw new E006Exception("File Read Error : " + e.getMessage());
		}
		if (fileSize == 0) {
			throw new E005Exception("송신할 파일이 없습니다 : " + file);
		}
		String orgCode = request.getOrg_code();
		String fileName = request.getFile_name();
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		// Each call owns its queue and channel; the finally block closes the channel on every
		// exit, including an early return on a non-000 code.
		Channel channel = connect(queue);
		try {
			String resCode = workStart(channel, queue, request, "R");
			if (!"000".equals(resCode)) {
				return resCode;
			}
			write(channel, BatchServerMessage.fileInfoRecvRequest(orgCode, "R", fileName, dataframe, fileSize), "0630", "fileInfoRecvRequest");
			ByteBuf res = read(queue, "0640", "fileInfoRecvResponse");
			resCode = BatchExtractor.extractResponseCode(res);
			if (!"000".equals(resCode)) {
				return resCode;
			}
			// The center's 0640 answer carries both its frame size and how many bytes it already
			// holds, which lets a transfer resume.
			int exchangedDataframe = Math.min(dataframe, BatchExtractor.extractFileInfo_dataframe(res));
			long alRecvSize = BatchExtractor.extractFileInfo_filesize(res);
			// Example: an exchanged frame of 4096 gives 4096 + 4 - 45 = 4055 data bytes per
			// packet.
			int packetSize = exchangedDataframe + 4 - DATA_INDEX;
			// Ceiling division counts packets: a 10000-byte file with 4055-byte packets needs
			// (10000 + 4054) / 4055 = 3 packets, checked against the 999900-packet limit.
			if ((fileSize + packetSize - 1) / packetSize > (long) FINAL_BLOCK * FINAL_SEQ) {
				throw new E007Exception("파일 크기 초과 : " + fileSize + " bytes");
			}
			log.info("exchanged Dataframe : {} , data packetSize : {}", exchangedDataframe, packetSize);

			try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
				long offset = 0;
				int block = 1;
				while (offset < fileSize) {
					// Start of this block in the file, kept so missing packets can be reread by
					// position.
					long blockOffset = offset;
					int seq = 0;
					// 블록당 최대 100개 데이터 전문
					while (seq < FINAL_SEQ && offset < fileSize) {
						seq++;
						byte[] data = readPacket(raf, offset, packetSize, fileSize);
						offset += data.length;
						// Every packet is read and numbered even when not sent, so block and seq
						// stay tied to file position; only packets ending past the bytes the
						// center holds go out. With alRecvSize 8110 and packetSize 4055, the
						// packets ending at 4055 and 8110 are skipped.
						if (offset > alRecvSize) {
							write(channel, BatchServerMessage.dataSend(orgCode, "R", fileName, data, block, seq), "0320", "dataSend " + block + "," + seq);
						}
					}
					// 결번확인 : 결번이 없을 때까지 결번 데이터를 다시 보낸다
					for (int i = 0; ; i++) {
						// The confirm carries the block's last seq, so the center knows how many
						// packets the block should have.
						write(channel, BatchServerMessage.missDataConfirmRequest(orgCode, "R", fileName, block, seq), "0620", "missDataConfirmRequest");
						res = read(queue, "0300", "missDataConfirmResponse");
						// The miss count is read as 3 digits at offset 41, and the per-seq flag
						// string follows at offset 44.
						int missCount = ByteBufExtractor.getStringToInt(res, 41, 3);
						if (missCount == 0) {
							break;
						}
						// With messageResendCount 3, rounds i = 0, 1 and 2 may resend, and a
						// fourth confirm that still reports misses throws; 0 throws at the first
						// miss.
						if (i >= messageResendCount) {
							throw new E004Exception("결번 재전송 횟수 초과 : block " + block + " , miss " + missCount);
						}
						String missCheckData = ByteBufExtractor.getStringTrim(res, 44, FINAL_SEQ);
						// A '0' at index j marks seq j + 1 missing; it is reread at blockOffset +
						// j * packetSize, which matches the send loop because every packet but the
						// file's last is full size.
						for (int j = 0; j < missCheckData.length(); j++) {
							if (missCheckData.charAt(j) == '0') {
								byte[] data = readPacket(raf, blockOffset + (long) j * packetSize, packetSize, fileSize);
								write(channel, BatchServerMessage.missDataSend(orgCode, "R", fileName, data, block, j + 1), "0310", "missDataSend " + block + "," + (j + 1));
							}
						}
					}
					block++;
				}
			} catch (IOException e) {
				throw new E006Exception("File Read Error : " + e.getMessage());
			}

			// Completion and work end both travel as 0600 and are answered with 0610; the message
			// builders tell them apart.
			write(channel, BatchServerMessage.fileSendCompleteRequest(orgCode, "R", fileName, "", "", sendDate(), false), "0600", "fileSendCompleteRequest");
			res = read(queue, "0610", "fileSendCompleteResponse");
			resCode = BatchExtractor.extractResponseCode(res);
			if (!"000".equals(resCode)) {
				return resCode;
			}
			write(channel, BatchServerMessage.workEndRequest(orgCode, "R", "", "", "", sendDate()), "0600", "workEndRequest");
			res = read(queue, "0610", "workEndResponse");
			return BatchExtractor.extractResponseCode(res);
		} finally {
			channel.close();
		}
	}

	/**
	 * 파일 수신 (센터 기준 S). 센터가 보내는 파일을 모두 받아 recv-file-path 에 두고 파일명을 completeFiles 에 더한다.
	 * 파일을 받는 중에 연결이 끊기면 "reconnect" 를 돌려준다. 받은 만큼은 임시 파일에 남아 있어 다음 시도의
	 * 0640 에 그 크기를 보내고, 센터는 그 뒤부터 보낸다.
	 * @return 센터 응답코드 또는 "reconnect"
	 */
	public String recvfileSync(Request request, ArrayList<String> completeFiles) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		String orgCode = request.getOrg_code();
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		// connect sits outside the try, so a failed connection propagates even though E002 is
		// caught below.
		Channel channel = connect(queue);
		// 수신 중인 파일 (null 이면 파일 사이)
		String fileName = null;
		try {
			String resCode = workStart(channel, queue, request, "S");
			if (!"000".equals(resCode)) {
				return resCode;
			}
			// Per-file state, reset on each 0630; tmpFile is also cleared once its file completes.
			Path tmpFile = null;
			int packetSize = 0;
			long skipPackets = 0;
			// Packets received but not yet written, keyed by block and seq; a block leaves the map
			// only once it has no gaps.
			MultiKeyMap<Integer, byte[]> dataMap = new MultiKeyMap<Integer, byte[]>();
			while (true) {
				// No expected id here: the center drives the order, so any message is accepted and
				// dispatched on its id.
				ByteBuf res = read(queue, null, null);
				String msgId = BatchExtractor.extractMessageId(res);
				switch (msgId) {
				case "0630": {
					ByteBufUtils.printPretty(TransferType.INBOUND, res, msgId, "fileInfoRecvRequest", hexMode);
					fileName = BatchExtractor.extractFileInfo_filename(res);
					// resolveInside rejects names that would leave the temp folder; its
					// IOException surfaces as E006.
					tmpFile = resolveInside(recvTempFilePath, fileName);
					// Bytes left by an earlier interrupted attempt are reported back in 0640 so
					// the center resumes after them.
					long alRecvSize = Files.exists(tmpFile) ? Files.size(tmpFile) : 0;
					int exchangedDataframe = Math.min(dataframe, BatchExtractor.extractFileInfo_dataframe(res));
					packetSize = exchangedDataframe + 4 - DATA_INDEX;
					// 임시 파일에는 결번 없는 블록만 쓰므로 받은 크기는 언제나 데이터 전문 크기의 배수
					skipPackets = alRecvSize / packetSize;
					if (alRecvSize > 0) {
						log.info("Already Received Bytes {} , {}", fileName, alRecvSize);
					}
					// Packets buffered for an earlier file are dropped so they cannot be written
					// into this one.
					dataMap.clear();
					write(channel, BatchServerMessage.fileInfoRecvResponse(orgCode, "S", fileName, exchangedDataframe, alRecvSize), "0640", "fileInfoRecvResponse");
					break;
				}
				case "0320":
				case "0310": {
					int block = BatchExtractor.extractDataSend_blockNo(res);
					int seq = BatchExtractor.extractDataSend_seq(res);
					ByteBufUtils.printPrettySimple(TransferType.INBOUND, res, msgId, "data recv", hexMode, block + "," + seq);
					// A resent packet (0310) for the same block and seq replaces the earlier
					// entry.
					dataMap.put(block, seq, BatchExtractor.extractDataSend_data(res));
					break;
				}
				case "0620": {
					ByteBufUtils.printPretty(TransferType.INBOUND, res, msgId, "missDataConfirmRequest", hexMode);
					int block = BatchExtractor.extractDataSend_blockNo(res);
					int lastSeq = BatchExtractor.extractDataSend_seq(res);
					StringBuilder missResult = new StringBuilder();
					int missCount = 0;
					for (int seq = 1; seq <= lastSeq; seq++) {
						// 이전 시도에서 이미 받은 데이터 전문은 수신한 것으로 본다
						boolean held = dataMap.containsKey(block, seq) || (long) (block - 1) * FINAL_SEQ + seq <= skipPackets;
						missResult.append(held ? "1" : "0");
						if (!held) {
							missCount++;
						}
					}
					// Only a gap-free block is appended, in seq order; skipped packets have no map
					// entry and are passed over, since the temp file already holds them.
					if (missCount == 0) {
						for (int seq = 1; seq <= lastSeq; seq++) {
							byte[] data = dataMap.removeMultiKey(block, seq);
							if (data != null) {
								Files.write(tmpFile, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
							}
						}
					}
					// The flag string has one '1' or '0' per seq up to lastSeq, the same form
					// sendfileSync reads from 0300.
					write(channel, BatchServerMessage.missDataConfirmResponse(orgCode, "S", fileName, block, lastSeq, missCount, missResult.toString()), "0300", "missDataConfirmResponse");
					break;
				}
				case "0600": {
					String workAdminInfo = BatchExtractor.extractWorkAdminInfo(res);
					// Work admin info 004 ends the session; any other value is handled as file
					// send complete.
					if ("004".equals(workAdminInfo)) {
						ByteBufUtils.printPretty(TransferType.INBOUND, res, msgId, "workEndRequest", hexMode);
						write(channel, BatchServerMessage.workEndResponse(orgCode, "S", "", "", "", sendDate()), "0610", "workEndResponse");
						// The return value is the response code field of the center's end request.
						return BatchExtractor.extractResponseCode(res);
					}
					// 002 , 003 파일 송신 완료
					ByteBufUtils.printPretty(TransferType.INBOUND, res, msgId, "fileSendCompleteRequest", hexMode);
					// Rejects a completion that arrives with no 0630 before it or with no data
					// written yet.
					if (tmpFile == null || Files.notExists(tmpFile)) {
						throw new E004Exception("수신 중인 파일이 없습니다 : " + BatchExtractor.extractFilename(res));
					}
					Path recvFile = resolveInside(recvFilePath, fileName);
					// An earlier file of the same name in the receive folder is replaced.
					Files.move(tmpFile, recvFile, StandardCopyOption.REPLACE_EXISTING);
					log.info("Received File : {} , {} bytes", recvFile, Files.size(recvFile));
					completeFiles.add(fileName);
					String completeFileName = fileName;
					// Clearing fileName marks the session as between files, so a disconnect from
					// here on is rethrown rather than reported as reconnect.
					fileName = null;
					tmpFile = null;
					write(channel, BatchServerMessage.fileSendCompleteResponse(orgCode, "S", completeFileName, "", "", sendDate()), "0610", "fileSendCompleteResponse");
					break;
				}
				default:
					ByteBufUtils.printPretty(TransferType.INBOUND, res, msgId, "unknown", hexMode);
					throw new E004Exception("처리할 수 없는 전문 : " + msgId);
				}
			}
		} catch (E002Exception e) {
			// Only a disconnect while a file is open returns "reconnect"; the partial temp file is
			// kept for the next attempt.
			if (fileName != null) {
				log.warn("파일 수신 중 연결 끊김 : {} , {}", fileName, e.getMessage());
				return "reconnect";
			}
			throw e;
		} catch (IOException e) {
			// Covers temp file size, append and move failures as well as rejected file names.
			throw new E006Exception("File Write Error : " + e.getMessage());
		} finally {
			channel.close();
		}
	}

	/**
	 * 파일 조회 (0700 -> 0710)
	 * @return 조회 결과코드
	 */
	public String fileInquiry(Request request) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		Channel channel = connect(queue);
		try {
			// No work start here: the request goes out right after connecting, and the reply is
			// the only message read.
			write(channel, fileRequest("0700", request, "      "), "0700", "fileInquiryRequest");
			return BatchExtractor.extractFileInquiryResultCode(read(queue, "0710", "fileInquiryResponse"));
		} finally {
			channel.close();
		}
	}

	/**
	 * 파일 취소 (0720 -> 0730)
	 * @return 취소 결과코드
	 */
	public String fileCancel(Request request) throws E001Exception, E002Exception, E003Exception, E004Exception, E005Exception, E006Exception, E007Exception, E008Exception {
		BlockingQueue<ByteBuf> queue = new LinkedBlockingQueue<>();
		Channel channel = connect(queue);
		try {
			// Cancel reserves three spaces for its result code instead of six.
			write(channel, fileRequest("0720", request, "   "), "0720", "fileCancelRequest");
			return BatchExtractor.extractFileCancelResultCode(read(queue, "0730", "fileCancelResponse"));
		} finally {
			channel.close();
		}
	}

	// 0600 업무개시 요청 : 업무개시 응답과 전문종별만 다르다. 송신자 암호는 KFTCEncryption 으로 암호화
	private String workStart(Channel channel, BlockingQueue<ByteBuf> queue, Request request, String srCode) throws E002Exception, E003Exception, E004Exception {
		String orgCode = request.getOrg_code();
		// Requires an org code of at least 10 characters; its third and tenth characters form the
		// first argument to encPwd.
		String password = new KFTCEncryption().encPwd(orgCode.charAt(2) + "" + orgCode.charAt(9), request.getUser_name(), request.getUser_password());
		ByteBuf workStartRequest = BatchServerMessage.workStartResponse(orgCode, srCode, "", request.getUser_name(), password, sendDate());
		// Offset 17 is where the message type sits: the 4-digit length, "BAT" and the 10-character
		// org code take 17 bytes, the same layout fileRequest builds.
		workStartRequest.setBytes(17, "0600".getBytes(StandardCharsets.US_ASCII));
		write(channel, workStartRequest, "0600", "workStartRequest");
		return BatchExtractor.extractResponseCode(read(queue, "0610", "workStartResponse"));
	}

	// 0700/0720 : 헤더 + 요청일자(8) 파일명(8) + 결과코드 자리(조회 6 , 취소 3)
	private ByteBuf fileRequest(String msgId, Request request, String resultSpace) {
		// Each field is cut or right-padded to a fixed width, and a null file name or org code
		// becomes blanks.
		String fileName = StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(request.getFile_name()), 8), 8);
		String text = "BAT" + StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(request.getOrg_code()), 10), 10) + msgId + "  " + fileName + "000"
				+ StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(request.getYyyymmdd()), 8), 8) + fileName + resultSpace;
		// The length prefix counts the text only: 3 + 10 + 4 + 2 + 8 + 3 + 8 + 8 + 6 = 52 gives
		// "0052" for an inquiry, and cancel's 3-space result gives 49.
		return Unpooled.copiedBuffer(StringUtils.leftPad(String.valueOf(text.length()), 4, '0') + text, StandardCharsets.US_ASCII);
	}

	private Channel connect(BlockingQueue<ByteBuf> queue) throws E001Exception, E002Exception {
		Bootstrap b = new Bootstrap();
		// BatchInitializer is given this call's queue, so replies on this channel land only there.
		b.group(workGroup)
				.channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (connectTimeoutSec * 1000))
				.handler(new BatchInitializer(queue));
		log.info("연결 시도 ==> {} : {}", remoteHost, remotePort);
		// Blocks the calling thread until the attempt ends, bounded by connectTimeoutSec.
		ChannelFuture cf = b.connect(remoteHost, remotePort).awaitUninterruptibly();
		if (!cf.isSuccess()) {
			Throwable cause = cf.cause();
			log.error("연결 실패 ==> {} : {} , {}", remoteHost, remotePort, String.valueOf(cause));
			// Netty's ConnectTimeoutException is itself a ConnectException, so it is excluded
			// here: refusals become E001, and timeouts and other failures become E002.
			if (cause instanceof ConnectException && !(cause instanceof ConnectTimeoutException)) {
				throw new E001Exception(remoteHost + ":" + remotePort + " " + cause.getMessage());
			}
			throw new E002Exception(remoteHost + ":" + remotePort + " " + cause);
		}
		log.info("Connected Channel ==> " + cf.channel());
		return cf.channel();
	}

	private void write(Channel channel, ByteBuf buf, String code, String workName) throws E002Exception {
		// Data and miss-resend packets use the shorter log form.
		if ("0320".equals(code) || "0310".equals(code)) {
			ByteBufUtils.printPrettySimple(TransferType.OUTBOUND, buf, code, workName, hexMode, "");
		} else {
			ByteBufUtils.printPretty(TransferType.OUTBOUND, buf, code, workName, hexMode);
		}
		// Waits for the write to finish so a failure reaches the caller; callers must not run on
		// the event loop, where Netty rejects blocking waits.
		ChannelFuture f = channel.writeAndFlush(buf).awaitUninterruptibly();
		if (!f.isSuccess()) {
			throw new E002Exception("전문 송신 실패 [" + code + "] : " + f.cause());
		}
	}

	/**
	 * 다음 전문을 기다린다. 시간 안에 오지 않으면 E003, 연결이 끊기면 E002, msgId 가 주어졌는데 다른 전문이면 E004.
	 */
	private ByteBuf read(BlockingQueue<ByteBuf> queue, String msgId, String workName) throws E002Exception, E003Exception, E004Exception {
		ByteBuf buf;
		try {
			buf = queue.poll(requestWaitTimeOutSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interrupt into E003.
			Thread.currentThread().interrupt();
			throw new E003Exception("응답 대기 중 인터럽트");
		}
		if (buf == null) {
			throw new E003Exception("응답 대기 시간 초과 (" + requestWaitTimeOutSec + "s) " + StringUtils.defaultString(msgId));
		}
		// Identity check against the marker; received packets are copies, so only the marker
		// itself matches.
		if (buf == BatchHandler.CLOSED) {
			// CLOSED is put back so every later read on this queue also fails at once with E002
			// instead of waiting out the timeout.
			queue.offer(BatchHandler.CLOSED);
			throw new E002Exception("연결 끊김 " + StringUtils.defaultString(msgId));
		}
		// With msgId null nothing is logged or checked here; recvfileSync logs by the id it finds.
		if (msgId != null) {
			ByteBufUtils.printPretty(TransferType.INBOUND, buf, msgId, workName, hexMode);
			String recvMsgId = BatchExtractor.extractMessageId(buf);
			if (!msgId.equals(recvMsgId)) {
				throw new E004Exception("기대한 전문 " + msgId + " , 받은 전문 " + recvMsgId + " , 응답코드 " + BatchExtractor.extractResponseCode(buf));
			}
		}
		return buf;
	}

	private static byte[] readPacket(RandomAccessFile raf, long offset, int packetSize, long fileSize) throws IOException {
		// The last packet is shorter: a 10000-byte file with packetSize 4055 reads 4055, 4055 and
		// then 1890 bytes.
		byte[] data = new byte[(int) Math.min(packetSize, fileSize - offset)];
		raf.seek(offset);
		raf.readFully(data);
		return data;
	}

	/**
	 * 센터가 보낸 파일명이 base 폴더 밖을 가리키면 거부한다.
	 */
	private static Path resolveInside(String baseDir, String fileName) throws IOException {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		// Normalizing after resolve collapses "..", so a name like "../x" ends outside base and
		// fails startsWith; a name that resolves to base itself, such as ".", is rejected as well.
		Path path = base.resolve(fileName).normalize();
		if (!path.startsWith(base) || path.equals(base)) {
			throw new IOException("Invalid file name : " + fileName);
		}
		return path;
	}

	private static String sendDate() {
		// Local time as 10 digits, month through second, with no year.
		return DateFormatUtils.format(new Date(), "MMddHHmmss");
	}

	/* Getter & Setter */

	public ProductLoggingService getService() {
		// Exposes the logging service created with this adaptor; start and stop run its lifecycle.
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

	public int getMessageResendCount() {
		return messageResendCount;
	}

	public void setMessageResendCount(final int messageResendCount) {
		this.messageResendCount = messageResendCount;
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
