// Stand-in for Cumulus's FormResponseResult: how a form ended (closed, invalid or valid) and the parsed response.
package org.geysermc.cumulus.response.result;

public class FormResponseResult<R> {
    public enum Status { CLOSED, INVALID, VALID }

    private final Status status;
    private final R response;
    private final String errorMessage;

    protected FormResponseResult(Status status, R response, String errorMessage) {
        this.status = status;
        this.response = response;
        this.errorMessage = errorMessage;
    }

    public static <R> FormResponseResult<R> closed() {
        return new FormResponseResult<>(Status.CLOSED, null, null);
    }

    public static <R> FormResponseResult<R> invalid(String errorMessage) {
        return new FormResponseResult<>(Status.INVALID, null, errorMessage);
    }

    public static <R> FormResponseResult<R> valid(R response) {
        return new FormResponseResult<>(Status.VALID, response, null);
    }

    public boolean isClosed() {
        return status == Status.CLOSED;
    }

    public boolean isInvalid() {
        return status == Status.INVALID;
    }

    public boolean isValid() {
        return status == Status.VALID;
    }

    public R response() {
        return response;
    }

    public String errorMessage() {
        return errorMessage;
    }
}
