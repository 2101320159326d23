package uber.core.servlet;

/**
 * The HTTP request methods.
 */
public enum RequestMethod {
    /** HTTP GET. */
    GET,
    /** HTTP HEAD. */
    HEAD,
    /** HTTP POST. */
    POST,
    /** HTTP PUT. */
    PUT,
    /** HTTP PATCH. */
    PATCH,
    /** HTTP DELETE. */
    DELETE,
    /** HTTP OPTIONS. */
    OPTIONS,
    /** HTTP TRACE. */
    TRACE
}
