/*
 * Container startup hook that adds a DfFilter instance under the name "dfFilter", mapped to every
 * URL for direct requests only.
 */
package com.df.filter;

import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class DfInit implements ServletContainerInitializer{

    @Override
    public void onStartup(Set<Class<?>> c, ServletContext servletContext) throws ServletException {
        DfFilter dfFilter = new DfFilter();
        FilterRegistration.Dynamic registration = servletContext.addFilter("dfFilter", dfFilter);
        // Passing true places this mapping after any filters declared in the deployment
        // descriptor.
        registration.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, new String[]{"/*"});
    }

}
