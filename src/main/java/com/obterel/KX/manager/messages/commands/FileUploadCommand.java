/*
 * Uploads one file or a comma-separated list of files to the peer as command 0x408, split into
 * packets by PacketBuilder and sent through a FileUploadSender. sendFile reads a whole file into
 * memory and calls sendBytes. sendFiles builds a header describing every file and streams it,
 * followed by the file contents, through sendStream. Both paths call prepareSender, which resets
 * the per-transfer counters and raises the connection's idle timeout to one minute. The sender
 * updates this object's fields as packets go out and restores the saved timeout after the last
 * packet.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ResultCode;

import app.net.AcceptedConnection;
import app.net.ConnectionHandler;
import app.net.SyncResponseWaiter;
import protocol.DeviceHandler;
import protocol.PacketBuilder;
import protocol.PacketSender;
import sync.FileRemover;

public class FileUploadCommand extends DeviceHandler {

  public static final int INCOMMAND_ID = 0x408;
  static final Logger LOG = Log.getLogger(FileUploadCommand.class);
  public static final String FILE_SEP = ",";

  public static final String FILEHEAD = "ATEN~!@#ATEN%^&*";
  /**
   * Optional; every call on it in the sender is guarded by a null check.
   */
  FileProgressListener listener;

  /**
   * Milliseconds the sender sleeps after a packet; the sender resets it to 0 for each packet and
   * sets it to 50 when throttling.
   */
  int interval = 0;
  /**
   * Minimum milliseconds between onChunk progress reports; 0 reports every packet.
   */
  int progressInterval = 1000;
  long lastProgressTime = 0;
  int packetCount = 0;
  long startTime = 0;
  String fileNames = "";
  long totalSize = 0;
  /**
   * Set by FileChunkResponseHandler on a failure reply and read by the sender before each packet;
   * volatile so the write is seen across threads.
   */
  volatile boolean cancelled = false;
  /**
   * Idle timeout saved by prepareSender and restored by the sender once the final reply is
   * collected.
   */
  int savedMaxIdleTime = 0;

  private int type;
  /**
   * Set by sendFiles and handed to FileRemover by cleanup after a stream failure.
   */
  private String paths[];

  /**
   * Created by the sender with the first packet and waited on after the last one.
   */
  SyncResponseWaiter responseHandler;

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public void setProgressInterval(int interval) {
    this.progressInterval = interval;
  }

  public FileUploadCommand(int type, ConnectionHandler peer, FileProgressListener cb) {
    super(null, null, peer);
    listener = cb;
    this.type = type;
  }

  public ResultCode sendFile(String file) {
    File srcFile = new File(file);

    // The length is narrowed to int, so this path is limited to files under 2 GiB; a missing file
    // has length 0 and returns SUCCESS without sending.
    int filesize = (int) srcFile.length();
    if (filesize == 0) {
      return ResultCode.SUCCESS;
    }

    fileNames = file;
    totalSize = filesize;

    byte buffer[] = new byte[filesize];
    InputStream is = null;

    try {
      try {
        is = new BufferedInputStream(new FileInputStream(srcFile));
        int rdsize = 0;
        // Loops until the buffer is full, because a single read may return fewer bytes than asked.
        while (rdsize < buffer.length) {
          int read = is.read(buffer, rdsize, buffer.length - rdsize);
          if (read > 0) {
            rdsize += read;
          } else if (read < 0) {
            throw new IOException("Unexpected end of file: " + file);
          }
        }
      } finally {
        if (is != null) {
          is.close();
        }
      }
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
      return ResultCode.FAIL;
    } catch (IOException ex) {
      ex.printStackTrace();
      return ResultCode.FAIL;
    }

    return sendBytes(buffer, 0, filesize);
  }

  private void cleanup() {
    try {
      if (paths != null && paths.length > 0) {
        new FileRemover(paths);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public ResultCode sendFiles(String files) {
    // Names are split on FILE_SEP, so a path containing a comma cannot be uploaded.
    paths = files.split(FILE_SEP);
    File[] srcFiles = new File[paths.length];
    long totalSize = 0;
    for (int i = 0; i < paths.length; i++) {
      srcFiles[i] = new File(paths[i]);
      totalSize += srcFiles[i].length();
    }

    // When every file is empty or missing, nothing is sent and SUCCESS is returned.
    if (totalSize == 0) {
      return ResultCode.SUCCESS;
    }

    fileNames = files;
    this.totalSize = totalSize;
    // header: magic, type, header length, file count, file sizes, file names
    int headerLength = FILEHEAD.length() + 2 + 2 + 2 + 8 * paths.length
        + files.getBytes(StandardCharsets.UTF_8).length;
    // The header plus 6 more bytes must fit in 1024, so a long file list fails with EXCEED_LIMIT
    // before any file is opened.
    if (headerLength + 6 > 1024) {
      return ResultCode.EXCEED_LIMIT;
    } else {
      byte headerBytes[] = new byte[headerLength];
      ByteBuffer header = ByteBuffer.wrap(headerBytes);

      try {
        header.put(FILEHEAD.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
        return ResultCode.FAIL;
      }

      // ByteBuffer is big-endian by default, so type, length and count are written as 2-byte
      // big-endian values and each size as an 8-byte big-endian long.
      header.putShort((short) type);
      header.putShort((short) headerLength);
      header.putShort((short) paths.length);
      for (File srcFile : srcFiles) {
        header.putLong(srcFile.length());
      }
      try {
        header.put(files.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
        return ResultCode.FAIL;
      }

      // The length announced to PacketBuilder is the header plus all file bytes, e.g. 58 + 3000 =
      // 3058.
      long len = headerLength + totalSize;
      Vector<InputStream> streams = new Vector<InputStream>();
      SequenceInputStream sis = null;
      ResultCode rc = ResultCode.FAIL;

      try {
        try {
          // The header comes first, followed by the files in list order, matching the order of the
          // sizes written in the header.
          streams.add(new ByteArrayInputStream(headerBytes));

          for (int i = 0; i < paths.length; i++) {
            // A missing file throws FileNotFoundException here, before anything is sent, and rc
            // stays FAIL.
            streams.add(new FileInputStream(srcFiles[i]));
          }

          Enumeration<InputStream> elements = streams.elements();
          sis = new SequenceInputStream(elements);
          rc = sendStream(sis, len);
        } finally {
          if (sis != null) {
            // Closing the SequenceInputStream also closes every component stream it has not
            // finished.
            sis.close();
          } else {
            for (InputStream s : streams) {
              try {
                s.close();
              } catch (IOException closeEx) {
                closeEx.printStackTrace();
              }
            }
          }
        }
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
      } catch (IOException ex) {
        ex.printStackTrace();
        // FileNotFoundException is a subclass caught above, so only other IO failures reach
        // cleanup.
        cleanup();
      }
      return rc;
    }
  }

  public ResultCode sendStream(InputStream is, long len) {
    FileUploadSender sender = prepareSender();
    return PacketBuilder.sendStream(sender, INCOMMAND_ID, is, len);
  }

  private FileUploadSender prepareSender() {
    // The connection must be an AcceptedConnection, since its idle timeout is read and changed
    // here.
    AcceptedConnection conn = (AcceptedConnection) getPeer().getAppConnection();

    // The three-argument constructor gives the sender a ChunkedSequenceCounter instead of a plain
    // SequenceCounter.
    FileUploadSender sender = new FileUploadSender(this, getPeer().getAppConnection(), true);

    // Resets per-transfer state so a reused command object counts from zero and is no longer
    // cancelled.
    lastProgressTime = System.currentTimeMillis();
    packetCount = 0;
    cancelled = false;

    savedMaxIdleTime = conn.getMaxIdleTime();
    conn.setMaxIdleTime(60000); // set to 1 minute for file transfer.
    return sender;
  }

  public ResultCode sendBytes(byte[] buffer, int offset, int len) {
    PacketSender sender = prepareSender();
    return PacketBuilder.sendBytes(sender, INCOMMAND_ID, buffer, offset, len, null);
  }


}
