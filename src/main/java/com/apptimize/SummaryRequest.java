/*
 * Differs from DetailsRequest only by passing "summary" as the second constructor argument.
 */
package com.apptimize;

/**
 * The summary of the app's experiments for a user, asked for as {@link DetailsRequest} asks for the details.
 */
final class SummaryRequest extends DetailsRequest {
    SummaryRequest(ApptimizeHttpClient client, String userId, String customUserId) {
        super(client, "summary", userId, customUserId);
    }
}
