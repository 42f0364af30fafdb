package jaxrs;

import java.util.HashMap;
import java.util.Map;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.servlet.GuiceServletContextListener;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import resources.HbaseResource;
import resources.connection;
import resources.hadooputil;

/**
 * The start of the web service (web.xml names it): builds the injector and serves the resources
 * with Jersey, JSON bound to POJOs.
 */
public class GuiceServletConfig extends GuiceServletContextListener {

	@Override
	protected Injector getInjector() {
		return Guice.createInjector(new JerseyServletModule() {
			@Override
			protected void configureServlets() {
				bind(hadooputil.class);
				bind(HbaseResource.class);
				bind(connection.class);
				// Jersey's Guice container takes providers such as the exception mapper in
				// singleton scope.
				bind(GenericExceptionHandler.class).in(Singleton.class);
				Map<String, String> params = new HashMap<String, String>();
				// Lets request and response bodies bind to plain classes like PathInfo.
				params.put(JSONConfiguration.FEATURE_POJO_MAPPING, "true");
				// Every path goes to Jersey, so even unknown paths get the JSON error body.
				serve("/*").with(GuiceContainer.class, params);
			}
		});
	}
}
