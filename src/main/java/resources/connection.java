/*
 * Claims the /connection root path with a resource class that has no methods.
 */
package resources;

import javax.ws.rs.Path;

@Path("/connection")
public class connection {

}
