/*
 * Runs a WebSocket endpoint at "/socket" that logs each opened session and echoes every text or
 * binary message back by returning it as the reply; closing a session does nothing. The outer
 * class only supplies a factory that builds a new instance.
 */
package com.evvania.katalon.webserver;

import com.evvania.katalon.logging.LogUtil;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

public class WebSocketServer {
  public static WebSocketServer create() {
    return new WebSocketServer();
  }

  

  @ServerEndpoint("/socket")
  public static class WebSocketEndpoint {
    @OnOpen
    public void myOnOpen(Session session) {
      LogUtil.logInfo("WebSocket opened: " + session.getId());
    }

    @OnMessage
    public String handleTextMessage(String message) {
      LogUtil.logInfo("New Text Message Received");
      return message;
    }

    /**
     * Binary messages are accepted up to 1,024,000 bytes, a limit set only on this handler and not
     * on the text one.
     */
    @OnMessage(maxMessageSize=1024000L)
    public byte[] handleBinaryMessage(byte[] buffer) {
      LogUtil.logInfo("New Binary Message Received");
      return buffer;
    }

    @OnClose
    public void onClose(Session session) throws IOException {
    }


  }
}
