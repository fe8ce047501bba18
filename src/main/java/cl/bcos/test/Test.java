/*
 * Runs the S3 wrapper end to end by hand. It stores placeholder credentials in CommonConstants and
 * builds AdmS3 from them. It creates the bucket and two folders and applies an encryption-only
 * upload policy to the first folder. It uploads one local image twice under that folder, first
 * from a File and then from a stream, and logs a five-minute signed URL after each upload. It then
 * waits for a key press and deletes the object.
 */
package cl.bcos.test;

import cl.bcos.constants.CommonConstants;
import cl.bcos.service.AdmS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class Test {
    private static final Logger Log = Logger.getLogger(Test.class);
    
    /**
     * @param args the command line arguments
     * @throws java.io.FileNotFoundException
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        
        String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID"; 
        String ACCESS_SEC_KEY = "YOUR_SECRET_ACCESS_KEY"; 
        String BUCKET_NAME = "suscripcion10"; 
        String FILE_NAME = "IMG_0810.JPG"; 
        
        // Inicia para hacer uso del bucket
        new CommonConstants(ACCESS_KEY_ID, ACCESS_SEC_KEY, BUCKET_NAME);
        // Reads the static fields just set by the CommonConstants constructor on the line above;
        // without that call they would still be null.
        AdmS3 admS3 = new AdmS3(CommonConstants.ACCESS_KEY_ID, CommonConstants.ACCESS_SEC_KEY);
        
        String bucketName = BUCKET_NAME;
        String nombreArchivo = FILE_NAME;

        admS3.crearBucket(bucketName);
        
        // crear una carpeta
        String folderName = "examenes";
        String folderName2 = "perfiles";
        admS3.crearCarpeta(bucketName, folderName);
        admS3.crearCarpeta(bucketName, folderName2);
        
        //politica
        String policy = "{\n" +
"	\"Version\": \"2012-10-17\",\n" +
"	\"Id\": \"PutObjPolicy\",\n" +
"	\"Statement\": [\n" +
"		{\n" +
"			\"Sid\": \"DenyIncorrectEncryptionHeader\",\n" +
"			\"Effect\": \"Deny\",\n" +
"			\"Principal\": \"*\",\n" +
"			\"Action\": \"s3:PutObject\",\n" +
"			\"Resource\": \"arn:aws:s3:::bucketname/foldername/*\",\n" +
"			\"Condition\": {\n" +
"				\"StringNotEquals\": {\n" +
"					\"s3:x-amz-server-side-encryption\": \"AES256\"\n" +
"				}\n" +
"			}\n" +
"		},\n" +
"		{\n" +
"			\"Sid\": \"DenyUnEncryptedObjectUploads\",\n" +
"			\"Effect\": \"Deny\",\n" +
"			\"Principal\": \"*\",\n" +
"			\"Action\": \"s3:PutObject\",\n" +
"			\"Resource\": \"arn:aws:s3:::bucketname/foldername/*\",\n" +
"			\"Condition\": {\n" +
"				\"Null\": {\n" +
"					\"s3:x-amz-server-side-encryption\": \"true\"\n" +
"				}\n" +
"			}\n" +
"		}\n" +
"	]\n" +
"}";
        try {
            // A failure to set the policy is only logged, so the uploads below still run.
            admS3.generaPolitica(bucketName, folderName, policy);
        } catch (Exception ex) {
            Log.error(ex);
            java.util.logging.Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        //carpeta del archivo
        if(!"".equals(folderName)){
            nombreArchivo = folderName + "/" + nombreArchivo;
        }
        
        // con archivo
        String FILE_PATH = "C:\\\\IMG_0810.JPG";
        File archivo = new File(FILE_PATH);
        String url = admS3.cargarArchivo(bucketName, nombreArchivo, archivo);
        
        Log.debug("File - Retorna el subir el archivo : " + url);
        
        // URL 5 minutos
        url = admS3.preUrl(bucketName, nombreArchivo, 5);
        Log.info("preURL File: " + url);
        
        // con inputstream
        InputStream is = new FileInputStream(archivo);
        // Same key as the file upload, so this upload replaces the object written above.
        url = admS3.cargarArchivo(bucketName, nombreArchivo, is);
        
        Log.debug("InputStream - Retorna el subir el archivo : " + url);
        
        // URL 5 minutos
        url = admS3.preUrl(bucketName, nombreArchivo, 5);
        Log.info("preURL Input: " + url);
        
        
        //espera
        char aux = (char)System.in.read();
        System.out.print(aux);
        
        // Only the uploaded key is removed; the bucket, the folders and the policy are left.
        admS3.eliminarArchivo(bucketName, nombreArchivo);
        Log.info("eliminado");
        
    }
    
}
