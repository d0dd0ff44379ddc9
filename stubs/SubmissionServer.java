/*
 * Stand-in for the SDK's submission server, which can't be had here; not part of the SDK.
 * It accepts a POSTed JSON object of text values, keeps and prints it, and answers with JSON
 * computed from it: the id it gives the submission and the number of fields it held.
 * Start it on a port of this machine with: java stubs/SubmissionServer.java 8765
 */
package com.caltenor.ai.mdisdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SubmissionServer {
  public final List<Map<String, String>> received = new ArrayList<>();
  private final HttpServer server;

  public SubmissionServer(int port) throws IOException {
    this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  public int port() {
    return this.server.getAddress().getPort();
  }

  public void stop() {
    this.server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String answer;
    int status = 200;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      answer = "{\"error\":\"POST only\"}";
    } else {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      try {
        Map<String, String> submission = parseObject(body);
        String id;
        synchronized(this) {
          this.received.add(submission);
          id = "submission-" + this.received.size();
        }

        System.out.println("[stub server] received " + id + ": " + submission);
        answer = "{\"id\":\"" + id + "\",\"fieldCount\":" + submission.size() + "}";
      } catch (IllegalArgumentException e) {
        status = 400;
        answer = "{\"error\":\"" + e.getMessage() + "\"}";
      }
    }

    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Reads a flat JSON object whose values are strings, as the SDK sends. */
  static Map<String, String> parseObject(String json) {
    Map<String, String> fields = new LinkedHashMap<>();
    int[] at = new int[]{skip(json, 0)};
    expect(json, at, '{');
    if (json.charAt(skip(json, at[0])) == '}') {
      return fields;
    }

    while (true) {
      String key = readString(json, at);
      expect(json, at, ':');
      fields.put(key, readString(json, at));
      at[0] = skip(json, at[0]);
      if (at[0] < json.length() && json.charAt(at[0]) == ',') {
        at[0]++;
        continue;
      }

      expect(json, at, '}');
      return fields;
    }
  }

  private static int skip(String json, int i) {
    while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
      i++;
    }

    return i;
  }

  private static void expect(String json, int[] at, char c) {
    at[0] = skip(json, at[0]);
    if (at[0] >= json.length() || json.charAt(at[0]) != c) {
      throw new IllegalArgumentException("expected " + c + " at " + at[0]);
    }

    at[0]++;
  }

  private static String readString(String json, int[] at) {
    expect(json, at, '"');
    StringBuilder sb = new StringBuilder();
    for (int i = at[0]; i < json.length(); i++) {
      char c = json.charAt(i);
      if (c == '"') {
        at[0] = i + 1;
        return sb.toString();
      }

      if (c == '\\' && i + 1 < json.length()) {
        char e = json.charAt(++i);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 't': sb.append('\t'); break;
          case 'r': sb.append('\r'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u': sb.append((char)Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
          default: sb.append(e);
        }
      } else {
        sb.append(c);
      }
    }

    throw new IllegalArgumentException("unterminated string");
  }

  public static void main(String[] args) throws IOException {
    SubmissionServer server = new SubmissionServer(Integer.parseInt(args[0]));
    System.out.println("[stub server] listening on http://localhost:" + server.port() + "/");
  }
}
