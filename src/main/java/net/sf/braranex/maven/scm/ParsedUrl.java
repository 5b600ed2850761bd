/*
 * Splits a URL string into protocol, credentials, host, port, path and query parameters, and
 * toString joins them back in the same order, so a parsed value can be edited through setters and
 * rendered again. Strings without a protocol and user@host:path forms are accepted too, with
 * non-numeric text after the colon kept as part of the path.
 */
package net.sf.braranex.maven.scm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ParsedUrl {

	private static final String PROTOCOL_SUFFIX = "://";

	private String protocol;

	private String user;

	private String pwd;

	private String host;

	private Integer port;

	private String path;

	private Map<String, String> queryString;

	/**
	 * Parts not found stay null, and a path, when present, keeps its leading '/' or ':'.
	 */
	public static ParsedUrl of(String url) {
		ParsedUrl parsedUrl = new ParsedUrl();
		int protocolPartEnd = url.indexOf(PROTOCOL_SUFFIX);
		// A '://' at index 0, or none at all, means no protocol, and host parsing starts at 0.
		if(protocolPartEnd > 0) {
			parsedUrl.protocol = url.substring(0, protocolPartEnd);
		}

		int hostPartStart = parsedUrl.getProtocol() != null? protocolPartEnd + PROTOCOL_SUFFIX.length() : 0;
		// The host part ends at the first '/' after it, else at the first '?', else at the end of
		// the string.
		int hostPartEnd = url.indexOf('/', hostPartStart);
		if(hostPartEnd < 0) {
			hostPartEnd = url.indexOf('?', hostPartStart);
			if(hostPartEnd < 0) {
				hostPartEnd = url.length();
			}
		}
		String hostAndPort = url.substring(hostPartStart, hostPartEnd);

		int userPwdEnd = hostAndPort.indexOf('@');
		// An '@' at index 0 is not taken as a credentials separator.
		if(userPwdEnd > 0) {
			String userAndPwd = hostAndPort.substring(0, userPwdEnd);
			String user = userAndPwd;
			String pwd = null;
			int userPwdSeparator = userAndPwd.indexOf(':');
			if(userPwdSeparator > 0) {
				user = userAndPwd.substring(0, userPwdSeparator);
				pwd = userAndPwd.substring(userPwdSeparator + 1);
			}
			parsedUrl.setUser(user);
			parsedUrl.setPassword(pwd);
			// Skip past the credentials so host and port are read from the text after '@'.
			hostPartStart += userPwdEnd + 1;
			hostAndPort = url.substring(hostPartStart, hostPartEnd);
		}

		String host = hostAndPort;
		int portPartStart = hostAndPort.indexOf(':');
		if(portPartStart > 0) {
			host = hostAndPort.substring(0, portPartStart);
			String port = hostAndPort.substring(portPartStart + 1);
			if(NumberUtils.isDigits(port)) {
				parsedUrl.setPort(Integer.valueOf(port));
			} else {
				// Non-numeric text after ':' belongs to the path: for git@host:org/repo.git,
				// hostAndPort is host:org, the end moves back to the ':' at index 8, and the path
				// becomes :org/repo.git.
				hostPartEnd = hostPartStart + portPartStart;
			}
		}
		parsedUrl.setHost(host);

		int pathPartEnd = url.indexOf('?', hostPartEnd);
		if(pathPartEnd < 0) {
			pathPartEnd = url.length();
		} else {
			parsedUrl.setQueryString(parseQueryString(url.substring(pathPartEnd + 1)));
		}
		// An empty path stays null rather than becoming an empty string.
		if(hostPartEnd != pathPartEnd) {
			parsedUrl.setPath(url.substring(hostPartEnd, pathPartEnd));
		}

		return parsedUrl;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return pwd;
	}

	public void setPassword(String pwd) {
		this.pwd = pwd;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRelPath(){
		// Drops the first character, so /org/repo.git and :org/repo.git both give org/repo.git; a
		// null or empty path is returned unchanged.
		return path != null && path.length() > 0 ? path.substring(1) : path;
	}

	public Map<String, String> getQueryString() {
		return queryString;
	}

	public void setQueryString(Map<String, String> queryString) {
		this.queryString = queryString;
	}

	@Override
	public String toString() {
		StringBuilder url = new StringBuilder(256);
		if(protocol != null) {
			url.append(protocol);
			url.append(PROTOCOL_SUFFIX);
		}

		if(user != null) {
			url.append(user);
			if(pwd != null) {
				url.append(':').append(pwd);
			}
			url.append('@');
		}

		if(host != null) {
			url.append(host);
		}

		if(port != null) {
			url.append(':').append(port);
		}

		if(path != null) {
			url.append(path);
		}

		if(queryString != null && !queryString.isEmpty()) {
			url.append('?');
			Iterator<Map.Entry<String, String>> iter = queryString.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, String> nameValue = iter.next();
				// A null value is written as a bare name, matching how parseQueryString stores
				// names without '='.
				if(nameValue.getValue() == null) {
					url.append(nameValue.getKey());
				} else {
					url.append(nameValue.getKey()).append('=').append(nameValue.getValue());
				}
				if(iter.hasNext()) {
					url.append('&');
				}
			}
		}

		return url.toString();
	}

	private static Map<String, String> parseQueryString(String queryString) {
		// Blank query text gives null rather than an empty map, so toString then writes no '?'.
		if(StringUtils.isBlank(queryString)) {
			return null;
		}
		// StringUtils.split treats consecutive '&' as one separator, so empty pairs are dropped; a
		// repeated name keeps its first position but its last value.
		String[] nameValuePairs = StringUtils.split(queryString, '&');
		Map<String, String> params = new LinkedHashMap<String, String>(nameValuePairs.length * 2);
		for(String nameValuePair : nameValuePairs) {
			int sep = nameValuePair.indexOf('=');
			if(sep < 0) {
				params.put(nameValuePair, null);
			} else {
				String name = nameValuePair.substring(0, sep);
				String value = nameValuePair.substring(sep + 1);
				params.put(name, value);
			}
		}
		return params;
	}

}
