package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.velbevik.attrs.AwsRegionConfig;
import com.velbevik.cdn.FileFetcher;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads user files (journal pictures and videos, receipts, expense reports) to the S3 buckets
 * of the CDN. The client uses the region of AwsRegionConfig and no stored credentials.
 */
public final class CdnUploader {

    /** Shared by the receipt uploads; made on first use. */
    public static TransferUtility transferUtility;
    private static AmazonS3 s3Client;

    /**
     * While the setting local.server is given, the client sends to the S3 host of the region there,
     * as FileFetcher.local sends the app's other hosts.
     */
    public static AmazonS3 createS3Client(Context context) {
        AmazonS3Client client = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(AwsRegionConfig.region));
        if (System.getProperty("local.server") != null) {
            client.setEndpoint(FileFetcher.local("https://s3.amazonaws.com"));
        }
        return client;
    }

    public static synchronized AmazonS3 getS3Client(Context context) {
        if (s3Client == null) {
            s3Client = createS3Client(context);
        }
        return s3Client;
    }

    /**
     * Uploads the file under the key and waits for the transfer to end, so it must not run on the
     * main thread. Returns the object's URL, or null when the upload failed or was cancelled.
     * A null acl keeps the bucket's default.
     */
    public static String upload(String bucket, String key, File file, CannedAccessControlList acl, Context context) {
        try {
            AmazonS3 client = getS3Client(context);
            TransferNetworkLossHandler.getInstance(context.getApplicationContext());
            TransferUtility utility = TransferUtility.builder().s3Client(client).context(context.getApplicationContext()).build();
            final CountDownLatch done = new CountDownLatch(1);
            final TransferState[] finalState = new TransferState[1];
            utility.upload(bucket, key, file, new ObjectMetadata(), acl, new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                        finalState[0] = state;
                        done.countDown();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    ExceptionReporter.logException(ex, false);
                    done.countDown();
                }
            });
            done.await();
            if (finalState[0] == TransferState.COMPLETED) {
                return client.getUrl(bucket, key).toString();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }
}
