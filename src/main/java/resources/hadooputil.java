/*
 * Exposes HDFS operations under /hadoop as JAX-RS endpoints that delegate to
 * DirectoryContentsUtils. Most handlers get an instance from DirectoryContentsUtils.instance with
 * the injected IConfiguration and call one method on it with the bound body or query value.
 * Listings come back as Gson JSON, rack and ACL lookups as the string returned, and actions as an
 * empty 200.
 */
package resources;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import configuration.IConfiguration;

import inputs.HDFSInput;
import inputs.HadoopConcatInput;
import inputs.HdfsAclInput;
import inputs.HdfsDeleteInput;
import inputs.HelloWorld;
import inputs.PathInfo;
import inputs.rackpath;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/hadoop")
public class hadooputil {
	
private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(hadooputil.class);
	
/**
 * Injected as a field after construction, so it is not yet set while the constructor runs.
 */
@Inject
HelloWorld helloWorld;
	
private IConfiguration config=null;

@Inject
public hadooputil(IConfiguration config){
this.config=config;
}
	
    @GET
    @Path("/hello.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Data getJsonMessage() throws Exception {
        // The instance it returns is discarded; the body is built only from helloWorld.say().
        DirectoryContentsUtils.instance(config);
    	
        return new Data(helloWorld.say());
    }
	
	
  @GET
  @Path("/hdfs2")
  @Produces(MediaType.APPLICATION_JSON)
  public String getJSON(@PathParam("username") String path) throws Exception  {
		// The listing ignores path and runs GSONGet on the class, not through instance(config),
		// with a new HDFSInput at its defaults: path / and configuration from /etc/hadoop/conf.
		Gson gson = new GsonBuilder().create();
	    HDFSInput hd=new HDFSInput();
		return gson.toJson(DirectoryContentsUtils.GSONGet(hd));
  }
    
  
  @POST
  @Path("/hdfs")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getJSON(HDFSInput input) throws Exception  {
      Gson gson = new GsonBuilder().create();
      DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
      // GSONGet returns a PathInfo tree, which Gson serializes whole.
      PathInfo info = hdfsDirUtil.GSONGet(input);
      return Response.ok(gson.toJson(info)).type(MediaType.APPLICATION_JSON).build();
  }
  
  @POST
  @Path("/getrack")
  @Consumes(MediaType.APPLICATION_JSON)
  public String getRack(rackpath path) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	
  	
  	// POST takes a rackpath body while the GET below takes a query string; each reaches the
  	// getRack overload matching its argument type.
  	return hdfsDirUtil.getRack(path);
  }
  
  
  @GET
  @Path("/getrack")
  public String getRackDetails(@QueryParam("path") String path) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	
  	
  	return hdfsDirUtil.getRack(path);
  }
  
  
  @POST
  @Path("/concat")
  public Response concatFile(HadoopConcatInput input) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	hdfsDirUtil.ConcatFiles(input);
  	return Response.ok().build();
  }
  
  @POST
  @Path("/setattrs")
  public Response setAttrs(PathInfo input) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	hdfsDirUtil.setAttrs(input);
  	return Response.ok().build();
  }
  
  
  @POST
  @Path("/deletefiles")
  public  Response deleteFiles(HdfsDeleteInput input) throws Exception{
  	// Logged before delegating, so the call is recorded even if the delete fails.
  	logger.info("Delete api called");
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	hdfsDirUtil.deleteFiles(input);
  	return Response.ok().build();
  	
  }
  
  
  
  
  @POST
  @Path("/getacl")
  public  String getAcl(HdfsAclInput input) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	return hdfsDirUtil.getAcl(input);
  	
  }

  @POST
  @Path("/setacl")
  public Response setAcl(HdfsAclInput input) throws Exception{
  	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
  	hdfsDirUtil.setAcl(input);
  	return Response.ok().build();
  }
  
  
    /**
     * Wraps a single string for hello.json and exposes it only through getData.
     */
    public static class Data {

        private String text;

        public Data(String data) {
            this.text = data;
        }

        public String getData() {
            return text;
        }
    }

}
