package com.pelrivo.app;

import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;

/**
 * A serializable copy of an HttpCookie and the URI it was stored under, so that
 * PersistentCookieStore can write its cookies with an ObjectOutputStream.
 */
public class SerializableHttpCookie implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final String comment;
	private final String commentURL;
	private final String domain;
	private final long maxAge;
	private final String path;
	private final String portlist;
	private final boolean secure;
	private final boolean httpOnly;
	private final int version;
	private final boolean discard;
	private URI uri;

	public SerializableHttpCookie(HttpCookie cookie) {
		name = cookie.getName();
		value = cookie.getValue();
		comment = cookie.getComment();
		commentURL = cookie.getCommentURL();
		domain = cookie.getDomain();
		maxAge = cookie.getMaxAge();
		path = cookie.getPath();
		portlist = cookie.getPortlist();
		secure = cookie.getSecure();
		httpOnly = cookie.isHttpOnly();
		version = cookie.getVersion();
		discard = cookie.getDiscard();
	}

	public HttpCookie getCookie() {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setComment(comment);
		cookie.setCommentURL(commentURL);
		cookie.setDomain(domain);
		cookie.setMaxAge(maxAge);
		cookie.setPath(path);
		cookie.setPortlist(portlist);
		cookie.setSecure(secure);
		cookie.setHttpOnly(httpOnly);
		cookie.setVersion(version);
		cookie.setDiscard(discard);
		return cookie;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}
}
