/*
 * Callbacks from FileUploadSender: onStart first, then rate-limited onChunk, whose non-SUCCESS
 * result aborts the upload. onSend follows the last packet, then onEnd without a reply or
 * onResponse with one.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.net.Packet;

public interface FileProgressListener {
  void onStart(long length, String files, String remoteAddr);

  ResultCode onChunk(int seq, long offset, long length);

  void onSend(int seq, long length, String remoteAddr);

  void onEnd();

  void onResponse(ResultCode rc, Packet response);
}
