package com.obterel.KX.manager.webserver;

import app.daemon.WebConfig;

import com.obterel.KX.manager.cometd.CometdInstaller;

import java.io.File;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.security.ConstraintAware;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebAppContextFactory {
    private static final String WEB_DEFAULT_XML = "WEB-INF/webdefault.xml";
    private WebConfig config;
    private WebAppContext webAppContext;

    WebAppContextFactory(WebConfig config2) {
        this.config = config2;
    }

    public WebAppContext getWebAppContext() {
        return this.webAppContext;
    }

    public WebAppContext createWebAppContext() {
        this.webAppContext = new WebAppContext();
        if (this.config.getWar() != null) {
            this.webAppContext.setWar(this.config.getWar());
        } else {
            this.webAppContext.setResourceBase(this.config.getWebPath());
        }
        this.webAppContext.setContextPath("/");
        File tempDirectory = new File(this.config.getWarTempPath());
        this.webAppContext.setTempDirectory(tempDirectory);
        this.webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        this.webAppContext.setErrorHandler(new CustomErrorHandler());
        this.webAppContext.getErrorHandler().setShowStacks(false);
        WebSocketInstaller.install(this.webAppContext, "/ws/*");
        // AccessFilter is registered for REQUEST dispatch only, so forwards and includes inside
        // the server are not filtered again.
        this.webAppContext.getServletHandler().addFilterWithMapping(AccessFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        CometdInstaller.install(this.webAppContext, "/cometd/*");
        SecurityHandler sh = this.webAppContext.getSecurityHandler();
        Constraint constraint = new Constraint();
        constraint.setDataConstraint(2);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);
        ((ConstraintAware) sh).addConstraintMapping(mapping);
        return this.webAppContext;
    }
}
