/*
 * Servlet filter that prints a marker line to standard output at init, on each request and at
 * destroy, and otherwise passes every request and response on unchanged.
 */
package com.df.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestFilter implements Filter{
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        System.out.println("init !!!!!!!!!!!!!! ");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        System.out.println("doFilter !!!!!!!!!!!!!! ");
        // These casts throw ClassCastException for non-HTTP requests, and the chain receives the
        // same objects.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        filterChain.doFilter(req, res);
    }

    @Override
    public void destroy() {
        System.out.println("destroy !!!!!!!!!!!!!! ");
    }

}
