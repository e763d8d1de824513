package io.renlerex.emergent.s3;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * The S3 transfers of the SDK, with anonymous credentials. The setting
 * io.renlerex.emergent.S3_ENDPOINT points them at another endpoint, path-style.
 */
public class Util {

    public static TransferUtility getTransferUtility(Context context) {
        AmazonS3Client s3 = new AmazonS3Client(new AnonymousAWSCredentials());
        // Read on every call; when unset, the client keeps its default S3 endpoint.
        String endpoint = System.getProperty("io.renlerex.emergent.S3_ENDPOINT");
        if (endpoint != null) {
            s3.setEndpoint(endpoint);
            // Path style puts the bucket in the path, as in /emergenttmplogs/a1/s9-1.log on the
            // test server, rather than in the host name.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return TransferUtility.builder().context(context).s3Client(s3).build();
    }
}
