package cl.bcos.constants;

import org.apache.log4j.Logger;

public class CommonConstants {

    private static final Logger Log = Logger.getLogger(CommonConstants.class);
    //The Access Key ID associated with your AWS account. 
    public static String ACCESS_KEY_ID; 
    
    // The Secret Access Key associated with your AWS account. 
    public static String ACCESS_SEC_KEY; 
    
    // The bucket name to create and upload a object. 
    public static String BUCKET_NAME = ""; 
     
    //The suffix that the end of folder. 
    public static final String SUFFIX = "/"; 

    /**
     * The constructor writes the static fields, so every new instance replaces the values all
     * callers read. The instance itself holds nothing.
     */
    public CommonConstants(String ACCESS_KEY_ID, String ACCESS_SEC_KEY, String BUCKET_NAME) {
        Log.debug(Thread.currentThread().getStackTrace()[1].getMethodName());
        CommonConstants.ACCESS_KEY_ID = ACCESS_KEY_ID;
        CommonConstants.ACCESS_SEC_KEY = ACCESS_SEC_KEY;
        CommonConstants.BUCKET_NAME = BUCKET_NAME;
    }
    
}
