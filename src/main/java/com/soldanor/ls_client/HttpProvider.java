/*
 * Builds a form-encoded request body line by line and POSTs it in one of two ways. Non-stream
 * answers go through HttpURLConnection; a session stream instead writes the request itself on a
 * plain or TLS socket, parses the status line and headers by hand and returns the rest of the
 * stream. The body keeps growing across addLine calls, so each instance serves one POST, and
 * doPost is the one-line shortcut.
 */
package com.soldanor.ls_client;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * POSTs one or more requests to an address and returns the answer stream. Each request is one
 * line of the body, its parameters url-encoded as in a query string.
 */
class HttpProvider {

  private final String address;

  private final StringBuffer body = new StringBuffer();

  public HttpProvider(String address) {
    this.address = address;
  }

  /**
   * Appends a request line, unless the body would then be longer than limit (0 for no limit).
   * @return false if the line was refused.
   */
  public boolean addLine(HashMap params, int limit) throws IOException {
    StringBuffer line = new StringBuffer();
    // Pairs follow the map's iteration order, e.g. {a=1, b=x y} may give a=1&b=x+y, since
    // URLEncoder turns spaces into plus signs.
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      line.append(line.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
    }
    line.append("\r\n");
    // The limit counts the new line with its CRLF: with 90 characters already held, a 20-character
    // line is refused at limit 100 and the body is left unchanged.
    if (limit > 0 && body.length() + line.length() > limit) {
      return false;
    }
    body.append(line);
    return true;
  }

  /**
   * Sends the request lines added so far.
   * @param stream True for a session stream: it is then read from a socket of its own (an
   * HTTP/1.0 request, so the answer is neither chunked nor kept alive), and closing it closes
   * the socket at once, even while another thread is blocked reading it.
   */
  public InputStream connectAndGetAnswer(boolean stream) throws IOException {
    byte[] content = body.toString().getBytes("UTF-8");
    URL url = new URL(address);
    if (!stream) {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = conn.getOutputStream();
      out.write(content);
      out.close();
      return conn.getInputStream();
    }
    // A URL without an explicit port falls back to the scheme's default, e.g. 443 for https.
    int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    final Socket socket = url.getProtocol().equals("https")
      ? SSLSocketFactory.getDefault().createSocket(url.getHost(), port) : new Socket(url.getHost(), port);
    OutputStream out = socket.getOutputStream();
    out.write(("POST "+url.getFile()+" HTTP/1.0\r\nHost: "+url.getAuthority()
      +"\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "+content.length+"\r\n\r\n").getBytes("UTF-8"));
    out.write(content);
    out.flush();
    InputStream in = new FilterInputStream(new BufferedInputStream(socket.getInputStream())) {
      public void close() throws IOException {
        socket.close();
      }
    };
    // The status line and headers are read from the same buffered stream that is returned, so body
    // bytes already buffered stay available to the caller.
    String status = readHeaderLine(in);
    while (readHeaderLine(in).length() > 0) {
    }
    // Any status other than 200 closes the socket and becomes an IOException whose message is the
    // status line.
    if (status.indexOf(" 200 ") < 0) {
      in.close();
      throw new IOException(status);
    }
    return in;
  }

  private static String readHeaderLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    // Reads single bytes up to LF and drops CR, so CRLF and bare LF both end a line; end of stream
    // before LF raises EOFException.
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new EOFException("Incomplete answer header");
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  public InputStream doPost(HashMap params, boolean stream) throws IOException {
    addLine(params, 0);
    return connectAndGetAnswer(stream);
  }

}
