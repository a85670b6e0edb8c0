package java.security;

/**
 * Stand-in for java.security.AlgorithmNotAvailableException of JDK 1.1 beta, which
 * JDK 17 lacks (JDK 1.1 named it NoSuchAlgorithmException).
 */
public class AlgorithmNotAvailableException extends NoSuchAlgorithmException {
    public AlgorithmNotAvailableException() {}

    public AlgorithmNotAvailableException(String msg) { super(msg); }
}
