/*
 * Carries an integer errorCode with an optional message; the constructors that take no code set it
 * to -1.
 */
package cn.dradaria.neoshare.repository;

public class RepositoryException extends Exception {
    public final int errorCode;

    public RepositoryException() {
        this.errorCode = -1;
    }

    public RepositoryException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public RepositoryException(int errorCode) {
        this.errorCode = errorCode;
    }

    public RepositoryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
