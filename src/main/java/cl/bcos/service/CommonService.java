package cl.bcos.service;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;

import org.apache.log4j.Logger;

public class CommonService {

    private static final Logger Log = Logger.getLogger(CommonService.class);

    /**
     * S3 keeps a folder as an empty object whose key is the folder name followed by the suffix.
     */
    public static void createFolder(String bucketName, String folderName, AmazonS3 client, String suffix) {
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        client.putObject(new PutObjectRequest(bucketName, folderName + suffix,
                new ByteArrayInputStream(new byte[0]), metadata));
    }
}
