/*
 * Runs both sides of a block-and-sequence file exchange over one Netty connection. channelRead0
 * dispatches each frame on its four-character message id and, for 0600/0610, on a three-character
 * work code. As receiver it acknowledges a start request and prepares a temp file on 0630. It then
 * buffers 0310/0320 payloads in memory by block and sequence and reports gaps on 0620. On 0600/003
 * it joins the buffers into the temp file and moves it to the receive directory. As sender it
 * lists a per-org directory on a 0600/001 'S' request and offers each file with 0630, then streams
 * it through dataSend one block of up to 100 sequences at a time, resending gaps reported in 0300.
 * Progress lives in instance fields between frames, so frames must come in this order: 0640, 0300
 * and 0610 use the fileIterator and nowPath set by the start branch.
 */
package mb.fw.net.kftc.file.cmsserver;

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

public class CMSServerHandler extends SimpleChannelInboundHandler<Object> {

  private static final Logger log = LoggerFactory.getLogger(CMSServerHandler.class);
  
  /**
   * Passed to every ByteBufUtils print call to choose how frames are logged.
   */
  boolean hexMode;
  
  /** The org code. */
  String orgCode;
  
  /*
   * 받은 Dataframe
   */
  int dataframe;
  /*
   * 실제 받은 전송해야하는 Dataframe
   */
  int exchangedDataframe;
  /*
   * 파일 수신  경로
   */
  String recvTempFilePath;
  /**
   * Completed files are moved into a subdirectory of this path named after the sender's org code,
   * once checkPathName accepts that code.
   */
  String recvFilePath;
  
  /*
   * 파일 전송 경로
   */
  String sendFilePath;

  /**
   * Receive-side state set by 0630: the announced name, the announced size (only logged beside the
   * written size) and the temp file that the 003 step appends to.
   */
  String recvFileName;
  long fileSize;
  Path tmpRecvFile;
  
  /*
   * 수신시 문서 분할 블록 , 시퀀스
   */
  static final int FINAL_SEQ = 100;
  static final int FINAL_BLOCK = 9999;
  /**
   * Subtracted from the negotiated frame size, with 4 added back, to get the payload bytes carried
   * by each data frame.
   */
  static final int DATA_INDEX = 43; 
  
  /**
   * Fixed list of the send directory taken at work start; nowPath is the file being sent and is
   * deleted only after the peer confirms it with 0610.
   */
  Iterator<Path> fileIterator;
  Path nowPath;
  String nowSendFileName;
  
  /**
   * Received payloads keyed by (block, seq); a resent frame with the same key replaces the earlier
   * one, and 0630 clears the map so each file starts empty.
   */
  MultiKeyMap<Integer, byte[]> dataMap = new MultiKeyMap<Integer, byte[]>();
  
  /**
   * Last block and sequence announced by the peer's 0620; the 003 step writes blocks 1 through
   * finalBlockNo.
   */
  int finalBlockNo = 1;
  int finalSeq = 1;
  
  /*
   * 송신시 문서 분할 블록 , 시퀀스
   */
  int seq = 1;
  /**
   * Send cursor: block/seq of the next frame, file offset of the next read and the running total
   * of bytes read; 0640 resets them and each dataSend call resumes where the previous block
   * stopped.
   */
  int block = 1;
  long offset = 0;
  int dataPacketSize = 0;
  long sumFileSize = 0;
  /**
   * Cleared once the last chunk of the file is handled; the 0300 case uses it to choose between
   * the next block and the completion request.
   */
  boolean loop = true;
  /**
   * Bytes the peer says it already holds; chunks whose running total does not exceed it are
   * skipped instead of sent.
   */
  long alRecvSize = 0;
  
  /**
   * File offset of each sent (block, seq), so a gap reported in 0300 can be reread and resent; an
   * entry from an earlier file is overwritten when the same pair is sent again.
   */
  MultiKeyMap<Integer, Long> missNumAddrMap = new MultiKeyMap<Integer, Long>();
  
  /**
   * The Constant resCodeMessage.
   */
  public static Map<String, String> resCodeMessage = new HashMap<>();
  
  /**
   * Like resCodeMessage, these map three-digit result codes to descriptions; all three are filled
   * once by the static block below.
   */
  public static Map<String, String> fileInquiryMessage = new HashMap<>();
  public static Map<String, String> fileCancelMessage = new HashMap<>();
  
  /** The Constant Code Message. */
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
   * CMSServer 작업 구분 전역 변수 설정.
   */
  public CMSServerHandler(String orgCode, int dataframe, String recvTempFilePath, String recvFilePath, String sendFilePath, boolean hexMode) {
    // Only stores configuration; transfer state starts from the field initialisers and is then set
    // by the frames themselves.
    this.hexMode = hexMode;
    this.orgCode = orgCode;
    this.dataframe = dataframe;
    this.recvTempFilePath = recvTempFilePath;
    this.recvFilePath = recvFilePath;
    this.sendFilePath = sendFilePath;
  }

  /**
   * The lifecycle overrides add at most a log line and then delegate, so the event still travels
   * down the pipeline.
   */
  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    log.info("CMSchannelActive : {}", ctx.channel().toString());
    super.channelActive(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    log.info("CMSchannelInactive : {}", ctx.channel().toString());    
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
  protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {

    // The cast requires each message to be a ByteBuf; SimpleChannelInboundHandler releases it
    // after this method returns, so buff must not be kept past this call.
    ByteBuf buff = (ByteBuf) msg;
    
    ByteBuf resBuff = null;
    ByteBuf logBuf = null;
    String sendDateStr = "";
    
    // Ids that no case matches fall to default and get no reply.
    String msgId = CMSServerExtractor.extractMessageId(buff);
    CMSServerExtractor.extractResponseCode(buff);

    
    switch (msgId) {
    
    //기동요청
    case "0600" : 
      // Work code 001 starts a session, 003 completes a received file and 004 ends work; any other
      // code gets no reply.
      String workAdminInfo = CMSServerExtractor.extractWorkAdminInfo(buff);
      log.info("[ " + msgId + " , " + workAdminInfo + " ]");
      switch (workAdminInfo) {
      
      case "001" : 
        
        //기동 요청확인
        ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workStartRequest", hexMode);
        
        //기준구분자 S면 송신 R이면 수신 

        String srCode = CMSServerExtractor.extractSRCode(buff);
        // 'S' makes this side the sender and 'R' the receiver; any other value is answered with
        // nothing.
        String recvOrgCode = CMSServerExtractor.extractOrgCode(buff);
        
        switch (srCode) {
        
        //송신 작업 
        case "S" : 
          
          log.info("센터 기준 송신 업무 ");
          
          // checkPathName rejects an org code holding separators or dot names, so the listing
          // stays one level below sendFilePath.
          String dir = sendFilePath + File.separator + checkPathName(recvOrgCode);
          
          Path dirPath = Paths.get(dir);
          
          // toList builds the whole list before try-with-resources closes the directory stream;
          // files added later are not sent in this session.
          try (Stream<Path> files = Files.list(dirPath)) {
            fileIterator = files.toList().iterator();
          }
          
          // Ten-digit month-day-hour-minute-second stamp carried in the response.
          sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
          resBuff = CMSServerMessage.workStartResponse(orgCode, srCode, "", "", "", sendDateStr);
          // The copy is taken before the write because Netty releases a written buffer once it is
          // flushed, so only the copy is safe to print afterwards.
          logBuf = Unpooled.copiedBuffer(resBuff);

          // Blocks until the write completes, so the start response goes out before the 0630 offer
          // or the end request.
          ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
          ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "workStartResponse", hexMode);
          
          // With an empty directory, work ends at once with a 0600 end request instead of a file
          // offer.
          if (fileIterator.hasNext()) {
            
            // Offers the first file with its name, the configured frame size and its byte size;
            // the peer's 0640 answer starts dataSend.
            nowPath = fileIterator.next();
            nowSendFileName = nowPath.getFileName().toString();
            
            //파일수신 요청
            resBuff = CMSServerMessage.fileInfoRecvRequest(orgCode, srCode, nowSendFileName, dataframe, Files.size(nowPath));
            logBuf = Unpooled.copiedBuffer(resBuff);

            ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
            ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0630", "fileInfoRecvRequest", hexMode);
            
          } else {
            
            //기동종료
            resBuff = CMSServerMessage.workEndRequest(orgCode, srCode, "", "", "", sendDateStr);
            logBuf = Unpooled.copiedBuffer(resBuff);

            ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
            ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0600", "workEndRequest", hexMode);
            
          }
          
          
          break;

        case "R" : 
          // The receiving side only acknowledges here; the file itself begins with the peer's
          // 0630.
          sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
          resBuff = CMSServerMessage.workStartResponse(orgCode, srCode, "", "", "", sendDateStr);
          logBuf = Unpooled.copiedBuffer(resBuff);

          ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
          ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "workStartResponse", hexMode);
            
          break;
          
        }

        break;

      //파일 전송완료 요청
      case "003" :
        //1번 블록/시퀀스부터 순서대로 데이터를 붙여서 파일 write
        ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteRequest", hexMode);
        // Blocks are appended in order and each block stops at its first absent sequence; e.g.
        // with finalBlockNo 2, block 1 holding seqs 1-100 and block 2 holding 1-37, 137 payloads
        // are written.
        for (int i = 1; i <= finalBlockNo; i++) {
          for (int j = 1 ;; j++) {
            byte[] data = dataMap.get(i, j);
            if (data == null) 
              break;
           
            // CREATE recreates the temp file when the 0630 step deleted an old one; APPEND keeps
            // the chunks in map order.
            Files.write
            (tmpRecvFile, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                StandardOpenOption.WRITE);
          }
        }
        
        // The announced size is only logged next to the written size; a mismatch does not stop the
        // move.
        log.info("Received FileSize : {} , RealFileSize : {}", fileSize, Files.size(tmpRecvFile));
        
        // The destination subdirectory is named by the org code in this frame, read afresh rather
        // than taken from 0630.
        recvOrgCode = CMSServerExtractor.extractOrgCode(buff); 
        Path recvDir = Paths.get(recvFilePath + File.separator + checkPathName(recvOrgCode));
        
        // The per-org directory is created on first use; the move that follows replaces any file
        // of the same name.
        if (!Files.exists(recvDir)) {
          Files.createDirectories(recvDir);
        }
         
        //수신 완료 파일 이동 - replace 옵션
        Files.move(tmpRecvFile, Paths.get(recvDir.toString(), tmpRecvFile.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        
        sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
        // Answers with the name recorded in 0630; the sending side handles this reply under its
        // 0610 case.
        ByteBuf fileSendCompleteResponse = CMSServerMessage.fileSendCompleteResponse(orgCode, "S", recvFileName, "", "", sendDateStr);
        ByteBufUtils.printPretty(TransferType.OUTBOUND, fileSendCompleteResponse, "0610", "fileSendCompleteResponse", hexMode);
        ctx.channel().writeAndFlush(fileSendCompleteResponse).awaitUninterruptibly();
      
        break;
        
      //기동 종료 요청
      case "004" : 
        // Answers the peer's work end; no transfer state is reset here.
        sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
        ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workEndRequest", hexMode);
        ByteBuf workEndResponse = CMSServerMessage.workEndResponse(orgCode, "S", "", "", "", sendDateStr);
        ByteBufUtils.printPretty(TransferType.OUTBOUND, workEndResponse, "0610", "workEndResponse", hexMode);
        ctx.channel().writeAndFlush(workEndResponse).awaitUninterruptibly();
      
        break;        
      
      }
      
      break;
    //기동응답
    case "0610" : 
      workAdminInfo = CMSServerExtractor.extractWorkAdminInfo(buff);
      log.info("[ " + msgId + " , " + workAdminInfo + " ]");
      switch (workAdminInfo) {
      
      // Work code 002 falls through to 003, so both count as confirmation of the file just sent.
      case "002" :
      
      //파일 전송완료 응답
      case "003" : 
        
        // The next file's 0630 offer leads to a fresh 0640, which resets the send counters before
        // any data is read.
        if (fileIterator.hasNext()) {
          
          ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteResponse Next", hexMode);
          //파일 삭제
          Files.deleteIfExists(nowPath);
          
          //다음파일에 대한 파일 수신 요청
          nowPath = fileIterator.next();
          nowSendFileName = nowPath.getFileName().toString();
          
          resBuff = CMSServerMessage.fileInfoRecvRequest(orgCode, "S", nowSendFileName, dataframe, Files.size(nowPath));
          logBuf = Unpooled.copiedBuffer(resBuff);

          ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
          ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0630", "fileInfoRecvRequest", hexMode);
          
        } else {
          
          // After the last file the server asks to end work; the peer's 0610/004 reply is only
          // logged.
          ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "fileSendCompleteResponse Final", hexMode);
          //마지막 파일 삭제
          Files.deleteIfExists(nowPath);
          
          //기동종료 요청
          sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
          resBuff = CMSServerMessage.workEndRequest(orgCode, "S", "", "", "", sendDateStr);
          logBuf = Unpooled.copiedBuffer(resBuff);

          ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
          ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, "0600", "workEndRequest", hexMode);
          
        }
        
        break;
      case "004" : 
        
        ByteBufUtils.printPretty(TransferType.INBOUND, buff, msgId, "workEndResponse", hexMode);
        break;        
      
      }
      break;
      
    // 파일 수신요청 
    case "0630" :
      log.info("[ " + msgId + "]");

      ByteBufUtils.printPretty(TransferType.OUTBOUND, buff, msgId, "fileInfoRecvRequest", hexMode);

      // The receiving side takes the peer's frame size as given and echoes it in 0640; only the
      // sending side takes the smaller of the two.
      this.exchangedDataframe = CMSServerExtractor.extractFileInfo_dataframe(buff);
      recvFileName = CMSServerExtractor.extractFilename(buff);
     
      fileSize = CMSServerExtractor.extractFileInfo_filesize(buff);
      // 이전 파일의 데이터가 새 파일에 붙지 않도록 비운다
      dataMap.clear();
      
      // Both the org code and the file name are checked, so the temp path stays inside
      // recvTempFilePath.
      String recvOrgCode = checkPathName(CMSServerExtractor.extractOrgCode(buff));
      tmpRecvFile = Paths.get(recvTempFilePath + File.separator + recvOrgCode, checkPathName(recvFileName));
      
      Path recvTempDir = Paths.get(recvTempFilePath + File.separator + recvOrgCode);
      
      if (!Files.exists(recvTempDir)) {
        Files.createDirectories(recvTempDir);
      }
      
      // Either branch leaves no old content: a missing file is created empty, and an existing one
      // is deleted and then recreated by the first append in the 003 step.
      if (Files.notExists(tmpRecvFile)) {
        Files.createFile(tmpRecvFile);
      } else {
        Files.delete(tmpRecvFile);
      }
      
      // Reports 0 bytes already held, so the sender's resume rule in dataSend skips nothing.
      resBuff = CMSServerMessage.fileInfoRecvResponse(orgCode, "R", recvFileName, exchangedDataframe, 0);
      logBuf = Unpooled.copiedBuffer(resBuff);

      ctx.channel().writeAndFlush(resBuff).awaitUninterruptibly();
      ByteBufUtils.printPretty(TransferType.OUTBOUND, logBuf, msgId, "fileInfoRecvResponse", hexMode);
      
      break;      
      
    case "0640" :
      log.info("[ " + msgId + "]");
      ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0640", "fileInfoRecvResponse", hexMode);
      // Resets the per-file counters, including the receive-side finalBlockNo and finalSeq.
      finalBlockNo = 1;
      finalSeq = 1;
      seq = 1;
      block = 1;
      offset = 0;
      dataPacketSize = 0;
      sumFileSize = 0;
      loop = true;
      alRecvSize = 0;
      
      //Dataframe 비교
      //실제 사용할 Dataframe 교환
      //이어받을 데이터 있다면 전송

      alRecvSize = CMSServerExtractor.extractFileInfo_filesize(buff);
      int exchangeDataframe = CMSServerExtractor.extractFileInfo_dataframe(buff);
      
      // The smaller frame size wins; e.g. 4096 configured and 2048 offered gives 2048.
      if (dataframe <= exchangeDataframe) {
        this.exchangedDataframe = dataframe;
      } else {
        this.exchangedDataframe = exchangeDataframe;
      }
      
      log.info("exchanged Dataframe : " + exchangedDataframe);

      if (alRecvSize > 0) {
        log.info("Aready Recevied Bytes {} ", alRecvSize);
      }
      
      //전송 패킷 길이 계산
      dataPacketSize = exchangedDataframe + 4 - DATA_INDEX;
 
      // With 2048 negotiated, each frame carries 2048 + 4 - 43 = 2009 payload bytes.
      log.info("data packetSize  = " + dataPacketSize);

      // Sends the first block, or the whole file if it fits in 100 sequences, and ends with a 0620
      // gap check.
      dataSend(ctx);
      
      break;
      
      
    case "0300" : 
      
      log.info("[ " + msgId + "]");
      ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0320", "data recv", hexMode);
      
      // Block number and miss count are read at offsets 32 (4 chars) and 39 (3 chars); the string
      // of up to 100 '1'/'0' flags starts at 42.
      int resBlockNo = ByteBufExtractor.getStringToInt(buff, 32, 4);
      int resMissCount = ByteBufExtractor.getStringToInt(buff, 39, 3);
      
      if (resMissCount > 0) {
        String missCheckData = ByteBufExtractor.getStringTrim(buff, 42, FINAL_SEQ);
        // The one-element array lets the lambda advance the sequence; the character at index i
        // stands for seq i+1, e.g. "1101" resends only seq 3.
        int[] checkSeq = new int[]{1};
        //누락데이터 재전송
        try (RandomAccessFile missRaf = new RandomAccessFile(nowPath.toFile(), "r")) {

          missCheckData.chars().forEach(c -> {
            
            if (c == '0') {
            
              // Reuses the offset dataSend recorded for this (block, seq), so the resent bytes
              // match the first send.
              long missOffset = missNumAddrMap.get(resBlockNo, checkSeq[0]);
              
              byte[] missData = new byte[dataPacketSize];
              int missActualLength = 0;
              try {
                
                missRaf.seek(missOffset);
                missActualLength = missRaf.read(missData);
                
                // A short read at end of file trims the buffer, so the last frame keeps its real
                // length.
                if (missActualLength < dataPacketSize) {
                  byte[] missActualBytes = new byte[missActualLength];

                  System.arraycopy(missData, 0, missActualBytes, 0, missActualLength);
                  
                  missData = missActualBytes;
                  
                }
                
                ByteBuf missDataBuf = CMSServerMessage.missDataSend(orgCode, "S", nowSendFileName, missData, resBlockNo, checkSeq[0]);
                ByteBufUtils.printPretty(TransferType.OUTBOUND, missDataBuf, "0310", "missDataBuf", hexMode);
                
                ctx.channel().writeAndFlush(missDataBuf).awaitUninterruptibly();

              } catch (IOException ioe) {
                
                // A failed reread is logged and the remaining gaps are still processed.
                log.error("Miss Data Extract Fail ", ioe);
                
              }
            }
  
            checkSeq[0]++;
  
          });
        }
        
        //누락데이터 확인 전송
        ByteBuf missConfirmBuf = CMSServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, resBlockNo, ByteBufExtractor.getStringToInt(buff, 36, 3));
        // After the resends the gap check is repeated with the seq count read at offset 36, and
        // each new 0300 with misses repeats this branch.
        ByteBufUtils.printPretty(TransferType.OUTBOUND, missConfirmBuf, "0620", "missDataConfirmRequest", hexMode);
        ctx.channel().writeAndFlush(missConfirmBuf).awaitUninterruptibly();
      
      } else {
        
        
        // With no gaps: if dataSend already reached end of file, the completion request is sent
        // and says whether more files remain; otherwise the next block is sent.
        if (!loop) {
          //송신 종료 ->0600 파일 전송완료 요청
          sendDateStr = DateFormatUtils.format(new Date(), "MMddHHmmss");
          ByteBuf fileSendCompleteRequest = CMSServerMessage.fileSendCompleteRequest(orgCode, "S", nowSendFileName, "", "", sendDateStr, fileIterator.hasNext());
          ByteBufUtils.printPretty(TransferType.OUTBOUND, fileSendCompleteRequest, "0600", "fileSendCompleteRequest", hexMode);
          
          ctx.channel().writeAndFlush(fileSendCompleteRequest).awaitUninterruptibly();
        
        } else {
          
          dataSend(ctx);
          
          
        }
        
        
        
      }
      
      break;

    case "0310" :
    case "0320" :
      log.info("[ " + msgId + "]");
      //데이터 부분만 추출해서 memory에 Map에 넣는다.
      byte[] data = CMSServerExtractor.extractDataSend_data(buff);
      int blockNo = CMSServerExtractor.extractDataSend_blockNo(buff);
      // This local seq shadows the send-side field, so receiving frames never moves the send
      // cursor.
      int seq = CMSServerExtractor.extractDataSend_seq(buff);
      
      ByteBufUtils.printPrettySimple(TransferType.INBOUND, buff, "0320", "data recv", hexMode, blockNo + "," + seq);
      
      // 0310 resends and 0320 frames share the map; a repeated key replaces the earlier payload.
      dataMap.put(blockNo, seq, data);
      
      break;

    case "0620" : 
      log.info("[ " + msgId + "]");
      ByteBufUtils.printPretty(TransferType.INBOUND, buff, "0620", "missDataConfirmRequest", hexMode);
      // Only the announced block is checked, for seqs 1..finalSeq; e.g. finalSeq 5 with seq 3
      // absent gives "11011" and missCount 1.
      finalBlockNo = CMSServerExtractor.extractDataSend_blockNo(buff);
      finalSeq = CMSServerExtractor.extractDataSend_seq(buff);
      
      int missCount = 0;
      
      StringBuilder missResult = new StringBuilder();
      
      for (int i = 1; i <= finalSeq; i++) {
        if (dataMap.containsKey(finalBlockNo, i)) {
          missResult.append("1");
        } else {
          missResult.append("0");
          missCount++;
        }
      }
      
      // The flags go back in a 0300, which the sending side reads in its 0300 case.
      ByteBuf missDataConfirmResponse = CMSServerMessage.missDataConfirmResponse(orgCode, "S", recvFileName, finalBlockNo, finalSeq, missCount, missResult.toString());
      ByteBufUtils.printPretty(TransferType.OUTBOUND, missDataConfirmResponse, "0300", "missDataConfirmResponse", hexMode);
      
      ctx.channel().writeAndFlush(missDataConfirmResponse).awaitUninterruptibly();
      
      break;
    
    default:
      break;

    }

    
  }

  // 경로 구성 요소 단일 이름 확인
  private static String checkPathName(String name) throws IOException {
    // Accepts only a single name: it rejects '/' or '\' anywhere, "." and "..", and any name with
    // a root; e.g. "A001" is returned as is and ".." throws, while null passes through unchanged.
    if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
        || ".".equals(name) || "..".equals(name) || Paths.get(name).getRoot() != null)) {
      throw new IOException("Invalid path name : " + name);
    }
    return name;
  }

  //데이터 송신
  private void dataSend(ChannelHandlerContext ctx) throws IOException {

    // Reads nowPath from the shared offset in dataPacketSize chunks and sends one block, stopping
    // after seq 100 or at end of file, then sends a 0620 gap check.
    RandomAccessFile raf = null;
    
    // realFileSize lets a file that ends exactly on a chunk boundary finish without an extra empty
    // read; e.g. 4018 bytes in 2009-byte chunks ends at seq 2.
    long realFileSize = Files.size(nowPath);

    byte[] data;
    int actualLength = 0;
    boolean isFinalSeq = false;

    try {
      raf = new RandomAccessFile(nowPath.toFile(), "r");
      
      while (loop) {
        
        log.info("send offset : " + offset);
        
        data = new byte[dataPacketSize];

        raf.seek(offset);
        // 빈 파일은 -1 을 읽으므로 0 바이트로 본다
        actualLength = Math.max(raf.read(data), 0);

        // The running total is compared with alRecvSize to skip bytes already held, and with
        // realFileSize to spot the last chunk.
        sumFileSize += actualLength;
        
        // 파일 마지막 seq
        if (actualLength < dataPacketSize || realFileSize == sumFileSize) {

          // E.g. 5000 bytes in 2009-byte chunks with nothing held: seqs 1 and 2 read 2009 bytes
          // each, seq 3 reads 982, is trimmed and sent, and the loop ends at block 1 seq 3.
          byte[] actualBytes = new byte[actualLength];

          System.arraycopy(data, 0, actualBytes, 0, actualLength);
          
          data = actualBytes;

          // 누락데이터 재전송용 offset 기록
          missNumAddrMap.put(block, seq, offset);

          // 빈 파일도 빈 데이터 전문 하나를 보낸다
          if (alRecvSize < sumFileSize || realFileSize == 0) {
            ByteBuf dataBuf = CMSServerMessage.dataSend(orgCode, "S", nowSendFileName, data, block, seq);
            ByteBufUtils.printPrettySimple(TransferType.OUTBOUND, dataBuf, "0320", "data Send End", hexMode, block + "," + seq);
            ctx.channel().writeAndFlush(dataBuf).awaitUninterruptibly();
            
          } else {
            log.info("0320 SendData block {} , seq {} Skipped", block, seq);
          }
          
          //마지막 말점 찍기
          loop = false;

        } else {

          missNumAddrMap.put(block, seq, offset);
          
          // With alRecvSize 2009, seq 1 brings the total to 2009 and is skipped, so seq 2 is the
          // first frame sent.
          if (alRecvSize < sumFileSize) {
            ByteBuf dataBuf = CMSServerMessage.dataSend(orgCode, "S", nowSendFileName, data, block, seq);
            ByteBufUtils.printPrettySimple(TransferType.OUTBOUND, dataBuf, "0320", "data Send Next", hexMode, block + "," + seq);
            
            ctx.channel().writeAndFlush(dataBuf).awaitUninterruptibly();
            
          } else {
            log.info("0320 SendData block {} , seq {} Skipped", block, seq);
          }
          
          // block , seq 1씩 플러스
          if (seq >= FINAL_SEQ) {
            // 블록 마지막 seq - 다음 block 으로 넘기고 누락 확인 요청
            isFinalSeq = true;
            // The cursor is left at block+1 seq 1, so the next call after a clean 0300 continues
            // from there.
            seq = 1;
            ++block;
            offset += dataPacketSize;
            break;
          }
          
          // seq and offset advance together, so offset stays ((block-1)*100 + seq-1) *
          // dataPacketSize.
          ++seq;
          offset += dataPacketSize;
        }
      }
    } finally {
      // Closed even when a read or write throws.
      if (raf != null) {
        raf.close();
       }
    }
    
    ByteBuf missConfirmBuf = null;
    
    // After a full block the counters already point past it, so block - 1 and 100 name the block
    // just sent; at end of file the current block and seq name the last frame.
    if (isFinalSeq) {
      missConfirmBuf = CMSServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, block - 1, FINAL_SEQ);
      
    } else {
      missConfirmBuf = CMSServerMessage.missDataConfirmRequest(orgCode, "S", nowSendFileName, block, seq);
      
    }
    
    //0620 누락데이터 확인 요청 후 전송 종료 
    ByteBufUtils.printPretty(TransferType.OUTBOUND, missConfirmBuf, "0620", "missDataConfirmRequest", hexMode);

    // The peer's 0300 answer to this request decides between resending gaps, sending the next
    // block and completing the file.
    ctx.channel().writeAndFlush(missConfirmBuf).awaitUninterruptibly();

  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Only the message is logged; the exception then continues down the pipeline.
    log.info(cause.getMessage());
    super.exceptionCaught(ctx, cause);
  }

  @Override
  public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
    // Changes are only logged; writes in this handler wait on each future with
    // awaitUninterruptibly and do not check writability.
    log.info("CMSchannelWritabilityChanged : {}", ctx.channel().toString());
    super.channelWritabilityChanged(ctx);
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    super.channelReadComplete(ctx);
  }

  
}
