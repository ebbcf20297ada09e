/*
 * Runs both ends of a file exchange over a channel, dispatching each inbound message on its ID
 * and, for 0600 and 0610, on a work code. Sending lists the peer's files, offers each with 0630,
 * and after the reply 0640 streams it in blocks of up to 100 packets, each closed by a 0620 that
 * the peer answers with 0300. Receiving stores 0310 and 0320 packets by block and sequence,
 * answers 0620 with a presence string, and on 0600/003 writes them to a temp file that is moved
 * into recvFilePath. Fields carry state between messages, so the steps depend on this message
 * order.
 */
package mb.fw.net.kftc.file.batchserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import mb.fw.net.common.et.TransferType;
import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.common.util.ByteBufUtils;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchServerHandler extends SimpleChannelInboundHandler<Object>{
	private static final Logger log = LoggerFactory.getLogger(BatchServerHandler.class);
	/**
	 * Passed to every log dump call to choose its dump format.
	 */
	boolean hexMode;
	
	String orgCode;
	/**
	 * Local frame size: on the sending side it is capped by the peer's value in 0640, and it is
	 * offered as-is in each 0630.
	 */
	int dataframe;
	/**
	 * Negotiated frame size when sending, or the frame size the peer declared in 0630 when
	 * receiving.
	 */
	int exchangedDataframe;
	String recvTempFilePath;
	String recvFilePath;
	String sendFilePath;
	String recvFileName;
	/**
	 * Size the peer declared for the incoming file; it is only logged against the real size after
	 * assembly.
	 */
	long fileSize;
	
	Path tmpRecvFile;
	
	/**
	 * Packets per block, and also the length of the presence flag string read from a 0300.
	 */
	static final int FINAL_SEQ = 100;
	static final int FINAL_BLOCK = 9999;
	/**
	 * Header length subtracted, together with the 4 added back, when turning a frame size into a
	 * payload size.
	 */
	static final int DATA_INDEX = 45;
	/**
	 * Files still to send in this work session; filled once when a send session starts and
	 * advanced on each 0610 completion.
	 */
	Iterator<Path> fileIterator;
	Path nowPath;
	String nowSendFileName;
	/**
	 * Received payloads keyed by (block, seq); a repeated key replaces the earlier bytes, so a
	 * resent packet overwrites the original.
	 */
	MultiKeyMap<Integer, byte[]> dataMap = new MultiKeyMap<Integer, byte[]>();
	
	/**
	 * On the receiving side these hold the last block and seq named by the peer's 0620, which
	 * bound the assembly loop in 0600/003.
	 */
	int finalBlockNo = 1;
	int finalSeq = 1;
	
	/**
	 * Next block and seq to send; seq runs 1 to FINAL_SEQ and then block advances.
	 */
	int seq = 1;
	int block = 1;
	
	/**
	 * File position of the next packet; with sumFileSize, the bytes read so far, it finds the end
	 * of the file.
	 */
	long offset = 0 ;
	int dataPacketSize = 0;
	long sumFileSize =0;
	/**
	 * True while the current file still has bytes to send; dataSend clears it after the last
	 * packet.
	 */
	boolean loop = true;
	
	/**
	 * Bytes the peer reports already holding, taken from 0640; packets ending at or below it are
	 * skipped.
	 */
	long alRecvSize = 0;
	
	/**
	 * File offset of every packet sent, keyed by (block, seq), so a resend reads exactly the same
	 * bytes.
	 */
	MultiKeyMap<Integer, Long> missNumAddrMap = new MultiKeyMap<Integer, Long>();
	
	/**
	 * Look-up tables from three-digit result codes to descriptive texts for work results, file
	 * inquiry results and cancel results.
	 */
	public static Map<String, String> resCodeMessage = new HashMap<String, String>();
	public static Map<String, String> fileInquiryMessage = new HashMap<String, String>();
	public static Map<String, String> fileCancelMessage = new HashMap<String, String>();

	static {
		resCodeMessage.put("000", "정상");
		resCodeMessage.put("090", "시스템 장애 - 비밀번호 오류횟수 초과");
		resCodeMessage.put("310", "송신자명 오류");
		resCodeMessage.put("320", "송신자 암호 오류");
		resCodeMessage.put("630", "기전송 완료");
		resCodeMessage.put("631", "미등록 업무");
		resCodeMessage.put("632", "비정상 파일명 - 파일명의 MMDD가 휴 일인 경우");
		resCodeMessage.put("633", "비정상 전문 BYTE 수");
		resCodeMessage.put("634", "파일송신 가능 시간/일자 완료 - 참가기관 앞 파일 처리 완료");
		resCodeMessage.put("635", "EI13파일 검증완료 전 EB13파일 수신");
		resCodeMessage.put("800", "FORMAT 오류");
		
		fileInquiryMessage.put("000", "정상");
		fileInquiryMessage.put("400", "처리중(센터에서 파일 검증 처리중. 일정시간 후 재조회 필요)");
		fileInquiryMessage.put("411", "송신중단(미완료파일)");
		fileInquiryMessage.put("412", "MAC 검증값 오류");
		fileInquiryMessage.put("413", "데이터 오류(FORMAT 오류 등)");
		fileInquiryMessage.put("414", "데이터 변형 오류");
		fileInquiryMessage.put("415", "조회대상파일 존재하지 않음");
		
		fileCancelMessage.put("000", "취소/초기화 성공");
		fileCancelMessage.put("511", "취소/초기화 대상파일 존재하지 않음(수신된 적 없는 파일)");
		fileCancelMessage.put("512", "기 취소/초기화된 파일");
		fileCancelMessage.put("513", "재전송이 불가한 기 취소/초기화 파일");
		fileCancelMessage.put("514", "취소/초기화 불가한 파일종류");
		fileCancelMessage.put("515", "취소/초기화 요청 마감시한 경과");
		fileCancelMessage.put("516", "연계파일 존재");
		fileCancelMessage.put("599", "기타 사유로 인한 취소/초기화 실패");
	}

	/**
	 * Only stores configuration; all transfer state starts at its field defaults and is reset per
	 * file in 0640 and 0630.
	 */
	public BatchServerHandler(String orgCode ,int dataframe,String recvTempFilePath, String recvFilePath , String sendFilePath, boolean hexMode) {
		this.hexMode = hexMode;
		
		this.orgCode = orgCode;
		this.dataframe = dataframe;
		this.recvTempFilePath = recvTempFilePath;
		this.recvFilePath = recvFilePath;
		this.sendFilePath = sendFilePath;
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		log.info("CMSchannelActive : {}",ctx.channel().toString());
		super.channelActive(ctx);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		
		log.info("CMSchannelInactive : {}" , ctx.channel().toString());
		super.channelInactive(ctx);
	}
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}
	
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		super.channelUnregistered(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		// The message is cast directly, so any non-ByteBuf message fails here with
		// ClassCastException.
		ByteBuf buff = (ByteBuf) msg;
		
		String msgId = BatchServerExtractor.extractMessageId(buff);
		BatchServerExtractor.extractResponseCode(buff);
		
		
		// IDs with no matching case fall to default and are ignored without a reply.
		switch (msgId) {
		// 0600
		case "0600": {
			String workAdminInfo = BatchServerExtractor.extractWorkAdminInfo(buff);
			log.info("[ " +msgId +" , " + workAdminInfo+" ]");
			switch (workAdminInfo) {
			// workStartRequest
			case "001": {
				ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workStartRequest",hexMode);

				String srCode = BatchServerExtractor.extractSRCode(buff);
				String recvOrgCode = BatchServerExtractor.extractOrgCode(buff);
				
				switch (srCode) {
					case "S":
						log.info("센터 기준 송신 업무 ");
						// The org code comes from the peer's message, so requireInside rejects
						// values that would leave sendFilePath.
						String dir = sendFilePath+File.separator+recvOrgCode;
						Path dirPath = requireInside(Paths.get(sendFilePath+File.separator), Paths.get(dir));
						
						// Files.list is not recursive, and toList copies the entries, so the
						// iterator stays usable after the stream is closed.
						try (Stream<Path> files = Files.list(dirPath)) {
							fileIterator = files.toList().iterator();
						}
						//송신업무 일경우 파일 조회
						
						String sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
						ByteBuf resBuff = BatchServerMessage.workStartResponse(orgCode, srCode, "", "", "",sendDateStr);
						
						// A copy is logged because the write consumes the original buffer; the
						// copy keeps the bytes readable for the dump.
						ByteBuf logBuf = Unpooled.copiedBuffer(resBuff);
						// Waits for the write to finish so the work start reply goes out before
						// any file offer.
						ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
						ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "workStartResponse",hexMode);
						
						// With no files to send, the session is closed at once with a work end
						// request.
						if (fileIterator.hasNext()) {
							nowPath = fileIterator.next();
							nowSendFileName = nowPath.getFileName().toString();
							
							ByteBuf fileInfoRecvRequest = BatchServerMessage.fileInfoRecvRequest(orgCode, srCode, nowSendFileName, dataframe ,Files.size(nowPath));
							logBuf = Unpooled.copiedBuffer(fileInfoRecvRequest);
							ctx.channel().writeAndFlush(fileInfoRecvRequest).awaitUninterruptibly();
							ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0630", "fileInfoRecvRequest",hexMode);
							
						} else {
							ByteBuf workEndRequest = BatchServerMessage.workEndRequest(orgCode, srCode, "" ,"" ,"" , sendDateStr	);
							logBuf = Unpooled.copiedBuffer(workEndRequest);
							ctx.channel().writeAndFlush(workEndRequest).awaitUninterruptibly();
							ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0600", "workEndRequest",hexMode);
						}
						
						break;
					// Receive mode only acknowledges; the peer then offers its files with 0630.
					case "R":
						sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
					    resBuff = BatchServerMessage.workStartResponse(orgCode, srCode, "", "", "",sendDateStr);
						
					    logBuf = Unpooled.copiedBuffer(resBuff);
						ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
						ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "workStartResponse",hexMode);
						
						break;
					default:
				}
				break;
			}
			// fileSendCompleteRequest
			case "003": {
				ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteRequest",hexMode);
				// Assembles blocks 1 to finalBlockNo in order, each from seq 1 up to its first
				// absent seq. For example, 137 packets arrive as block 1 seq 1 to 100 and block 2
				// seq 1 to 37; a gap at seq 5 would drop seq 6 onward of that block.
				for (int i = 1; i <= finalBlockNo; i++) {
					for (int j = 1; ; j++) {
						byte[] data = dataMap.get(i, j);
						if (data == null)
							break;
						Files.write(tmpRecvFile,data,StandardOpenOption.CREATE,StandardOpenOption.APPEND,StandardOpenOption.WRITE);
					}
				}
				log.info("Received FileSize : {} , RealFileSize : {}",fileSize,Files.size(tmpRecvFile));	
				String recvOrgCode = BatchServerExtractor.extractOrgCode(buff);
				
				// Creates recvFilePath/orgCode on first use, after checking that the org code
				// cannot leave recvFilePath.
				Path recvDir = requireInside(Paths.get(recvFilePath+File.separator), Paths.get(recvFilePath+File.separator+recvOrgCode));
				if(!Files.exists(recvDir)){
					Files.createDirectories(recvDir);
				}
				// REPLACE_EXISTING overwrites any earlier file of the same name in the receive
				// directory.
				Files.move(tmpRecvFile, Paths.get(recvDir.toString() ,tmpRecvFile.getFileName().toString()),StandardCopyOption.REPLACE_EXISTING);

				
				String sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
				ByteBuf fileSendCompleteResponse = BatchServerMessage.fileSendCompleteResponse(orgCode, "S", recvFileName, "", "", sendDateStr);
				// Logged before writing, so no copy is needed here or in 0600/004.
				ByteBufUtils.printPretty(TransferType.OUTBOUND, fileSendCompleteResponse, "0610", "fileSendCompleteResponse",hexMode);
				
				ctx.channel().writeAndFlush(fileSendCompleteResponse).awaitUninterruptibly();			
				
				break;
			}
			// workEndRequest
			case "004": {
				String sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
				ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workEndRequest",hexMode);
				 ByteBuf workEndResponse = BatchServerMessage.workEndResponse(orgCode, "S", "", "" ,"" , sendDateStr);
				 ByteBufUtils.printPretty(TransferType.OUTBOUND, workEndResponse, "0610", "workEndResponse",hexMode);
				 
				ctx.channel().writeAndFlush(workEndResponse).awaitUninterruptibly();				

				break;
			}
			default:
			}
			break;
		}
		// 0610
		case "0610": {
			String workAdminInfo = BatchServerExtractor.extractWorkAdminInfo(buff);
			log.info("[ " +msgId +" , " + workAdminInfo+" ]");
			
			switch (workAdminInfo) {
			// fileSendCompleteResponse
			case "002":
			case "003": {
				
				// A 0610 completion reply means the current file is done: it is deleted, then
				// either the next file is offered or the session ends.
				if(fileIterator.hasNext()) {
					ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteResponse Next",hexMode);
					//파일삭제
					Files.deleteIfExists(nowPath);
					//파일획득
					nowPath = fileIterator.next();
					nowSendFileName = nowPath.getFileName().toString();
					
					ByteBuf fileInfoRecvRequest = BatchServerMessage.fileInfoRecvRequest(orgCode, "S", nowSendFileName, dataframe ,Files.size(nowPath) );
					ByteBuf logBuf = Unpooled.copiedBuffer(fileInfoRecvRequest);
					
					ctx.channel().writeAndFlush(fileInfoRecvRequest).awaitUninterruptibly();
					ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0630", "fileInfoRecvRequest",hexMode);
				} else {
					ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteResponse Final",hexMode);
					//파일삭제
					Files.deleteIfExists(nowPath);
					String sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
					ByteBuf workEndRequest = BatchServerMessage.workEndRequest(orgCode, "S", "" ,"" ,"" , sendDateStr	);
					
					ByteBuf logBuf = Unpooled.copiedBuffer(workEndRequest);
					
					ctx.channel().writeAndFlush(workEndRequest).awaitUninterruptibly();
					ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0600", "workEndRequest",hexMode);

				}
				
				break;
			}
			// workEndResponse
			case "004": {
				ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workEndResponse",hexMode);
				break;
			}
			default:
			}
			break;
		}
		
		// 0630
		case "0630": {
			log.info("[ " + msgId +"]");
			
			ByteBufUtils.printPretty(TransferType.OUTBOUND, buff, msgId, "fileInfoRecvRequest",hexMode);
			
			// Name, size and frame size are taken from the peer's offer before anything is
			// prepared.
			exchangedDataframe = BatchServerExtractor.extractFileInfo_dataframe(buff);
			recvFileName = BatchServerExtractor.extractFilename(buff);
			fileSize = BatchServerExtractor.extractFileInfo_filesize(buff);
			// Packets of an earlier file on this connection must not be assembled into this one.
			dataMap.clear();
			
			String recvOrgCode = BatchServerExtractor.extractOrgCode(buff);
			
			Path recvTempDir = requireInside(Paths.get(recvTempFilePath+File.separator), Paths.get(recvTempFilePath+File.separator+recvOrgCode));
			
			// Both the org directory and the file name come from the peer, so each is checked
			// against its parent directory.
			tmpRecvFile = requireInside(recvTempDir, Paths.get(recvTempFilePath+File.separator+recvOrgCode, recvFileName));
			if(!Files.exists(recvTempDir)){
				Files.createDirectories(recvTempDir);
			}
			
			// Afterwards the temp file is empty if it did not exist and absent if it did; either
			// way the CREATE and APPEND write in 0600/003 starts from nothing.
			if(Files.notExists(tmpRecvFile)){
				Files.createFile(tmpRecvFile);
			}else{
				Files.delete(tmpRecvFile);
			}
			
			
			// Replies with 0 in the field that the 0640 branch reads as bytes already received, so
			// the peer sends the whole file.
			ByteBuf resBuff = BatchServerMessage.fileInfoRecvResponse(orgCode, "R", recvFileName, exchangedDataframe, 0);
			ByteBuf logBuf = Unpooled.copiedBuffer(resBuff);
			ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
			ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "fileInfoRecvResponse",hexMode);
			
			break;
		}
		case "0640":  {
			log.info("[ " + msgId +"]");
			
			//Data Send 준비 
			ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0640", "fileInfoRecvResponse",hexMode);
			// Resets all per-file send state, since every file offered with 0630 passes through
			// here before its data is sent.
			finalBlockNo = 1;
			finalSeq = 1;
			
			seq = 1;
			block = 1;
			
			offset = 0 ;
			dataPacketSize = 0;
			sumFileSize = 0;

			loop = true;
			
			alRecvSize = 0;
			alRecvSize = BatchServerExtractor.extractFileInfo_filesize(buff);
			int exchangeDataframe = BatchServerExtractor.extractFileInfo_dataframe(buff);
			
			// Takes the smaller of the two frame sizes. For example, a local 4096 and a peer 2048
			// give 2048, so each packet carries 2048 + 4 - 45 = 2007 bytes.
			if(dataframe <= exchangeDataframe){
				exchangedDataframe = dataframe;
			}else{
				exchangedDataframe = exchangeDataframe ;	
			}
			log.info("exchanged Dataframe : "+exchangedDataframe );	

			if(alRecvSize>0){
				log.info("Aready Recevied Bytes {} ",alRecvSize);	
			}

			// Payload bytes per data packet. For example, a negotiated frame of 4096 gives 4096 +
			// 4 - 45 = 4055 bytes.
			dataPacketSize = exchangedDataframe+4-DATA_INDEX;
			
			
			log.info( "data packetSize  = " + dataPacketSize);
			
			// Sends the first block; later blocks are sent from the 0300 branch.
			dataSend(ctx);
			
			
			break;
		}
		case "0300":  {
			log.info("[ " + msgId +"]");
			ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0320", "data recv",hexMode);
			
			//missdata 전송 
			int resBlockNo = ByteBufExtractor.getStringToInt(buff, 34, 4);
			
			int resMissCount = ByteBufExtractor.getStringToInt(buff, 41, 3);
			
			if(resMissCount > 0){
				// One flag per seq, position n standing for seq n; '0' marks a missing packet. For
				// example, "1101" resends seq 3 only.
				String missCheckData = ByteBufExtractor.getStringTrim(buff, 44, FINAL_SEQ);
				
				// A one-element array acts as a counter the lambda can change, since lambdas
				// capture only effectively final locals.
				final int[] checkSeq = {1};
				try(	
						RandomAccessFile missRaf = new RandomAccessFile(nowPath.toFile(),"r");
				){
					
					missCheckData.chars().forEach(c->{
						if(c=='0'){
							long missOffset = missNumAddrMap.get(resBlockNo, checkSeq[0]);
							
							byte[] missData =  new byte[dataPacketSize];
							int missActualLength = 0;
							try {
								missRaf.seek(missOffset);
								missActualLength = missRaf.read(missData);
								// The last packet of a file can be shorter than dataPacketSize, so
								// only the bytes actually read are resent.
								if(missActualLength < dataPacketSize){
									byte[] missActualBytes = new byte[missActualLength];
									System.arraycopy(missData, 0, missActualBytes, 0, missActualLength);
									missData = missActualBytes;
								}
								
								ByteBuf missDataBuf = BatchServerMessage.missDataSend(orgCode, "S", nowSendFileName, missData, resBlockNo, checkSeq[0]);
								ByteBufUtils.printPretty(TransferType.OUTBOUND, missDataBuf, "0310", "missDataBuf",hexMode);
								ctx.channel().writeAndFlush(missDataBuf).awaitUninterruptibly();
								
							} catch (IOException e) {
								log.error("Miss Data Extract Fail ",e);
							}
						}
						checkSeq[0]++;
					});
				}
				
				// After the resends, the same block is checked again with the last seq read from
				// offset 38, so this repeats until the peer reports no misses.
				ByteBuf missConfirmBuf = BatchServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, resBlockNo, ByteBufExtractor.getStringToInt(buff, 38, 3));
				ByteBufUtils.printPretty(TransferType.OUTBOUND, missConfirmBuf, "0620", "missDataConfirmRequest",hexMode);
				ctx.channel().writeAndFlush(missConfirmBuf).awaitUninterruptibly();
				
				
			}else{
				// No misses and loop cleared means the whole file has been sent; the request
				// passes whether the iterator holds another file.
				if ( !loop ) {
					
					String sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
					
					ByteBuf fileSendCompleteRequest = BatchServerMessage.fileSendCompleteRequest(orgCode, "S", nowSendFileName, "", "", sendDateStr,fileIterator.hasNext());
					ByteBufUtils.printPretty(TransferType.OUTBOUND, fileSendCompleteRequest, "0600", "fileSendCompleteRequest",hexMode);
					ctx.channel().writeAndFlush(fileSendCompleteRequest).awaitUninterruptibly();
				} else  {
					dataSend(ctx);
				}
			}
			
			
			
			break;
		}
		case "0310":
		case "0320": {
			log.info("[ " + msgId +"]");
			byte[] data = BatchServerExtractor.extractDataSend_data(buff);
			int blockNo = BatchServerExtractor.extractDataSend_blockNo(buff);
			// This local seq shadows the field of the same name; the send counter is not touched
			// on the receiving side.
			int seq = BatchServerExtractor.extractDataSend_seq(buff);
			
			ByteBufUtils.printPrettySimple(TransferType.INBOUND, buff, "0320", "data recv",hexMode, blockNo+","+seq);
			//데이터 Map에 Put
			dataMap.put(blockNo, seq, data);
			break;
		}
		case "0620":  {
			log.info("[ " + msgId +"]");
			ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0620", "missDataConfirmRequest",hexMode);

			// The 0620 gives the block and last seq to check, read with the same extractors as a
			// data packet.
			finalBlockNo = BatchServerExtractor.extractDataSend_blockNo(buff);
			finalSeq  = BatchServerExtractor.extractDataSend_seq(buff);
			
			StringBuilder missResult = new StringBuilder();
			int missCount = 0;
			// Builds one flag per seq of that block. For example, finalSeq 5 with seq 3 absent
			// gives "11011" and missCount 1.
			for( int i =1 ; i <= finalSeq ; i++){
				if(dataMap.containsKey(finalBlockNo,i)){
					missResult.append("1");
				}else {
					missResult.append("0");
					missCount++;
				}
			}
			ByteBuf missDataConfirmResponse = BatchServerMessage.missDataConfirmResponse(orgCode, "S", recvFileName, finalBlockNo, finalSeq, missCount, missResult.toString());
			ByteBufUtils.printPretty(TransferType.OUTBOUND, missDataConfirmResponse, "0300", "missDataConfirmResponse",hexMode);
						
			ctx.channel().writeAndFlush(missDataConfirmResponse).awaitUninterruptibly();				
			break;
		}
		default:
		}
	}

	/**
	 * Compares absolute, normalized forms, so base /data/recv with target /data/recv/../etc
	 * becomes /data/etc and is rejected. Path.startsWith compares whole name elements, so
	 * /data/recv2 does not count as inside /data/recv. The target is returned unnormalized.
	 */
	private static Path requireInside(Path base, Path target) throws IOException {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path normalizedTarget = target.toAbsolutePath().normalize();
		if (!normalizedTarget.startsWith(normalizedBase)) {
			throw new IOException("Path outside of base directory : " + target);
		}
		return target;
	}

	/**
	 * Sends packets of the current file from offset until the file ends or a block fills with
	 * FINAL_SEQ packets, then asks the peer to confirm that block. Fields keep the position, so
	 * each call continues where the last one stopped.
	 */
	private void dataSend( ChannelHandlerContext ctx) throws IOException{
		RandomAccessFile raf = null;
		// Used to tell an exact end of file from a full packet. For example, with 4055-byte
		// packets an 8110-byte file ends at seq 2, where sumFileSize equals the size even though
		// the read filled the buffer.
		long realFileSize = Files.size(nowPath);
		int actualLength = 0;
		boolean isFinalSeq = false;
		
		try {
			raf = new RandomAccessFile(nowPath.toFile(),"r");
			while (loop) {
				log.info( "send offset : " +offset);
				byte[] data = new byte[dataPacketSize];
				
				// Each read seeks explicitly, because offset, not the file pointer, tracks
				// progress across calls.
				raf.seek(offset);
				// An empty file reads -1, which counts as 0 bytes.
				actualLength = Math.max(raf.read(data), 0);
				
				sumFileSize += actualLength;
				// Last packet of the file. For example, a 10000-byte file with 4055-byte packets
				// sends 4055, 4055, then 1890 bytes as seq 3, and the buffer is trimmed to those
				// 1890 bytes.
				if(actualLength < dataPacketSize || realFileSize == sumFileSize){
					byte[] actualBytes = new byte[actualLength];
					System.arraycopy(data, 0, actualBytes, 0, actualLength);
					data = actualBytes;
					
					//MissDataMap 에 offset 정보 put
					missNumAddrMap.put(block, seq, offset);
					// Packets that end within the bytes the peer already reported are not resent.
					// For example, with alRecvSize 8110 and 4055-byte packets, seq 1 (sum 4055)
					// and seq 2 (sum 8110) are skipped and seq 3 is sent. Their offsets are still
					// recorded so a miss report can find them. An empty file still sends its one empty
					// packet.
					if(alRecvSize < sumFileSize || realFileSize == 0) {
						ByteBuf dataBuf = BatchServerMessage.dataSend(orgCode, "S", nowSendFileName, data, block, seq);
						
						ByteBufUtils.printPrettySimple(TransferType.OUTBOUND, dataBuf, "0320", "data Send End",hexMode, block+","+seq);
						ctx.channel().writeAndFlush(dataBuf).awaitUninterruptibly();
					} else{
						log.info("0320 SendData block {} , seq {} Skipped",block,seq);
					}
					loop = false;
				}else{
					//MissDataMap 에 offset 정보 put
					missNumAddrMap.put(block, seq, offset);
					
					if(alRecvSize < sumFileSize) {
						ByteBuf dataBuf = BatchServerMessage.dataSend(orgCode, "S", nowSendFileName, data, block, seq);
						ByteBufUtils.printPrettySimple(TransferType.OUTBOUND, dataBuf, "0320", "data Send Next",hexMode, block+","+seq);
						ctx.channel().writeAndFlush(dataBuf).awaitUninterruptibly();
					} else{
						log.info("0320 SendData block {} , seq {} Skipped",block,seq);
					}

					// After the 100th packet of a block, seq wraps to 1 and block advances, but
					// the confirm request must still name the finished block, hence block-1 below.
					if(seq >= FINAL_SEQ){
						isFinalSeq = true;
						seq = 1;
						block++;
						offset+=dataPacketSize;
						break;
					}
					seq++;
					offset+=dataPacketSize;
				}
			}
		}finally {
			if(raf != null){
				raf.close();
			}
		}
		ByteBuf missConfirmBuf = null;
		if(isFinalSeq){
			// A full block is confirmed as block-1 with seq 100; otherwise the current block and
			// last seq sent are used, and a file ending exactly on seq 100 takes this second path.
			missConfirmBuf = BatchServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, block-1, FINAL_SEQ);
		}else{
			missConfirmBuf = BatchServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, block, seq);
		}
		ByteBufUtils.printPretty(TransferType.OUTBOUND, missConfirmBuf, "0620", "missDataConfirmRequest",hexMode);
		ctx.channel().writeAndFlush(missConfirmBuf).awaitUninterruptibly();
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Logs only the message text, then passes the exception on to the next handler.
		log.info(cause.getMessage());
		super.exceptionCaught(ctx, cause);
	}
	
	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx)
			throws Exception {
		// Only logs the change and passes the event on; this handler does not alter its writes
		// when the channel becomes unwritable.
		log.info("CMSchannelWritabilityChanged : {}",ctx.channel().toString());
		super.channelWritabilityChanged(ctx);
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}
}
