/*
 * Lets a request through only when the client's remote address begins with one of the
 * comma-separated prefixes read from the allowIP init parameter in init; every other client gets a
 * 403 Forbidden response instead of reaching the chain.
 */
package filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocalAccessFilter implements Filter {

	private FilterConfig config = null;
	private String[] allow_ip = null;
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Stays false unless some prefix matches, and that decides whether the 403 is sent after
		// the loop.
		boolean allowAccess = false;
		String remote_addr = ((HttpServletRequest)request).getRemoteAddr();
		// Allowed addresses are matched as prefixes of the remote address
		for(int i = 0; i < allow_ip.length; i++){
			if (remote_addr.startsWith(allow_ip[i])){
				allowAccess = true;
				chain.doFilter(request, response);
				break;				
			}
		}
		if(!allowAccess){
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	public void init(FilterConfig config) throws ServletException {
		this.config = config;
		String[] tmp = this.config.getInitParameter("allowIP").split(",");
		allow_ip = new String[tmp.length];
		for (int i = 0; i < tmp.length; i++)
			allow_ip[i] = tmp[i].trim();	
	}
	
	public void destroy() {
		config = null;
		allow_ip = null;
	}

}
