;; Sends one request without a body (PURGE) and one with a body (PATCH) to the URL given on the
;; command line. Clojure's proxy picks up the project's classes HttpRequestBase$ff19274a and
;; HttpEntityEnclosingRequestBase$ff19274a because this namespace is clj-http.core.
(ns clj-http.core
  (:import (java.net URI)
           (org.apache.http.client.methods HttpRequestBase HttpEntityEnclosingRequestBase)
           (org.apache.http.entity StringEntity)
           (org.apache.http.impl.client HttpClients)
           (org.apache.http.util EntityUtils)))

(let [uri (URI. (first *command-line-args*))
      purge (doto (proxy [HttpRequestBase] [] (getMethod [] "PURGE"))
              (.setURI uri))
      patch (doto (proxy [HttpEntityEnclosingRequestBase] [] (getMethod [] "PATCH"))
              (.setURI uri)
              (.setEntity (StringEntity. "{\"name\":\"proofs\"}")))]
  (with-open [client (HttpClients/createDefault)]
    (doseq [request [purge patch]]
      (with-open [response (.execute client request)]
        (println (.getName (class request)))
        (println (str (.getStatusLine response)))
        (println (some-> (.getEntity response) EntityUtils/toString))))))
