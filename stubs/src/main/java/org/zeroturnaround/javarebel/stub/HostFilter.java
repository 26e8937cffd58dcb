// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Runs each request through Host.request. */
public class HostFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        final Exception[] failure = new Exception[1];
        Host.request(request, response, new Runnable() {
            public void run() {
                try {
                    chain.doFilter(request, response);
                } catch (IOException e) {
                    failure[0] = e;
                } catch (ServletException e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] instanceof IOException) {
            throw (IOException) failure[0];
        }
        if (failure[0] instanceof ServletException) {
            throw (ServletException) failure[0];
        }
    }

    public void destroy() {
    }
}
