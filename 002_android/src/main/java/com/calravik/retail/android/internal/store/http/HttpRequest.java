/*
 * Describes one outgoing HTTP call for HttpClient: the target URI, the method, optional Basic
 * credentials, extra headers and an optional body, all fixed at construction. Credentials and
 * requests compare by value, so equal field contents make equal objects with equal hash codes.
 */
package com.calravik.retail.android.internal.store.http;

import com.calravik.retail.android.internal.util.Maybe;

import java.net.URI;
import java.util.Map;

/**
 * A HTTP request to the server.
 */
public final class HttpRequest {
    /**
     * A username and password pair sent as HTTP Basic auth. Both must be non-null, which lets
     * equals and hashCode call their methods without null checks.
     */
    public static class Credentials {
        private final String username;

        private final String password;

        public Credentials(String username, String password) {
            if (username == null) {
                throw new NullPointerException("username");
            }
            if (password == null) {
                throw new NullPointerException("password");
            }
            this.username = username;
            this.password = password;
        }

        public final String getUsername() {
            return username;
        }

        public final String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Credentials that = (Credentials) o;

            if (!password.equals(that.password)) {
                return false;
            }
            if (!username.equals(that.username)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = username.hashCode();
            // Combines the fields with the usual multiplier of 31; equals compares each field only
            // to its own counterpart, so swapping username and password makes a different
            // credential.
            result = 31 * result + password.hashCode();
            return result;
        }
    }

    /**
     * A HTTP method.
     */
    public static enum HttpMethod {
        /**
         * HttpClient sends the constant's name, such as PUT, as the request method, so each name
         * must be a valid HTTP method.
         */
        GET,
        POST,
        PUT,
        DELETE
    }

    private final URI uri;

    private final HttpMethod method;

    private final Maybe<Credentials> auth;

    private final Map<String, String> headers;

    private final Maybe<String> body;

    /**
     * Stores the arguments as given, without null checks or copies. HttpClient calls methods on
     * headers, auth and body, so a null in any of them ends the request as a failed Result;
     * absence is expressed with an absent Maybe.
     */
    public HttpRequest(URI uri,
            HttpMethod method,
            Maybe<Credentials> auth,
            Map<String, String> headers,
            Maybe<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.auth = auth;
    }

    /**
     * The URI.
     */
    public final URI getUri() {
        return uri;
    }

    /**
     * The HTTP method.
     */
    public final HttpMethod getMethod() {
        return method;
    }

    /**
     * Returns the headers.
     */
    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final Maybe<String> getBody() {
        return body;
    }

    public final Maybe<Credentials> getAuth() {
        return auth;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpRequest that = (HttpRequest) o;

        // Each field is compared with a null-tolerant check in which two nulls count as equal; the
        // Maybe comparisons rely on Maybe's own equals.
        if (body != null ? !body.equals(that.body) : that.body != null) {
            return false;
        }
        if (auth != null ? !auth.equals(that.auth) : that.auth != null) {
            return false;
        }

        if (headers != null ? !headers.equals(that.headers) :
                that.headers != null) {
            return false;
        }
        if (method != that.method) {
            return false;
        }
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in a different order than equals checks them, which does not matter,
        // since equal requests still produce the same hash.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (auth != null ? auth.hashCode() : 0);
        return result;
    }
}
