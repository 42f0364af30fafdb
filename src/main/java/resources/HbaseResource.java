/*
 * Exposes HBase operations under /hbase as JAX-RS endpoints that hand their work to hbaseUtil.
 * Each handler first calls hbaseUtil.instance with the injected IConfiguration, then calls either
 * a static hbaseUtil method or a method on the returned object; deleteFiles instead goes to
 * DirectoryContentsUtils. Results are serialized with Gson or sent as returned, and actions answer
 * an empty 200. Exceptions propagate to GenericExceptionHandler, which turns them into JSON
 * errors.
 */
package resources;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import configuration.IConfiguration;

import valleDex.hbaseUtil;

import inputs.HbaseBackupInput;
import inputs.HbaseIncrInput;
import inputs.HdfsDeleteInput;
import inputs.RestoreReq;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/hbase")
public class HbaseResource {
	
	/**
	 * Set once by the injecting constructor and passed to every instance call below.
	 */
	private IConfiguration config=null;
	
	@Inject
	public HbaseResource(IConfiguration config){
		this.config=config;
	}
    
	@GET
    @Path("/getdb")
   	 public Response getDbList() throws Exception {
		Gson gson = new GsonBuilder().create();
		hbaseUtil.instance(config);
     	// getdb has no @Produces, so the JSON type is set on the response itself; Gson leaves out
     	// null fields of the result.
     	return Response.ok(gson.toJson(hbaseUtil.loaddbs())).type(MediaType.APPLICATION_JSON).build();
   	}
	
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    @Path("/getRegion")
   	 public Response getRegion() throws Exception {
		Gson gson = new GsonBuilder().create();
		hbaseUtil.instance(config);
     	return Response.ok(gson.toJson(hbaseUtil.loaddbregions())).type(MediaType.APPLICATION_JSON).build();
   	}
	
		@POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path("/dobackup")
   	 public Response doBackup(HbaseBackupInput bkpInput) throws Exception {
		Gson gson = new GsonBuilder().create();
		hbaseUtil util = hbaseUtil.instance(config);
     	return Response.ok(gson.toJson(util.doBackup(bkpInput))).type(MediaType.APPLICATION_JSON).build();
   	}
	
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getstatus")
 	 public Response getStatus(@QueryParam("backupid") String backupID) throws Exception {
   	   Gson gson = new GsonBuilder().create();
   	   hbaseUtil.instance(config);
    	// Without a backupid query parameter, backupID is null and is passed on unchanged.
    	return Response.ok(gson.toJson(hbaseUtil.getInfo(backupID))).type(MediaType.APPLICATION_JSON).build();
 	}
	
	@GET
    @Path("/getprogress")
 	 public Response getProgress(@QueryParam("backupid") String backupID) throws Exception {
   	   hbaseUtil.instance(config);
    	// Progress is sent as hbaseUtil returns it, without Gson and with no content type set.
    	return Response.ok(hbaseUtil.getProgress(backupID)).build();
 	}
	
	
	@GET
    @Path("/getdatadirsize")
   	 public Response getDataDirSize() throws Exception {
		 Gson gson = new GsonBuilder().create();
		 hbaseUtil.instance(config);
     	 return Response.ok(gson.toJson(hbaseUtil.getDataDirSize())).type(MediaType.APPLICATION_JSON).build();
   	}
	
	
	@GET
    @Path("/getlogdirsize")
   	 public Response getLogDirSize() throws Exception {
		Gson gson = new GsonBuilder().create();
		hbaseUtil.instance(config);
     	return Response.ok(gson.toJson(hbaseUtil.getLogDirSize())).type(MediaType.APPLICATION_JSON).build();
   	}
	
	
	@POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path("/dorestores")
   	 public Response doRestores(RestoreReq rstInput) throws Exception {
		 hbaseUtil util = hbaseUtil.instance(config);
		 util.doRestore(rstInput);
		 // The response has no body whatever doRestore does; failures reach the client only as
		 // exceptions.
		 return Response.ok().build();
   	}
	
	
	@POST
	@Path("/snapshot")
	public Response doSnap(HbaseBackupInput input) throws Exception{
		hbaseUtil.instance(config);
		// The snapshot result is sent as returned, labelled JSON but not passed through Gson.
		return Response.ok(hbaseUtil.snapshot(input)).type(MediaType.APPLICATION_JSON).build();
	}
	
	
	@GET
	@Path("/getdatadir")
	public Response getDataDir() throws Exception {
		
		hbaseUtil.instance(config);
        // The data directory goes out as returned, with no content type set.
        return Response.ok(hbaseUtil.getDataDir()).build();
	}
	
	@POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path("/dosnaprestores")
        public Response doSnapRestore(RestoreReq rstInput) throws Exception {
                hbaseUtil.instance(config);
                hbaseUtil.restoreSnap(rstInput);
		return Response.ok().build();
        }

	
@POST
@Consumes(MediaType.APPLICATION_JSON)
@Path("/doincrsnaprestores")
public Response doIncrRestore(RestoreReq rstInput) throws Exception {
        hbaseUtil.instance(config);
        hbaseUtil.restoreIncr(rstInput);
	return Response.ok().build();
}
	
	@GET
        @Path("/dosnaprestores")
        public Response deleteSnapByBody(String snapID) throws Exception {
                hbaseUtil util = hbaseUtil.instance(config);
		util.deleteSnap(snapID);
		return Response.ok().build();
        }
	

@GET
@Path("/flushAll")
public Response flushAll() throws Exception {
        hbaseUtil util = hbaseUtil.instance(config);
        // Flushing runs through the instance returned by hbaseUtil.instance, not a static method.
        util.flushAllTables();
	return Response.ok().build();
}

@POST
@Consumes(MediaType.APPLICATION_JSON)
@Path("/walplayer")
public Response WalPlayer(HbaseIncrInput input) throws Exception {
        hbaseUtil.instance(config);
        // The WalPlayer result is sent as returned, labelled JSON without Gson.
        return Response.ok(hbaseUtil.WalPlayer(input)).type(MediaType.APPLICATION_JSON).build();
}

@POST
@Path("/deletefiles")
public  Response deleteFiles(HdfsDeleteInput input) throws Exception{
	// Same delete path as /hadoop/deletefiles, through DirectoryContentsUtils.
	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
	hdfsDirUtil.deleteFiles(input);
	return Response.ok().build();

}
@GET
@Path("/deleteSnap")
public  Response deleteSnap(@QueryParam("snapID") String snapID) throws Exception{
        hbaseUtil util = hbaseUtil.instance(config);
	util.deleteSnap(snapID);
	return Response.ok().build();

}
}
