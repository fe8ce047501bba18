/*
 * Gives the program a small set of S3 operations over one client per instance: create buckets and
 * folders, upload from a file or a stream, download to a local path, delete, set a bucket policy,
 * and build plain or time-limited signed URLs. The constructor must run first, since every method
 * uses the client it builds. Both uploads mark the object private, ask for AES-256 server-side
 * encryption and return the unsigned address from getDireccion, while preUrl hands out a link that
 * works only for a set time.
 */
package cl.bcos.service;

import cl.bcos.constants.CommonConstants;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Wraps one S3 client built from static credentials and fixed to region US_EAST_1, so every method
 * below acts in that region. When the system property s3.endpoint is set (for example
 * http://127.0.0.1:9000), the client goes to that endpoint instead, path-style, signing for us-east-1.
 */
public class AdmS3 {
    
    
    private final static Logger Log = Logger.getLogger(AdmS3.class);
    private AmazonS3 s3client = null;
    private AWSCredentials credentials = null;

    public AdmS3(String id, String key) {
        // Logs the running method's name: index 0 of the stack trace is getStackTrace itself, so
        // index 1 is this constructor; every method below opens with the same line.
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        credentials = new BasicAWSCredentials(id, key);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials));
        String endpoint = System.getProperty("s3.endpoint");
        // The builder takes either a region or an endpoint configuration, not both, so the two
        // cases are kept apart.
        if (endpoint == null) {
            builder.withRegion(Regions.US_EAST_1);
        } else {
            builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, Regions.US_EAST_1.getName()))
                    .withPathStyleAccessEnabled(true);
        }
        s3client = builder.build();
    }
    
    public URL getDireccion(String bucketName, String nombreArchivo){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        // The address is only bucket and key with no signature, so on its own it does not grant
        // read access to a private object.
        return s3client.getUrl(bucketName, nombreArchivo);
    }
    
    public void crearBucket(String bucketName){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        s3client.createBucket(bucketName);
    }
    
    public String crearCarpeta(String bucketName, String folderName){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        // SUFFIX "/" is handed to CommonService, but the name is returned exactly as given,
        // without it, so callers can join it with "/" and a file name, as Test does.
        CommonService.createFolder(bucketName, folderName, s3client, CommonConstants.SUFFIX);
        Log.info("se crea la carpeta");
        return folderName;
    }
    
    public String cargarArchivo(String bucketName, String fileName,  File file){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        
        // The Private canned ACL leaves the object readable only with credentials or a signed URL
        // from preUrl.
        PutObjectRequest putRequest =
                new PutObjectRequest(bucketName,
                        fileName,
                        file)
                        .withCannedAcl(CannedAccessControlList.Private);

        ObjectMetadata objectMetadata = new ObjectMetadata();
        // Sends the AES256 server-side encryption header, which a policy like the one in Test
        // requires before it lets a PutObject through.
        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        putRequest.setMetadata(objectMetadata);

        PutObjectResult response = s3client.putObject(putRequest);

        // The result echoes the encryption the service reports having applied; null means none was
        // reported.
        Log.info("Uploaded object encryption status is "
                + response.getSSEAlgorithm());
        
        return getDireccion(bucketName, fileName).toString();
        
    }
    
    public String cargarArchivo(String bucketName, String fileName,  InputStream isFile){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        
        ObjectMetadata metadata = new ObjectMetadata();
        
        PutObjectRequest putRequest =
                new PutObjectRequest(bucketName,
                        fileName,
                        isFile, metadata)
                        .withCannedAcl(CannedAccessControlList.Private);

        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        putRequest.setMetadata(objectMetadata);

        PutObjectResult response = s3client.putObject(putRequest);

        Log.info("Uploaded object encryption status is " + response.getSSEAlgorithm());
        
        return getDireccion(bucketName, fileName).toString();
        
    }
    
    /**
     * Any failure, including a missing key, is printed and the method returns false; true means
     * the whole object was written to destino.
     */
    public boolean descargarArchivo(String bucketName, String nombreArchivo, String destino){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        try {
            S3Object s3object = s3client.getObject(bucketName, nombreArchivo);
            S3ObjectInputStream inputStream = s3object.getObjectContent();
            // Commons IO creates missing parent directories, overwrites an existing file and
            // closes the stream when done.
            FileUtils.copyInputStreamToFile(inputStream, new File(destino));
            Log.info("file copied to destination.");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public String preUrl(String bucketName, String nombreArchivo, Integer minutos){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        Date expiration = new Date();
        long expTimeMillis = expiration.getTime();
        // Adds the minutes as milliseconds to the current time; for minutos = 5 that is 1000 * 60
        // * 5 = 300000 ms, so the link expires five minutes after the call.
        expTimeMillis += 1000 * 60 * minutos; // minutos
        expiration.setTime(expTimeMillis);
        Log.info("Generating pre-signed URL ");
        GeneratePresignedUrlRequest generatePresignedUrlRequest = 
                new GeneratePresignedUrlRequest(bucketName, nombreArchivo)
                .withMethod(HttpMethod.GET)
                .withExpiration(expiration);
        // Signed with the client's credentials, the URL lets anyone holding it GET that key until
        // the expiration.
        URL url = s3client.generatePresignedUrl(generatePresignedUrlRequest);
        Log.info("URL :" + url);
        
        return url.toString();
    }
    
    public void generaPolitica(String bucketName, String folderName, String politica) throws Exception{
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        
        //reemplazar los nombre en la politica
        politica = politica.replace("bucketname", bucketName).replace("foldername", folderName);
        
        s3client.setBucketPolicy(bucketName, politica);
    }
    
    public void eliminarArchivo(String bucketName, String fileName){
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        // Only the exact key is deleted; other keys that start with it stay.
        DeleteObjectRequest deleteRequest = new DeleteObjectRequest(bucketName, fileName);
        s3client.deleteObject(deleteRequest);
        Log.info("deleted..");
    }
}
