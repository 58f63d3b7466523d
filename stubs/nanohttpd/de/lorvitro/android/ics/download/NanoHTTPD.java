// Stands in for the NanoHTTPD class the app extends (old serve(uri, method, header, parameters, files) form);
// the HTTP work is handed on to the served org.nanohttpd library (fi.iki.elonen.NanoHTTPD).
package de.lorvitro.android.ics.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class NanoHTTPD {

    public enum Method { GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK }

    public static class Response {

        public enum Status implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
            OK(200, "OK"), PARTIAL_CONTENT(206, "Partial Content"), NOT_FOUND(404, "Not Found"),
            /**
             * Only five statuses here; the NanoHTTPD Response.Status also has others, such as 400
             * Bad Request and 403 Forbidden.
             */
            RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"), INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }

            @Override
            public String getDescription() {
                return code + " " + description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;
        private final String text;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(Status status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.text = null;
        }

        public Response(Status status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = null;
            this.text = text;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        /** The same response in the served library's form; Content-Length and Content-Type go into it, not as extra headers. */
        fi.iki.elonen.NanoHTTPD.Response toServed() {
            long length = -1;
            String mime = mimeType;
            Map<String, String> rest = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if ("content-length".equalsIgnoreCase(e.getKey())) {
                    length = Long.parseLong(e.getValue().trim());
                } else if ("content-type".equalsIgnoreCase(e.getKey())) {
                    mime = e.getValue();
                } else {
                    rest.put(e.getKey(), e.getValue());
                }
            }
            fi.iki.elonen.NanoHTTPD.Response served;
            if (data == null) {
                served = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mime, text);
            } else if (length >= 0) {
                served = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mime, data, length);
            } else {
                served = fi.iki.elonen.NanoHTTPD.newChunkedResponse(status, mime, data);
            }
            for (Map.Entry<String, String> e : rest.entrySet()) {
                served.addHeader(e.getKey(), e.getValue());
            }
            return served;
        }
    }

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            @SuppressWarnings("deprecation")
            public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
                Map<String, String> files = new HashMap<String, String>();
                fi.iki.elonen.NanoHTTPD.Method method = session.getMethod();
                try {
                    if (method == fi.iki.elonen.NanoHTTPD.Method.POST || method == fi.iki.elonen.NanoHTTPD.Method.PUT) {
                        session.parseBody(files);
                    }
                } catch (Exception e) {
                    // Any body-parse failure gives 500 with the bare message here; NanoHTTPD puts
                    // a prefix before an IOException's message and gives a ResponseException its
                    // own status.
                    return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e.getMessage())).toServed();
                }
                // The served library gives header names in lower case.
                NanoHTTPD.Response response = NanoHTTPD.this.serve(session.getUri(), NanoHTTPD.Method.valueOf(method.name()),
                        session.getHeaders(), session.getParms(), files);
                return response.toServed();
            }
        };
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public abstract Response serve(String uri, Method method, Map<String, String> header,
            Map<String, String> parameters, Map<String, String> files);
}
