/*
 * Sends an operation code with a message string through the inherited sendOperation. The short
 * argument is fixed at zero and the byte payload is empty.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;

/**
 * Sends an operation together with a message string.<br>
 * For example:<br>
 * <blockquote><pre>
 *    sender.send(operation, msg);</pre></blockquote>
 */
public class SessionStringCommand extends OperationSendCmd {

    /**
     * Class constructor
     * @param cHandl ConnectionHandler
     */
    public SessionStringCommand(ConnectionHandler cHandl) {
        super(cHandl);
    }

    public ResultCode send(int operation, String msg) {
        // Only the operation and message vary. The short value is always 0 and the byte array is
        // always empty.
        return sendOperation(operation, (short) 0, new byte[0], msg);
    }
}
