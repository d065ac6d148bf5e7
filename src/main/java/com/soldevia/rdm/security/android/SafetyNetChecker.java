/*
 * Runs a SafetyNet attestation through Google Play services and returns either the JWS result or
 * an error code and message in a SafetyNetCheckResponse. checkSafetyNet validates the key and
 * nonce and checks Play services. It then starts attest and blocks on a one-permit semaphore until
 * the success or failure listener gives the permit back, which turns the asynchronous callback
 * into a blocking call. The listeners write into the shared response field, which is replaced on
 * each attempt. Up to three attempts are made, five seconds apart, while no JWS result arrives.
 */
package com.soldevia.rdm.security.android;

import android.content.Context;
import android.util.Base64;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SafetyNetCheckException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.SafetyNetError;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SafetyNetChecker {

    /**
     * The listeners write this on the callback thread, and checkSafetyNet reads it after the wait.
     */
    private SafetyNetCheckResponse response;
    /**
     * A single fair permit. checkSafetyNet takes it before attest and then tries to take it again,
     * and that second take waits until a listener releases it.
     */
    private Semaphore semaphore = new Semaphore(1, true);

    /**
     * Returns formatted code in considering 2000+ range.
     *
     * @param errorCode error code
     * @return formatted code
     */
    private String formatErrorCode(int errorCode) {
        // Example: code 2 becomes "2002".
        return String.valueOf(2000 + errorCode);
    }

    private boolean isPlayServicesAvailable() throws RDMException, SafetyNetCheckException {
        boolean result = false;

        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        Context context = AppContextHolder.getContext();
        int resultCode = gApi.isGooglePlayServicesAvailable(context);
        RdmSecurityUtils.logInfo("isGooglePlayServicesAvailable resultCode : " + resultCode);
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        } else if (gApi.isUserResolvableError(resultCode)) {

            String errorCode = formatErrorCode(resultCode);

            throw new SafetyNetCheckException("Google play service is recoverable", errorCode);
        } else {
            result = false;
        }

        return result;
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {


            try {
                RdmSecurityUtils.logInfo("SafetyNetCheck OnSuccess() method called");
                SafetyNetChecker.this.response.setJwsResult(response.getJwsResult());

                // The permit is released only after the result is stored. If storing throws, the
                // handler below records the error without releasing, so the caller waits until its
                // timeout.
                releaseSemaphore();

            } catch (Throwable throwable) {

                RdmSecurityUtils.logInfo(throwable.getMessage());
                SafetyNetChecker.this.response.setErrorCode(SafetyNetError.SAFETY_NET_UNKNOWN_ERROR.getCode());
                SafetyNetChecker.this.response.setErrorMessage(throwable.getMessage());
            }
        }
    };

    private void releaseSemaphore() {
        // Releasing only when no permit is free keeps the count at most one, even though both a
        // listener and checkSafetyNet release. Example: the listener releases, giving 1;
        // tryAcquire takes it, giving 0; the caller releases, giving 1.
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }

    private OnFailureListener failureListener = new OnFailureListener() {

        @Override
        public void onFailure(Exception e) {
            RdmSecurityUtils.logInfo("SafetyNetCheck onFailure() method called");
            if (e instanceof ApiException) {

                ApiException apiException = (ApiException) e;
                int statusCode = apiException.getStatusCode();

                String statusCodeString = CommonStatusCodes.getStatusCodeString(statusCode);
                String statusMessage = apiException.getStatusMessage();

                RdmSecurityUtils.logInfo("statusCode : " + statusCode + ", statusCodeString : " + statusCodeString +", statusMessage : "+statusMessage);

                SafetyNetChecker.this.response.setErrorCode(SafetyNetError.SAFETY_NET_CLIENT_FAILURE.getCode());
                // The message is the status code name followed by " :: " and the status message,
                // or the code name alone when the status message is null.
                SafetyNetChecker.this.response.setErrorMessage(statusCodeString+ ((statusMessage != null) ? " :: " + statusMessage : ""));

            } else {
                RdmSecurityUtils.logInfo("Unknown error : " + e.getMessage());

                SafetyNetChecker.this.response.setErrorCode(SafetyNetError.SAFETY_NET_UNKNOWN_ERROR.getCode());
                SafetyNetChecker.this.response.setErrorMessage(e.getMessage());
            }

            releaseSemaphore();
        }
    };

    public synchronized SafetyNetCheckResponse checkSafetyNet(String apiKey, String nonce) throws RDMException {

        int counter = 0;
        do {
            try {
                counter++;

                RdmSecurityUtils.logInfo("SafetyNet Check started. counter : " + counter);

                // These checks run inside the loop, but a failure throws out through the
                // RDMException handler on the first attempt, with no retry.
                if (RdmSecurityUtils.trimmedLength(apiKey) == 0) {
                    SafetyNetError safetyNetError = SafetyNetError.SAFETY_NET_API_KEY_NOT_FOUND;
                    throw new RDMException(safetyNetError.getMessage(), String.valueOf(safetyNetError.getCode()));
                }

                if (RdmSecurityUtils.trimmedLength(nonce) == 0) {
                    SafetyNetError safetyNetError = SafetyNetError.SAFETY_NET_NONCE_NOT_FOUND;
                    throw new RDMException(safetyNetError.getMessage(), String.valueOf(safetyNetError.getCode()));
                }

                // Each attempt starts from a fresh response, so the JWS or error seen at the end
                // belongs to the latest attempt.
                response = new SafetyNetCheckResponse();

                // check is google playService available or not?
                if (!isPlayServicesAvailable()) {
                    RdmSecurityUtils.logInfo("SafetyNet is not supported in device");
                    SafetyNetError safetyNetError = SafetyNetError.SAFETY_NET_UNSUPPORTED;
                    SafetyNetChecker.this.response.setErrorCode(safetyNetError.getCode());
                    SafetyNetChecker.this.response.setErrorMessage(safetyNetError.getMessage());

                    // An unavailable Play services is reported in the response, not thrown, and is
                    // not retried.
                    return response;
                }

                SafetyNetClient client = SafetyNet.getClient(AppContextHolder.getContext());
                // Takes the only permit, which is free at this point because the end of each
                // attempt puts it back.
                semaphore.acquire();
                // The nonce must be Base64 text. A decode failure is caught below as an unknown
                // error.
                client.attest(Base64.decode(nonce, Base64.DEFAULT), apiKey)
                        .addOnSuccessListener(successListener)
                        .addOnFailureListener(failureListener);

                // wait for one of the listeners to release the permit, at most three minutes
                semaphore.tryAcquire(180000L, TimeUnit.MILLISECONDS);
                // Puts the permit back whether tryAcquire succeeded or timed out, so the next
                // attempt or call can take it at once.
                releaseSemaphore();

                // A failure callback or a timeout leaves the JWS null. Both lead to a retry after
                // a five-second pause.
                if (response == null || response.getJwsResult() == null) {

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        RdmSecurityUtils.logInfo(e.getMessage());
                    }

                    // In a do-while, continue jumps to the counter test, so at most three attempts
                    // run.
                    continue;
                }

                return response;

            } catch (SafetyNetCheckException ex) {
                RdmSecurityUtils.logInfo("SafetyNetCheckException ErrorMessage : " + ex.getMessage() + " :: ErrorCode : " + ex.getErrorCode());
                throw ex;
            } catch (RDMException ex) {
                RdmSecurityUtils.logInfo("ErrorMessage : " + ex.getMessage() + " :: ErrorCode : " + ex.getErrorCode());
                throw ex;
            } catch (Exception e) {
                // Any other exception, including an interrupt while waiting on the semaphore, is
                // reported with the unknown-error code and only its message.
                throw new RDMException(e.getMessage(),String.valueOf(SafetyNetError.SAFETY_NET_UNKNOWN_ERROR.getCode()));
            }

        }
        while (counter < 3);

        // Reached after three attempts without a JWS. The response holds the last attempt's error,
        // or no error at all if that attempt timed out.
        return response;
    }
}
