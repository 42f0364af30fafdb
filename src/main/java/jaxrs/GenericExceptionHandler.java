/*
 * Turns any Throwable that escapes a JAX-RS resource into a JSON ErrorFormat response. The message
 * fills both the error and other fields, is logged at info level with its stack trace, and the
 * trace is also printed to standard error; unless the status line below says otherwise, the answer
 * is 500.
 */
package jaxrs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

import output.ErrorFormat;

import util.StackTraceUtil;

@Provider
public class GenericExceptionHandler implements ExceptionMapper<Throwable> {
    private static Logger logger = Logger.getLogger(GenericExceptionHandler.class);

    public GenericExceptionHandler() {
    	System.out.println("Mapper created");
    	
    }

    /**
     * getMessage may be null; the default Gson built here skips null fields, so error and other
     * then drop out of the JSON.
     */
    public Response toResponse(Throwable exception) {
    	

        Gson gson = new GsonBuilder().create();
        ErrorFormat error = new ErrorFormat();
        error.setIsError(true);
        error.setError(exception.getMessage());
        // getLocalizedMessage returns the same text as getMessage unless the exception class
        // overrides it.
        error.setOther(exception.getLocalizedMessage());
        logger.info(exception.getMessage());
        logger.info(StackTraceUtil.getStackTrace(exception));
        exception.printStackTrace();
        // a web exception (unknown resource, wrong method or media type) keeps its own status
        int status = exception instanceof WebApplicationException
                ? ((WebApplicationException) exception).getResponse().getStatus()
                : Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
        return Response.status(status).entity(gson.toJson(error)).type(MediaType.APPLICATION_JSON).build();
    }

}
