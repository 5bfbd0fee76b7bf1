/*
 * Checks that Clojure proxies over Apache HttpClient's abstract request classes act as real
 * requests: they go out under any method name, take a body, can be remapped with update-proxy, and
 * clone and fail as the superclass declares. A loopback HttpServer records the method, X-Proof
 * header and body of each request it gets into static fields. Tests build a proxy by evaluating
 * Clojure source, send it through a fresh client, then read those fields. startServer must run
 * first, since it binds the port that uri holds.
 */
package clj_http.core;

import static org.junit.jupiter.api.Assertions.*;

import clj_http.core.proxy$org.apache.http.client.methods.HttpEntityEnclosingRequestBase$ff19274a;
import clj_http.core.proxy$org.apache.http.client.methods.HttpRequestBase$ff19274a;
import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyRequestTest {
   private static HttpServer server;
   private static URI uri;
   /**
    * Volatile because the server's handler thread writes them and the test thread reads them. Each
    * request overwrites them, so tests read them right after send.
    */
   private static volatile String method, header, body;

   @BeforeAll
   static void startServer() throws Exception {
      // Port 0 has the system pick a free port. Backlog 0 takes the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         method = exchange.getRequestMethod();
         header = exchange.getRequestHeaders().getFirst("X-Proof");
         body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         // The length 2 matches the two bytes of "ok" written below.
         exchange.sendResponseHeaders(200, 2);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write("ok".getBytes(StandardCharsets.UTF_8));
         }
      });
      server.start();
      // The URI is built from the port actually bound, since it is only known after binding.
      uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/proof");
   }

   @AfterAll
   static void stopServer() {
      server.stop(0);
   }

   // Evaluates forms in the namespace clj-http.core, as the library's own code does.
   private static Object eval(String forms) {
      // load-string returns the value of the last form. The prepended ns form makes the short
      // class names in the forms resolve.
      return Clojure.var("clojure.core", "load-string").invoke(
            "(ns clj-http.core (:import (java.net URI) (org.apache.http.entity StringEntity)"
            + " (org.apache.http.client.methods HttpRequestBase HttpEntityEnclosingRequestBase)))\n" + forms);
   }

   /**
    * Consuming the entity reads the response to its end before try-with-resources closes the
    * response and then the client.
    */
   private static void send(HttpUriRequest request) throws Exception {
      try (CloseableHttpClient client = HttpClients.createDefault();
           CloseableHttpResponse response = client.execute(request)) {
         assertEquals(200, response.getStatusLine().getStatusCode());
         EntityUtils.consume(response.getEntity());
      }
   }

   @Test
   void sendsBodylessRequestUnderAnyMethod() throws Exception {
      Object request = eval("(doto (proxy [HttpRequestBase] [] (getMethod [] \"PURGE\"))"
            + " (.setURI (URI. \"" + uri + "\")) (.setHeader \"X-Proof\" \"qed\"))");
      // The proxy class name comes from the superclass and interfaces, so this proxy has the
      // imported class.
      assertInstanceOf(HttpRequestBase$ff19274a.class, request);
      send((HttpUriRequest)request);
      assertEquals("PURGE", method);
      assertEquals("qed", header);
   }

   @Test
   void sendsRequestWithBodyUnderAnyMethod() throws Exception {
      // StringEntity encodes "lemma 1" as ISO-8859-1 text; being ASCII, it decodes the same as
      // UTF-8 on the server.
      Object request = eval("(doto (proxy [HttpEntityEnclosingRequestBase] [] (getMethod [] \"PATCH\"))"
            + " (.setURI (URI. \"" + uri + "\")) (.setEntity (StringEntity. \"lemma 1\")))");
      assertInstanceOf(HttpEntityEnclosingRequestBase$ff19274a.class, request);
      send((HttpUriRequest)request);
      assertEquals("PATCH", method);
      assertEquals("lemma 1", body);
   }

   @Test
   void updateProxyReprogramsLiveRequest() throws Exception {
      // No setURI call here: getURI is answered by the added fn, and update-proxy keeps the
      // earlier getMethod mapping beside it.
      HttpRequestBase$ff19274a request = (HttpRequestBase$ff19274a)eval(
            "(doto (proxy [HttpRequestBase] [] (getMethod [] \"PURGE\"))"
            + " (update-proxy {\"getURI\" (constantly (URI. \"" + uri + "\"))}))");
      IPersistentMap mappings = (IPersistentMap)Clojure.var("clojure.core", "proxy-mappings").invoke(request);
      assertTrue(mappings.containsKey("getMethod") && mappings.containsKey("getURI"));
      // toString joins getMethod, getURI and the protocol version, so both mapped fns are used.
      assertEquals("PURGE " + uri + " HTTP/1.1", request.toString());
      send(request);
      assertEquals("PURGE", method);
   }

   @Test
   void getMethodWithoutFnIsUnsupported() {
      HttpRequestBase$ff19274a request = (HttpRequestBase$ff19274a)eval("(proxy [HttpRequestBase] [])");
      // A proxy with no fn for an abstract method throws UnsupportedOperationException whose
      // message is the method name.
      assertEquals("getMethod", assertThrows(UnsupportedOperationException.class, request::getMethod).getMessage());
   }

   @Test
   void fnResultsBecomeDeclaredTypes() {
      HttpRequestBase$ff19274a request = (HttpRequestBase$ff19274a)eval(
            "(proxy [HttpRequestBase] [] (hashCode [] 42) (containsHeader [name] (= name \"X-Proof\")))");
      assertEquals(42, request.hashCode());
      assertTrue(request.containsHeader("X-Proof"));
      assertFalse(request.containsHeader("Other"));
   }

   @Test
   void cloneWithoutFnCopiesMethodHeadersAndEntity() throws Exception {
      HttpRequestBase$ff19274a bodyless = (HttpRequestBase$ff19274a)eval(
            "(doto (proxy [HttpRequestBase] [] (getMethod [] \"PURGE\")) (.setHeader \"X-Proof\" \"qed\"))");
      // With no clone fn, the superclass clone runs, and the copy keeps the proxy's getMethod and
      // the header.
      HttpRequestBase$ff19274a copy = (HttpRequestBase$ff19274a)bodyless.clone();
      copy.setURI(uri);
      assertEquals("PURGE", copy.getMethod());
      assertEquals("qed", copy.getFirstHeader("X-Proof").getValue());
      // Setting the copy's URI leaves the original's null, so the two don't share that field.
      assertNull(bodyless.getURI());

      HttpEntityEnclosingRequestBase$ff19274a withBody = (HttpEntityEnclosingRequestBase$ff19274a)eval(
            "(doto (proxy [HttpEntityEnclosingRequestBase] [] (getMethod [] \"PATCH\"))"
            + " (.setHeader \"X-Proof\" \"qed\") (.setEntity (StringEntity. \"lemma 2\")))");
      HttpEntityEnclosingRequestBase$ff19274a bodyCopy = (HttpEntityEnclosingRequestBase$ff19274a)withBody.clone();
      assertEquals("PATCH", bodyCopy.getMethod());
      assertEquals("qed", bodyCopy.getFirstHeader("X-Proof").getValue());
      // The entity-enclosing clone makes a new entity, not the same object, with the same content.
      assertNotSame(withBody.getEntity(), bodyCopy.getEntity());
      assertEquals("lemma 2", EntityUtils.toString(bodyCopy.getEntity()));
   }

   @Test
   void cloneFnThrowingCheckedExceptionPassesItOn() {
      HttpRequestBase$ff19274a request = (HttpRequestBase$ff19274a)eval(
            "(proxy [HttpRequestBase] [] (clone [] (throw (CloneNotSupportedException. \"sealed\"))))");
      // The checked exception comes out as thrown, not wrapped, since clone declares
      // CloneNotSupportedException.
      assertEquals("sealed", assertThrows(CloneNotSupportedException.class, request::clone).getMessage());
   }
}
