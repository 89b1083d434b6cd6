/*
 * Enumerates deployment environments; no behaviour is attached to the constants.
 */
package pojo;

public enum Environment {
    DEVELOPMENT,
    TESTING,
    PRE_PROD,
    PROD,
    ANYOTHER
}
