/*
 * Builds the program's configuration source by handing an injected PropertiesConfigSource to the
 * CompositeConfigSource constructor. It announces startup both on standard output and through
 * log4j.
 */
package configuration;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class UtilConfigSource extends CompositeConfigSource {
    protected static final Logger logger = Logger.getLogger(UtilConfigSource.class);

    @Inject
    public UtilConfigSource(PropertiesConfigSource propertiesConfigSource) {
        super(propertiesConfigSource);
        System.out.println("Starting configuration" );
        logger.info(" Starting the configuration" );
    }
}
